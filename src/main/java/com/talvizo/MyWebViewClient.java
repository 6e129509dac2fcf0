/*
 * Routes every link and page event of MyActivity's WebView through a connectivity check, and opens
 * ConnectionFailedActivity with the last known URL when offline. setContext must be called before
 * any page loads, because it fills in the activity, the OAuth return URL, the app host and the
 * ConnectivityManager that the callbacks use. shouldOverrideUrlLoading tags links to the app's own
 * host with the push registration id and clears the saved auto-login URL on logout links. The
 * urlToRestore field tracks the current or requested page so the failure screen can hand it back.
 */
package com.talvizo;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.telrivo.GCMIntentService;
import com.telrivo.MyActivity;
import com.telrivo.R;

public class MyWebViewClient extends WebViewClient {
	/**
	 * Static, so every instance shares it and it holds the activity from the most recent
	 * setContext call.
	 */
	private static MyActivity activity;
	private String fburl;
	private String appHost;
	private String urlToRestore="";
	private ConnectivityManager connManager;
	public void setContext(MyActivity a)
	{
		activity = a;
		fburl = activity.getResources().getString(R.string.fburl);
		// Only the host of the configured start URL is kept, for comparison with the host of each
		// link.
		appHost = Uri.parse(activity.getResources().getString(R.string.url)).getHost();
		connManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
	}
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        String hostname = Uri.parse(url).getHost();
        // Facebook pages are not overridden; let the WebView load them itself
        if("m.facebook.com".equals(hostname) || "www.facebook.com".equals(hostname)) {
            return false;
        }
        
        // Appends the id with ? or &, depending on whether a query already exists; for example,
        // /p?a=1 becomes /p?a=1&pushId=X and /p becomes /p?pushId=X. Links to other hosts, and an
        // empty id, leave the URL unchanged.
        if(!MyActivity.pushId.equals("") && appHost != null && appHost.equalsIgnoreCase(hostname))
        {
        		String connector = "&";
        		if(!url.contains("?"))
        			connector = "?";
        		url += connector +"pushId="+MyActivity.pushId;
        }
	 	// Any URL with logout anywhere in it clears the stored autolog URL, so MyActivity's next
	 	// start uses its configured start URL.
	 	if(url.contains("logout"))
	 	{
 	    	if(activity!=null)
	 		{
	 			SharedPreferences prefs =  PreferenceManager.getDefaultSharedPreferences(activity);
	 		    SharedPreferences.Editor editor = prefs.edit();
	 			editor.putString("autolog", "");
	 		    editor.commit();
	 		}
	 	}
		urlToRestore = url;
		boolean isConnectedOk = checkConnection();
		// Both branches return true, so the WebView never loads the original link by itself: the
		// client either loads the possibly rewritten URL or, when offline, blocks it.
		if(isConnectedOk)
		{
			view.loadUrl(url);
			return true;
		}
		else
		{
			view.stopLoading();
			view.clearView();
			return true;
		}
        
    }
    @Override
    public void onLoadResource (WebView view, String url)
    {
    	// The restore target is the page currently shown, not the URL of the resource being
    	// fetched.
    	if(view.getUrl() != null && !view.getUrl().equals(""))
    		urlToRestore = view.getUrl();
    	boolean isConnectedOk = checkConnection();
		if(isConnectedOk)
		{
			// Each resource loaded while online resets the notification counter that
			// GCMIntentService uses to limit shown notifications.
			GCMIntentService.NOTIFICATION_ID=0;
			super.onLoadResource(view, url);
		}
		else
		{
			view.stopLoading();
			view.clearView();
		}
    }
    
    @Override 
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
    {
    	if(errorCode==WebViewClient.ERROR_TIMEOUT)
    	{
			view.stopLoading();
			view.clearView();
    	}
    	
		
    }
    @Override 
    public void onPageStarted(WebView view, String url, Bitmap favicon)
    {
        MyActivity.progressBar.setVisibility(View.VISIBLE);
        boolean isConnectedOk = checkConnection();
		if(isConnectedOk)
		{
			super.onPageStarted(view, url, favicon);
		}
		else
		{
			view.stopLoading();
			view.clearView();
		}
    }
    @Override 
    public void onPageFinished(WebView view, String url)
    {
	 	// When the OAuth dialog pages finish, the WebView is sent to the configured return URL,
	 	// and the progress bar stays visible until that page completes.
	 	if(url.startsWith("https://m.facebook.com/dialog/oauth/read") ||
	 			url.startsWith("https://m.facebook.com/dialog/oauth?app_id=") )
	 	{
	 		view.loadUrl(fburl);
	 	}
	 	else
	 	{
	 		super.onPageFinished(view, url);
	 		MyActivity.progressBar.setVisibility(View.GONE);
	 	}
		 
    }
    private boolean checkConnection()
    {
        boolean connected = false;
        NetworkInfo netInfo = connManager.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isAvailable() && netInfo.isConnected())
        	connected = true;
        // Each failed check starts the failure screen, so one offline load can trigger it from
        // several callbacks; FLAG_ACTIVITY_SINGLE_TOP is added to every such intent.
        if(!connected)
        {
            Intent connectionFailedIntent = new Intent(activity ,ConnectionFailedActivity.class);
            connectionFailedIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            if(!urlToRestore.equals(""))
            	connectionFailedIntent.putExtra("urlToRestore", urlToRestore);
            activity.startActivity(connectionFailedIntent);
        }
        return connected;
    }
}
