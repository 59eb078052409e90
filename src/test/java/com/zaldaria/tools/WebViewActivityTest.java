/*
 * Checks that Plugin.showWebView starts WebViewActivity with the URL in its Intent. It also checks
 * that the activity, built from that same Intent, loads the URL into the WebView that is its only
 * content.
 */
package com.zaldaria.tools;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest
{
	@Test
	public void showsPageFullScreen()
	{
		Activity game = Robolectric.setupActivity(Activity.class);
		Plugin.showWebView("https://example.com/news", game);

		Intent started = shadowOf(game).getNextStartedActivity();
		// The started Intent names WebViewActivity explicitly.
		assertEquals(WebViewActivity.class.getName(), started.getComponent().getClassName());
		WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, started).setup().get();
		WebView view = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("https://example.com/news", shadowOf(view).getLastLoadedUrl());
	}
}
