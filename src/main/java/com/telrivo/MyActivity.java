/*
 * Main screen: a full-window WebView that shows the app's site, and the place where the device
 * registers for GCM pushes. The start URL is chosen in this order: the url extra of the launching
 * intent, then the saved autolog URL, then the configured url resource. onCreate also publishes
 * static state that other classes read: itself as GCMIntentService.applicationContext, the
 * progress bar used by MyWebViewClient, apiclientid and pushId. When the device is offline at
 * start, it opens ConnectionFailedActivity with the chosen URL instead of loading it.
 */
package com.telrivo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.talvizo.ConnectionFailedActivity;
import com.talvizo.MyWebViewClient;
import com.google.android.gcm.GCMRegistrar;

public class MyActivity extends Activity {
	private WebView myWebView ;
	public static ProgressBar progressBar;
	/**
	 * Stays empty until GCM registration yields an id; MyWebViewClient reads it to tag links to
	 * the app's own host.
	 */
	public static String pushId = "";
	public static String apiclientid="";
	public MyWebViewClient webViewClient = new MyWebViewClient();
	private String url="";
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        
        SharedPreferences prefs =  PreferenceManager.getDefaultSharedPreferences(this);
        
        url = getResources().getString(R.string.url);
        // Must be read before pushRegister below, which passes it to GCM as the sender id.
        apiclientid = getResources().getString(R.string.apiclientid);
        String userAgent = getResources().getString(R.string.userAgent);
        // Published before pushRegister, so an onRegistered callback can refresh pushId through
        // this activity.
        GCMIntentService.applicationContext =this;
        progressBar = findViewById(R.id.progressBar1);
        myWebView = findViewById(R.id.webview);
        Bundle extras = getIntent().getExtras();
        String autolog = prefs.getString("autolog", "");
        pushRegister();
		if (extras != null) {
			//started with a target url
			String extraUrl = extras.getString("url");
            // Whenever the intent has any extras, the autolog URL is not consulted, even when the
            // url extra is empty.
            if(!extraUrl.equals(""))
                url = extraUrl;
		}		
		else if(!autolog.equals(""))
		{
			//the user is already logged
			url = autolog;
		}
        // Must come before any load, because the client's callbacks depend on the fields that
        // setContext fills in.
        webViewClient.setContext(this);
        myWebView.setWebViewClient(webViewClient);
        myWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // Grants geolocation only to origins whose host matches the configured URL's host,
                // ignoring case, and never asks the WebView to remember the decision.
                callback.invoke(origin, Uri.parse(getResources().getString(R.string.url)).getHost().equalsIgnoreCase(Uri.parse(origin).getHost()), false);
            }
         });

        myWebView.setInitialScale(1);
        myWebView.setScrollbarFadingEnabled(true);
        
        myWebView.setScrollBarStyle( View.SCROLLBARS_OUTSIDE_OVERLAY );
        
        WebSettings webSettings = myWebView.getSettings();
        webSettings.setBuiltInZoomControls(false);
        webSettings.setUseWideViewPort(true);
        webSettings.setJavaScriptEnabled(true);
        // The configured token is appended to the default user agent string rather than replacing
        // it.
        webSettings.setUserAgentString(webSettings.getUserAgentString()+ " " +userAgent);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        
        ConnectivityManager connManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = connManager.getActiveNetworkInfo();
        boolean connected = false;
        if (netInfo != null && netInfo.isAvailable() && netInfo.isConnected()) {
        	connected = true;
        }
        if(!connected)
        {
            Intent connectionFailedIntent = new Intent(this ,ConnectionFailedActivity.class);
            // Unlike MyWebViewClient, this path always passes urlToRestore, even when it is the
            // default start URL.
            connectionFailedIntent.putExtra("urlToRestore", url);
            this.startActivity(connectionFailedIntent);
	       }
	       else
	       {	
            myWebView.loadUrl(url);
	       }
        
    }
	private void pushRegister() {
		GCMRegistrar.checkDevice(this);
		GCMRegistrar.checkManifest(this);
		// An empty id means the device is not registered yet; registration then finishes later in
		// GCMIntentService.onRegistered, which updates pushId.
		pushId = GCMRegistrar.getRegistrationId(this);
		if(pushId.equals(""))
		{
			GCMRegistrar.register(this, apiclientid);
		}
		else
		{
			GCMRegistrar.setRegisteredOnServer(this, true);
		}
	}
	public static void setPushId(Context ctx)
	{
		pushId = GCMRegistrar.getRegistrationId(ctx);
	}
	@Override
	public void onResume() {
	    super.onResume();
	}
	@Override
	public void onRestart() {
	    super.onRestart();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		url = myWebView.getUrl();
		// The WebView's history goes into the bundle and is restored by onRestoreInstanceState.
		myWebView.saveState(outState);
	}
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		myWebView.restoreState(savedInstanceState);
	}
	@Override
	public void onBackPressed() {
	    // Back steps through the WebView history first and leaves the activity only when no
	    // history remains.
	    if(myWebView.canGoBack())
	        myWebView.goBack();
	    else
	        super.onBackPressed();
	}
}
