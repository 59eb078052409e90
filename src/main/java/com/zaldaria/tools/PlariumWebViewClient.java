/*
 * Forwards five WebViewClient callbacks unchanged to one IPlariumWebViewClientDelegate. Where the
 * platform expects a boolean it returns the delegate's answer, so the delegate decides URL and key
 * handling and sees page start, finish and error events.
 */
package com.zaldaria.tools;

import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Hands the WebView's events on to its delegate.
 */
public class PlariumWebViewClient extends WebViewClient
{
	/**
	 * Set once in the constructor; with a null delegate every callback throws
	 * NullPointerException.
	 */
	private IPlariumWebViewClientDelegate delegate;

	public PlariumWebViewClient(IPlariumWebViewClientDelegate delegate)
	{
		this.delegate = delegate;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url)
	{
		return delegate.shouldOverrideUrlLoading(view, url);
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
	{
		delegate.onReceivedError(view, errorCode, description, failingUrl);
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon)
	{
		delegate.onPageStarted(view, url, favicon);
	}

	@Override
	public void onPageFinished(WebView view, String url)
	{
		delegate.onPageFinished(view, url);
	}

	@Override
	public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event)
	{
		return delegate.shouldOverrideKeyEvent(view, event);
	}
}
