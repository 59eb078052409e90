/*
 * Drives PlariumWebView through its public calls, idling the main looper so posted work runs, and
 * inspects the WebView it adds to the activity's content through Robolectric shadows. Every Unity
 * callback is registered on the object Web, so the messages logged by the UnityPlayer stub show
 * which events reached the game and in what order. The client taken from the view stands in for
 * real page loads, errors and link clicks.
 */
package com.zaldaria.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PlariumWebViewTest
{
	private Activity activity;
	private PlariumWebView plugin;

	@Before
	public void setUp()
	{
		activity = Robolectric.setupActivity(Activity.class);
		plugin = PlariumWebView.CreateWebView(activity);
		plugin.SetShowCallback("Web", "OnShow");
		plugin.SetHideCallback("Web", "OnHide");
		plugin.SetUrlCallback("Web", "OnUrl");
		plugin.SetErrorCallback("Web", "OnError");
		plugin.SetCustomScehemesCallback("Web", "OnScheme");
		plugin.AddCustomScheme("zaldaria");
		idle();
	}

	private static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Package-visible so AndroidVideoPlayerTest can read the same log; it returns every message
	 * logged under the Unity tag during the current test.
	 */
	static List<String> unityMessages()
	{
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity"))
			messages.add(item.msg);
		return messages;
	}

	private WebView show()
	{
		plugin.ShowWebViewWithUrl("https://example.com/page");
		idle();
		// Once shown, the plugin's WebView is the first child of the activity's content view.
		return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	private static WebViewClient client(WebView view)
	{
		return shadowOf(view).getWebViewClient();
	}

	private static boolean spinnerShowing()
	{
		// The loading spinner is taken to be the most recently created dialog.
		Dialog spinner = ShadowDialog.getLatestDialog();
		return spinner != null && spinner.isShowing();
	}

	@Test
	public void showsPageWithSpinnerAndCallbacks()
	{
		WebView view = show();
		assertEquals("https://example.com/page", shadowOf(view).getLastLoadedUrl());
		assertEquals("[Web.OnShow()]", unityMessages().toString());

		// onPageStarted shows the spinner; onPageFinished hides it and sends OnUrl with the
		// finished URL.
		client(view).onPageStarted(view, "https://example.com/page", null);
		assertTrue(spinnerShowing());
		client(view).onPageFinished(view, "https://example.com/page");
		assertFalse(spinnerShowing());
		assertEquals("[Web.OnShow(), Web.OnUrl(https://example.com/page)]", unityMessages().toString());

		// Loading HTML data reuses the same view and sends neither OnShow nor OnUrl.
		plugin.ShowWebViewWithData("<p>hi</p>");
		idle();
		assertEquals("<p>hi</p>", shadowOf(view).getLastLoadData().data);
		assertEquals("[Web.OnShow(), Web.OnUrl(https://example.com/page)]", unityMessages().toString());
	}

	@Test
	public void hidesGoesBackAndReloads()
	{
		WebView view = show();
		plugin.ReloadWebView();
		// With history present, GoBack calls goBack on the view.
		shadowOf(view).setCanGoBack(true);
		plugin.GoBack();
		plugin.HideWebView();
		idle();
		assertEquals(1, shadowOf(view).getReloadInvocations());
		assertEquals(1, shadowOf(view).getGoBackInvocations());
		// Hiding detaches the view, loads about:blank and sends OnHide.
		assertNull(view.getParent());
		assertEquals("about:blank", shadowOf(view).getLastLoadedUrl());

		// A second show adds the same WebView instance back.
		assertEquals(view, show());
		// Without history, GoBack hides the view instead, which sends the second OnHide.
		shadowOf(view).setCanGoBack(false);
		plugin.GoBack();
		idle();
		assertNull(view.getParent());
		assertEquals("[Web.OnShow(), Web.OnHide(), Web.OnShow(), Web.OnHide()]", unityMessages().toString());
	}

	@Test
	public void callsPageJavaScript()
	{
		WebView view = show();
		// CallSimpleJavaScript appends "()". SendParameterToJavaScript wraps the value in single
		// quotes and parentheses. SendJsonToJavaScript adds only parentheses, so the JSON reaches
		// the function as an object literal.
		plugin.CallSimpleJavaScript("javascript:game.start");
		idle();
		assertEquals("javascript:game.start()", shadowOf(view).getLastLoadedUrl());
		plugin.SendParameterToJavaScript("javascript:game.open", "shop");
		idle();
		assertEquals("javascript:game.open('shop')", shadowOf(view).getLastLoadedUrl());
		plugin.SendJsonToJavaScript("javascript:game.set", "{\"a\":1}");
		idle();
		assertEquals("javascript:game.set({\"a\":1})", shadowOf(view).getLastLoadedUrl());
	}

	@Test
	public void holdsLinksOfCustomSchemes()
	{
		WebView view = show();
		WebViewClient client = client(view);
		// Only the registered scheme is held back and reported through OnScheme; https links and a
		// scheme URL containing spaces load normally.
		assertTrue(client.shouldOverrideUrlLoading(view, "zaldaria://buy?item=1"));
		assertFalse(client.shouldOverrideUrlLoading(view, "https://example.com/other"));
		assertFalse(client.shouldOverrideUrlLoading(view, "zaldaria://not a uri"));
		assertEquals("[Web.OnShow(), Web.OnScheme(zaldaria://buy?item=1)]", unityMessages().toString());

		// Removing the scheme, clearing all schemes, an empty callback method and clearing all
		// callbacks each stop links from being held.
		plugin.RemoveCustomScheme("zaldaria");
		assertFalse(client.shouldOverrideUrlLoading(view, "zaldaria://buy"));
		plugin.AddCustomScheme("zaldaria");
		plugin.ClearAllCustomSchemes();
		assertFalse(client.shouldOverrideUrlLoading(view, "zaldaria://buy"));

		plugin.AddCustomScheme("zaldaria");
		plugin.SetCustomScehemesCallback("Web", "");
		assertFalse(client.shouldOverrideUrlLoading(view, "zaldaria://buy"));
		plugin.SetCustomScehemesCallback("Web", "OnScheme");
		plugin.ClearAllCallbacks();
		assertFalse(client.shouldOverrideUrlLoading(view, "zaldaria://buy"));
		// Only OnShow and the first OnScheme were ever sent.
		assertEquals(2, unityMessages().size());
	}

	@Test
	public void reportsLoadError()
	{
		WebView view = show();
		client(view).onPageStarted(view, "https://example.com/page", null);
		// An error hides the spinner and passes the description to OnError.
		client(view).onReceivedError(view, -2, "net::ERR_NAME_NOT_RESOLVED", "https://example.com/page");
		assertFalse(spinnerShowing());
		assertEquals("[Web.OnShow(), Web.OnError(net::ERR_NAME_NOT_RESOLVED)]", unityMessages().toString());
	}

	@Test
	public void simulatesTap()
	{
		WebView view = show();
		final List<String> touches = new ArrayList<String>();
		view.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				touches.add(event.getActionMasked() + "@" + (int) event.getX() + "," + (int) event.getY());
				return true;
			}
		});
		// SimulateTap dispatches a down event and then an up event at the given view coordinates.
		plugin.SimulateTap(40, 70);
		idle();
		assertEquals("[" + MotionEvent.ACTION_DOWN + "@40,70, " + MotionEvent.ACTION_UP + "@40,70]", touches.toString());
	}
}
