/*
 * Wraps an Android WebView for a Unity game. Each public method that touches the view posts its
 * work to the main looper, so callers may use any thread. The constructor posts creation of the
 * view and its loading dialog first, and every later post runs after it. The class passes itself
 * as delegate to the client it installs and handles page start, finish and error events: it
 * toggles the dialog and reports to optional Unity callbacks. URLs whose scheme is registered go
 * to a Unity callback instead of loading.
 */
package com.zaldaria.tools;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;

import com.unity3d.player.UnityPlayer;

import java.net.URI;
import java.util.HashSet;

public class PlariumWebView  implements IPlariumWebViewClientDelegate{
	private Activity mainActivity;
	
	private WebView webView;
	private ProgressDialog progressDialog;
	
	/**
	 * Matched exactly and case-sensitively against the scheme parsed from each URL the page tries
	 * to open.
	 */
	private HashSet<String> customSchemes;
	
	private boolean isNeedLogs = true;
	
	/**
	 * Bound to the main looper, so every posted action runs on the UI thread, one after another in
	 * posting order.
	 */
	private Handler mainHandler;

	/**
	 * Each callback is null until set, or after clearing, and every event checks for null before
	 * calling it.
	 */
	private UnityDelegate customSchemesCallback;
	private UnityDelegate errorCallback;
	private UnityDelegate showCallback;
	private UnityDelegate hideCallback;
	private UnityDelegate urlCallback;
	
	public PlariumWebView(Activity activity) {
		mainActivity = activity;
		customSchemes = new HashSet<String>();
		mainHandler = new Handler(Looper.getMainLooper());
		
		// Posted instead of run here, so webView and progressDialog stay null until this action
		// runs; actions posted later wait behind it.
		Runnable action = new Runnable(){
            public void run(){
            	CreateWebView();
            	InitSpinner();
            }
        };
        
        mainHandler.post(action);
        
	}
	
	public static PlariumWebView CreateWebView(Activity activity){		
		return new PlariumWebView(activity);
	}
	
	/**
	 * The string goes to loadUrl, which runs it as script only when methodPath starts with
	 * javascript:, so a methodPath of javascript:pause becomes javascript:pause().
	 */
	public void CallSimpleJavaScript(final String methodPath){
		Runnable action = new Runnable(){
            public void run(){
            	webView.loadUrl(methodPath + "()");
            	webView.requestFocus();
            }
        };
        
        mainHandler.post(action);
	}
	
	public void SendParameterToJavaScript(final String methodPath, final String parameter){
		Runnable action = new Runnable(){
            public void run(){
            	// The parameter is wrapped in single quotes, so f with abc becomes f('abc').
            	webView.loadUrl(methodPath + "('" + parameter + "')");
            	webView.requestFocus();
            }
        };
        
        mainHandler.post(action);		
	}
	
	public void SendJsonToJavaScript(final String methodPath, final String json){
		Runnable action = new Runnable(){
            public void run(){
            	// The json is inserted as a literal argument without quotes, so f with {"a":1}
            	// becomes f({"a":1}).
            	webView.loadUrl(methodPath + "(" + json + ")");
            	webView.requestFocus();
            }
        };
        
        mainHandler.post(action);
	}

	public void ReloadWebView(){
		Runnable action = new Runnable(){
            public void run(){
				webView.reload();
				webView.requestFocus();
            }
        };
        
        mainHandler.post(action);
	}
	
	public void SimulateTap(final int x, final int y){

		Runnable action = new Runnable(){
            public void run(){
            	// Down and up share one timestamp, giving a zero-length tap at view-relative
            	// coordinates x and y.
            	long downTime = SystemClock.uptimeMillis();
        		long eventTime = downTime;

        		int metaState = 0;
        		MotionEvent downEvent = MotionEvent.obtain(
        		    downTime, 
        		    eventTime, 
        		    MotionEvent.ACTION_DOWN, 
        		    x,
        		    y, 
        		    metaState
        		);

        		MotionEvent upEvent = MotionEvent.obtain(
            		    downTime, 
            		    eventTime, 
            		    MotionEvent.ACTION_UP, 
            		    x,
            		    y, 
            		    metaState
            		);
                webView.dispatchTouchEvent(downEvent);
                webView.dispatchTouchEvent(upEvent);
                // Recycling returns both events to the pool, so neither may be used after this
                // point.
                downEvent.recycle();
                upEvent.recycle();
            }
        };
        
        mainHandler.post(action);
	}

	@Override
	public void onReceivedError(WebView view, int errorCode,
			String description, String failingUrl) {
		// Dismissing here keeps a failed load from leaving the non-cancelable dialog on screen.
		if (progressDialog.isShowing()){
			progressDialog.dismiss();
		}
		
		if (errorCallback != null){
			errorCallback.Call(description);
		}
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		 // Redirects can start several pages in a row, so the dialog is only shown when not
		 // already visible.
		 if (!progressDialog.isShowing())
		 {
		     progressDialog.show();
			  
		 }
	}
	
	@Override
	public void onPageFinished(WebView view, String url) {
		// The URL is reported before the dialog is dismissed, once per finished page, redirects
		// included.
		if (urlCallback != null){
			urlCallback.Call(url);
		}
	
		if (progressDialog.isShowing()){
			progressDialog.dismiss();
		}
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// Returning true stops the WebView from loading the URL. If no scheme callback is set,
		// nothing is intercepted, even for registered schemes.
		boolean shouldOverride = false;
		
		if (customSchemesCallback != null){
			String scheme = null;

			try
			{
				// Invalid URLs throw here, and relative ones give a null scheme; both then load
				// normally.
				URI uri = new URI(url);
				scheme = uri.getScheme();
			}
			catch (Exception e)
			{
				// an unparsable url has no scheme to match
			}
			
			if (scheme != null && customSchemes.contains(scheme)){
				customSchemesCallback.Call(url);
				shouldOverride = true;
			}
		}
		
		return shouldOverride;
	}

	@Override
	public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
		// False lets the WebView handle every key itself.
		return false;
	}
	
	public void ShowWebViewWithUrl(final String url){
		Runnable action = new Runnable(){
            public void run(){
            	// The view is attached before loading so the page renders in place.
            	Show();
            	webView.loadUrl(url);
            	webView.requestFocus();
            }
        };
        
        mainHandler.post(action);
	}
	
	public void ShowWebViewWithData(final String data){
		Runnable action = new Runnable(){
            public void run(){
            	Show();
            	webView.loadData(data, "text/html", null);
            	webView.requestFocus();
            }
        };
        
        mainHandler.post(action);
	}
	
	public void HideWebView(){
		Runnable action = new Runnable(){
            public void run(){
            	Hide();
            }
        };
        
        mainHandler.post(action);
	}
	
	/**
	 * Steps back in history, or hides the view when there is no page to return to.
	 */
	public void GoBack() {
		Runnable action = new Runnable() {

			@Override
			public void run() {
				ReturnPage();
			}
		};

		mainHandler.post(action);
	}
	
	public void SetNeedLog(boolean isNeedLog){
		// Only LogMessage reads this flag.
		isNeedLogs = isNeedLog;
	}
	
	public void ClearAllCustomSchemes(){
		customSchemes.clear();
	}
	
	/**
	 * Events keep happening after this; they are just no longer reported to Unity.
	 */
	public void ClearAllCallbacks(){
		customSchemesCallback = null;
		errorCallback = null;
		showCallback = null;
		hideCallback = null;
		urlCallback = null;
	}
	
	public void RemoveCustomScheme(String scheme){
		customSchemes.remove(scheme);
	}
	
	public void AddCustomScheme(String scheme){
		customSchemes.add(scheme);
	}
	
	/**
	 * Passing a null or empty name or method clears this callback instead of setting it.
	 */
	public void SetCustomScehemesCallback(String schemeName, String callbackMethod){
		customSchemesCallback = CreateCallback(schemeName, callbackMethod);
	}
	
	public void SetShowCallback(String schemeName, String callbackMethod){
		showCallback = CreateCallback(schemeName, callbackMethod);
	}
	
	public void SetUrlCallback(String schemeName, String callbackMethod){
		urlCallback = CreateCallback(schemeName, callbackMethod);
	}
	
	public void SetHideCallback(String schemeName, String callbackMethod){
		hideCallback = CreateCallback(schemeName, callbackMethod);
	}
	
	public void SetErrorCallback(String schemeName, String callbackMethod){
		errorCallback = CreateCallback(schemeName, callbackMethod);
	}
	
	private UnityDelegate CreateCallback(String schemeName, String callbackMethod){
		UnityDelegate result = null;
		
		// Both parts are required, because UnitySendMessage needs a game object name and a method
		// name.
		if (schemeName != null && !schemeName.isEmpty() 
				&& callbackMethod != null && !callbackMethod.isEmpty()){
			result = new UnityDelegate(schemeName, callbackMethod);
		}
		
		return result;
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	private void CreateWebView(){
		// The null check makes a second call do nothing.
		if (webView == null){
            webView = new WebView(mainActivity);
            webView.setWebViewClient(new PlariumWebViewClient(this));
            // Wide viewport together with overview mode fits the page to the screen width.
            webView.getSettings().setLoadWithOverviewMode(true);
            webView.getSettings().setUseWideViewPort(true);
            webView.getSettings().setJavaScriptEnabled(true);
 
            webView.getSettings().setAllowFileAccess(true);
            webView.getSettings().setGeolocationEnabled(true);

            webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
            webView.getSettings().setSupportZoom(false);
            webView.getSettings().setBuiltInZoomControls(false);
            webView.getSettings().setDisplayZoomControls(false);
            
            webView.getSettings().setSaveFormData(true);
            
            webView.getSettings().setAppCacheEnabled(false);
            // With no cache, every load goes to the network.
            webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            webView.getSettings().setDatabaseEnabled(true);
            webView.getSettings().setDomStorageEnabled(true);
            
            // These settings are applied only on API 18 and below.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2){
            	webView.getSettings().setPluginState(WebSettings.PluginState.ON);
            	webView.getSettings().setSavePassword(true);
            	webView.getSettings().setAppCacheMaxSize(8 * 1024 * 1024);
            	webView.getSettings().setLightTouchEnabled(true);
            }
            
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT){
            	webView.setWebChromeClient(new WebChromeClient() {
					@Override
					public void onReachedMaxAppCacheSize(long spaceNeeded,
							long totalUsedQuota,
							WebStorage.QuotaUpdater quotaUpdater) {
						  // Grants twice the space asked for, so a request of 1 MB raises the
						  // quota to 2 MB.
						  long extraSpace = 2 * spaceNeeded;
						  quotaUpdater.updateQuota(extraSpace);
					}
				}); 
            }
             
            webView.setFocusable(true); 
            webView.setFocusableInTouchMode(true); 
            webView.requestFocus(View.FOCUS_DOWN | View.FOCUS_UP); 
            
            // Points the app cache at the app's own cache directory.
            String appCachePath = mainActivity.getApplicationContext().getCacheDir().getAbsolutePath();
            webView.getSettings().setAppCachePath(appCachePath);
            webView.getSettings().setAllowFileAccess(true);

		}
	}
	
	private void InitSpinner(){
		// Must exist before any page event, since the event handlers call isShowing without a null
		// check.
		progressDialog = new ProgressDialog(mainActivity);
		
		progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Not cancelable, so only a finished or failed page dismisses it.
		progressDialog.setCancelable(false);
		progressDialog.setMessage("Loading...");	
	}
	
	private void Show(){
		// Attaching only when detached means showCallback fires once per show, not on every load.
		if (webView.getParent() == null){
			mainActivity.addContentView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
			
			if (showCallback != null){
				showCallback.Call("");
			}
		}
	}
	
	private void Hide(){
		ViewGroup parent = (ViewGroup) webView.getParent();
		
		if (parent != null){
			// Replaces the current page with a blank one before detaching, so the old page does
			// not stay loaded while hidden.
			webView.loadUrl("about:blank");
			parent.removeView(webView);

			if (hideCallback != null){
				hideCallback.Call("");
			}
		}
	}
	
	private void ReturnPage(){
		// Does nothing while the view is hidden.
		if (webView.getParent() != null){
			if (webView.canGoBack()){
				webView.goBack();
			} else {
				Hide();
			}
		}
	}
	
	
	private void LogMessage(String message){
		if (isNeedLogs){
			Log.d("My custom debug", message);
		}
	}
	
	/**
	 * Sends messages to a Unity game object method via UnitySendMessage.
	 */
	private class UnityDelegate
	{
	    /**
	     * Name of the Unity game object that receives the message.
	     */
	    private String name;
	    /**
	     * Method called on that game object.
	     */
	    private String method;
	 
	    UnityDelegate(String name, String method)
	    {
	        this.name = name;
	        this.method = method;
	    }
	 
	    public void Call(String message)
	    {
	        UnityPlayer.UnitySendMessage(this.name, this.method, message);
	    }
	 
	    @Override
	    public String toString()
	    {
	        // Appends Object's default string, which tells instances apart.
	        return "UnityDelegate: " + name + "." + method + "\n" + super.toString();
	    }
	}
	
	
}//eof class
