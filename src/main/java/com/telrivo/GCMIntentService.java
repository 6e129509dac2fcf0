/*
 * Receives GCM push messages and turns each JSON payload into a custom notification that opens
 * MyActivity, optionally at a given URL. onMessage passes the message extra to
 * generateNotification. That method reads optional fields over defaults, stores an autolog URL in
 * shared preferences when applicationContext is set, and fetches a thumbnail over the network.
 * NOTIFICATION_ID is a static counter shared with MyWebViewClient, which resets it to 0; once it
 * reaches max_notification, all shown notifications are cancelled and a single summary
 * notification replaces them. onRegistered copies the new registration id into MyActivity.pushId.
 */
package com.telrivo;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import com.google.android.gcm.GCMBaseIntentService;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class GCMIntentService extends GCMBaseIntentService {
	/**
	 * Set by MyActivity.onCreate; while it is null, storing autolog and refreshing the push id are
	 * both skipped.
	 */
	public static MyActivity applicationContext = null;
	/**
	 * Counts notifications since the last reset and also serves as the notify id, so each new
	 * notification gets its own slot.
	 */
	public static int NOTIFICATION_ID = 0;
    public GCMIntentService()
    {
    		// The sender id comes from MyActivity's static field, which stays empty until
    		// MyActivity.onCreate has run.
    		super(MyActivity.apiclientid);
    }

    @Override
    protected void onError(Context context, String errorId) {
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        String message = intent.getStringExtra("message");
        generateNotification(context, message);
    }

    @Override
    protected void onRegistered(Context context, String gcmId) {
    	if(applicationContext!=null)
    		MyActivity.setPushId(applicationContext);
    }

    @Override
    protected void onUnregistered(Context context, String registrationId) {
    }
    private static void generateNotification(Context context, String message) {
    	try {
		    	// Invalid JSON, or a present field of the wrong type, throws JSONException; the
		    	// empty catch below then means no notification is shown.
		    	JSONObject jsonObj = new JSONObject(message);
		    	//default values
		    	String titleBar = "";
		    	String title = "";
		    	String text = "";
		    	String thumb = "";
		    	Boolean sound = true;
		    	Boolean vibrate = true;
		    	Boolean lights = true;
		    	Integer max_notification=5;
		    	String url = "";
		    	String max_notification_titleBar = "";
		    	String max_notification_title = "";
		    	String max_notification_text = "";
		    	
		    	if(jsonObj.has("titleBar"))
		    		titleBar = jsonObj.getString("titleBar");
		    	if(jsonObj.has("title"))
		    		title = jsonObj.getString("title");
		    	if(jsonObj.has("text"))
		    		text = jsonObj.getString("text");
		    	if(jsonObj.has("thumb"))
		    		thumb = jsonObj.getString("thumb");
		    	if(jsonObj.has("sound"))
		    		sound = jsonObj.getBoolean("sound");
		    	if(jsonObj.has("vibrate"))
		    		vibrate = jsonObj.getBoolean("vibrate");
		    	if(jsonObj.has("lights"))
		    		lights = jsonObj.getBoolean("lights");
		    	if(jsonObj.has("max_notification"))
		    		max_notification = jsonObj.getInt("max_notification");
		    	// url takes priority as the tap target, and autolog is used for it only when url
		    	// is absent.
		    	if(jsonObj.has("url"))
		    		url = jsonObj.getString("url");
		    	else if(jsonObj.has("autolog"))
		    		url = jsonObj.getString("autolog");
		    	if(jsonObj.has("autolog"))
		    	{
	    			String autolog = jsonObj.getString("autolog");
		    		if(applicationContext!=null)
		    		{
			    		 SharedPreferences prefs =  PreferenceManager.getDefaultSharedPreferences(applicationContext);
			    		 SharedPreferences.Editor editor = prefs.edit();
			    		 editor.putString("autolog", autolog);
			    		 editor.commit();
		    		}
		    	}
		    	if(jsonObj.has("max_notification_titleBar"))
		    		max_notification_titleBar = jsonObj.getString("max_notification_titleBar");
		    	if(jsonObj.has("max_notification_text"))
		    		max_notification_text = jsonObj.getString("max_notification_text").replace("XXX", String.valueOf(NOTIFICATION_ID+1));
		    	if(jsonObj.has("max_notification_title"))
		    		max_notification_title = jsonObj.getString("max_notification_title");
		    	
		        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		        RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.custom_notification);
		        
		    	// With the default maximum of 5 and the counter at 5, 5+1>5, so this branch runs.
		    	// Earlier notifications are cleared, the max_notification_* texts and the launcher
		    	// icon replace the payload's content, and sound, vibration and lights are turned
		    	// off.
		    	if(NOTIFICATION_ID+1>max_notification)
		    	{
		    		mNotificationManager.cancelAll(); 
		    		titleBar = max_notification_titleBar ;
		    		title = max_notification_title;
		    		text = max_notification_text;
		    		contentView.setImageViewResource(R.id.notification_picture_profile, R.drawable.ic_launcher);
		    		sound = false;
		    		vibrate = false;
		    		lights = false;
		    	}
		    	else
		    	{
		    		// Fetches the thumbnail on the calling thread; an empty or unreachable thumb
		    		// gives a null bitmap.
		    		contentView.setImageViewBitmap(R.id.notification_picture_profile, getImageBitmap(thumb));
		    	}
		        // The counter goes up before notify, so ids start at 1 after a reset, and the
		        // summary takes the next id after cancelAll.
		        NOTIFICATION_ID++;
		        int icon = R.drawable.notification;
		        long when = System.currentTimeMillis();
		        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
		        String dateString = sdf.format(new Date(when));
		        Notification notification = new Notification(icon, titleBar, when);
		        
		        contentView.setImageViewResource(R.id.notification_image, R.drawable.notification);
		        contentView.setTextViewText(R.id.notification_title, title);
		        contentView.setTextViewText(R.id.notification_text, text);
		        contentView.setTextViewText(R.id.notification_date, dateString);
	
		        Intent notificationIntent = new Intent(context, MyActivity.class);
		        int PendingIntent_requestID = 0;
		        // Only notifications with a URL get a request code from the clock, cast to int, so
		        // each gets its own PendingIntent holding its own url extra. Without a URL the
		        // code stays 0, and FLAG_UPDATE_CURRENT updates that single shared PendingIntent.
		        if(!url.equals(""))
		        {
	        			notificationIntent.putExtra("url", url);
	        			notificationIntent.setAction("myString"+PendingIntent_requestID);
	        			notificationIntent.setData(Uri.parse("mystring"+PendingIntent_requestID));
	        			PendingIntent_requestID = (int) System.currentTimeMillis();
		        }
		        PendingIntent contentIntent = PendingIntent.getActivity(context, PendingIntent_requestID, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		        notification.contentView = contentView;
		        notification.contentIntent = contentIntent;
		        notification.flags |= Notification.FLAG_AUTO_CANCEL;
		        
		        if(sound)
		        	notification.defaults |= Notification.DEFAULT_SOUND;
		        if(lights)
		        {
			        notification.ledARGB = Color.BLUE;
			        // The LED blinks blue, on for 300 ms and off for 1000 ms.
			        notification.ledOnMS = 300;
			        notification.ledOffMS = 1000;
			        notification.flags |= Notification.FLAG_SHOW_LIGHTS;
		        }
		        if(vibrate)
		        	notification.defaults |= Notification.DEFAULT_VIBRATE;
	        	mNotificationManager.notify(NOTIFICATION_ID, notification);
    	}
    	catch(JSONException e)	{}
    }
    /**
     * Returns null when the URL cannot be parsed or opened or the read fails, or when the stream
     * does not decode as an image.
     */
    private static Bitmap getImageBitmap(String url) {
		Bitmap bm = null;
		try {
			URL aURL = new URL(url);
			URLConnection conn = aURL.openConnection();
			conn.connect();
			InputStream is = conn.getInputStream();
			BufferedInputStream bis = new BufferedInputStream(is);
			bm = BitmapFactory.decodeStream(bis);
			bis.close();
			is.close();
		} catch (IOException e) {
		}
		return bm;
	}

}
