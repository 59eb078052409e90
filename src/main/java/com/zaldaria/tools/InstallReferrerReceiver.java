/*
 * Receives a broadcast with a referrer extra and saves it under key REF in the private preferences
 * file REF; broadcasts without the extra are ignored.
 */
package com.zaldaria.tools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

public class InstallReferrerReceiver extends BroadcastReceiver {

	public static final String REFERRER = "REF";

	@Override
	public void onReceive(Context context, Intent intent) {

		String referrer = intent.getStringExtra("referrer");
		if (referrer != null) {
			Log.d("referrer", referrer);
			SharedPreferences settings = context.getSharedPreferences(REFERRER,
					Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString(REFERRER, referrer);
			// commit writes synchronously, so the value is stored before onReceive returns.
			editor.commit();
			Log.d("referrer", referrer);
		}

	}
}
