/*
 * Drives the plugin classes the way a game script would, under Robolectric, and prints what each
 * one produces. It makes a throwaway Activity and then opens a PlariumWebView with a custom scheme
 * and callbacks. Next it starts the full-screen page through Plugin.showWebView and saves and
 * loads a value through HackStorage. Last, it echoes every message logged under the "Unity" tag.
 */
package com.zaldaria.tools;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The game's side: the calls a Unity C# script makes with its Activity.
 * Run with: mvn -B test -Dtest=UnityExample [-Dexample.url=https://...]
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample
{
	@Test
	public void run()
	{
		String url = System.getProperty("example.url", "https://example.com/");
		Activity game = Robolectric.setupActivity(Activity.class);
		// HackStorage keeps files in the public DCIM folder, so that folder is created before
		// Save.
		Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).mkdirs();

		PlariumWebView webView = PlariumWebView.CreateWebView(game);
		webView.AddCustomScheme("zaldaria");
		webView.SetShowCallback("WebView", "OnShow");
		webView.SetUrlCallback("WebView", "OnUrl");
		webView.SetCustomScehemesCallback("WebView", "OnScheme");
		webView.ShowWebViewWithUrl(url);
		// Idling the main looper runs the work the plugin posted, so the page is shown before the
		// next step.
		shadowOf(Looper.getMainLooper()).idle();

		Plugin.showWebView(url, game);
		System.out.println("started: " + shadowOf(game).getNextStartedActivity());

		HackStorage storage = new HackStorage();
		storage.Save("player=42", game);
		System.out.println("Load: " + storage.Load(game));

		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity"))
			System.out.println("to Unity: " + item.msg);
	}
}
