/*
 * Declares the callbacks a web-view client forwards to a delegate: URL override decisions, load
 * errors, page start and finish, and key events.
 */
package com.zaldaria.tools;

import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.webkit.WebView;

interface IPlariumWebViewClientDelegate
{
	public boolean shouldOverrideUrlLoading(WebView view, String url);
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl);
	public void onPageStarted(WebView view, String url, Bitmap favicon);
	public void onPageFinished(WebView view, String url);

	public boolean shouldOverrideKeyEvent(WebView webView, KeyEvent keyEvent);
}
