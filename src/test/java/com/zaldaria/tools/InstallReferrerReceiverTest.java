/*
 * Sends the store's INSTALL_REFERRER broadcast to the app and reads the stored referrer back
 * through Plugin.getString, which logs it with the prefix "rf: ". readBack takes the newest log
 * entry under that tag. A broadcast without a referrer extra leaves the read-back value empty.
 */
package com.zaldaria.tools;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class InstallReferrerReceiverTest
{
	private static String readBack(Activity game)
	{
		Plugin.getString(game);
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Prime31");
		return logs.get(logs.size() - 1).msg;
	}

	private static void broadcast(Activity game, String referrer)
	{
		// setPackage limits delivery to the app's own receivers.
		Intent intent = new Intent("com.android.vending.INSTALL_REFERRER").setPackage(game.getPackageName());
		if (referrer != null)
			intent.putExtra("referrer", referrer);
		game.getApplication().sendBroadcast(intent);
		// The broadcast is delivered on the main looper, so the looper is idled before the value
		// is read.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void storesReferrerFromStoreBroadcast()
	{
		Activity game = Robolectric.setupActivity(Activity.class);
		broadcast(game, "utm_source=store&utm_campaign=spring");
		assertEquals("rf: utm_source=store&utm_campaign=spring", readBack(game));
	}

	@Test
	public void broadcastWithoutReferrerStoresNothing()
	{
		Activity game = Robolectric.setupActivity(Activity.class);
		broadcast(game, null);
		assertEquals("rf: ", readBack(game));
	}
}
