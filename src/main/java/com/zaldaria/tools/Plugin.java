/*
 * Helpers for Unity that start a video player activity or a web view activity and log the saved
 * install referrer.
 */
package com.zaldaria.tools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

public class Plugin {

	public void playVideo(String path, String audioPath, int scalingMode, Activity context) {
		Bundle bundle = new Bundle();

		bundle.putString("videoPath", path);
		bundle.putString("audioPath", audioPath);
		// Results always go to the Init object's VideoCallback method.
		bundle.putString("gameobjectName", "Init");
		bundle.putString("methodName", "VideoCallback");
		Intent newIntent = new Intent(context.getApplicationContext(), AndroidVideoPlayer.class);
		newIntent.putExtras(bundle);
		context.startActivity(newIntent);
	}
	
	public static void getString(Activity context){
		// File and key are both named by REFERRER; an empty string is logged when nothing was
		// saved.
		SharedPreferences preferences = context.getSharedPreferences(InstallReferrerReceiver.REFERRER, Context.MODE_PRIVATE);
		Log.w("Prime31", "rf: "+preferences.getString(InstallReferrerReceiver.REFERRER, ""));
		if (context.getIntent() != null){
			if (context.getIntent().getData() != null){
				context.getIntent().getData();
			}
		}
	}
	
	public static void showWebView(String url, Activity context){
        Intent myIntent = new Intent(context, WebViewActivity.class);
        // The target activity reads the address from the url extra.
        myIntent.putExtra("url", url);
        context.startActivity(myIntent);	
	}
	
}
