/*
 * Shows a connection-failed screen and returns to MyActivity once the network is back, carrying
 * along the page the user was on. The page arrives as the urlToRestore extra, is kept in a field,
 * and is passed on as the url extra of a new MyActivity intent, after which this screen finishes.
 * The same connectivity check and relaunch run when the image is tapped, in onResume and in
 * onRestart, so returning to the app with a working connection skips this screen without a tap.
 */
package com.talvizo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.telrivo.MyActivity;
import com.telrivo.R;

public class ConnectionFailedActivity extends Activity {
	/**
	 * Set in onCreate before the click listener or the lifecycle checks read it.
	 */
	private ConnectivityManager conMan;
	/**
	 * Empty means there is no page to restore; the relaunch then carries no url extra, so
	 * MyActivity picks its own start page.
	 */
	private String urlToRestore="";
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.connection_failed);
		conMan = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        Bundle extras = getIntent().getExtras();
		if (extras != null) {
			String extraUrl = extras.getString("urlToRestore");
            // A null or empty extra keeps the empty default instead of overwriting it.
            if(extraUrl != null && !extraUrl.equals(""))
                urlToRestore = extraUrl;
		}
		
		ImageView button = findViewById(R.id.img404);
        button.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
              /* bring back to MainScreen */
        	 boolean connected = false;
	            NetworkInfo netInfo = conMan.getActiveNetworkInfo();
	            // Online only when an active network exists and reports both available and
	            // connected; a null result means there is no active network.
	            if (netInfo != null && netInfo.isAvailable() && netInfo.isConnected()) {
	            	connected = true;
	            }
	            if(connected)
	            {
		            Intent retryConnectionIntent = new Intent(ConnectionFailedActivity.this,MyActivity.class);
		            if(!urlToRestore.equals(""))
		            	retryConnectionIntent.putExtra("url", urlToRestore);
		            ConnectionFailedActivity.this.startActivity(retryConnectionIntent);
		            // Finishing removes this screen, so Back from the relaunched page does not
		            // come back here.
		            finish();
	            }
         }
        }); 
	}
	@Override
	public void onResume() {
		boolean connected = false;
        NetworkInfo netInfo = conMan.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isAvailable() && netInfo.isConnected()) {
        	connected = true;
        }
        if(connected)
        {
            Intent retryConnectionIntent = new Intent(ConnectionFailedActivity.this,MyActivity.class);
            if(!urlToRestore.equals(""))
            	retryConnectionIntent.putExtra("url", urlToRestore);
            ConnectionFailedActivity.this.startActivity(retryConnectionIntent);
            finish();
        }
	    // The check runs before the superclass call, so a connected device leaves without the
	    // screen staying in front.
	    super.onResume();
	}
	@Override
	public void onRestart() {
		boolean connected = false;
        NetworkInfo netInfo = conMan.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isAvailable() && netInfo.isConnected()) {
        	connected = true;
        }
        if(connected)
        {
            Intent retryConnectionIntent = new Intent(ConnectionFailedActivity.this,MyActivity.class);
            if(!urlToRestore.equals(""))
            	retryConnectionIntent.putExtra("url", urlToRestore);
            ConnectionFailedActivity.this.startActivity(retryConnectionIntent);
            finish();
        }
	    super.onRestart();
	}
}
