/*
 * Tests the push path: GCMIntentService handling registration and message intents, the
 * notifications it posts, and how MyActivity uses the registration id. deliver runs the service
 * synchronously on one intent. receive wraps a JSON string as the "message" extra of a RECEIVE
 * intent. text inflates a notification's custom view to read one TextView. startApp resets the
 * static pushId and notification counter, then starts MyActivity, whose start-up queues the
 * registration intent.
 */
package com.telrivo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private Application app;
    private MyActivity activity;

    @Before
    public void startApp() {
        app = RuntimeEnvironment.getApplication();
        MyActivity.pushId = "";
        // NOTIFICATION_ID is a static counter. Resetting it keeps notifications from earlier tests
        // from shifting the ids that the summary test reads.
        GCMIntentService.NOTIFICATION_ID = 0;
        activity = Robolectric.buildActivity(MyActivity.class).setup().get();
    }

    /** Runs GCMIntentService with an intent, as Android hands it to the service. */
    private static void deliver(Intent intent) {
        // create() then handleIntent() run the service's handler on the test thread. Anything it
        // posts is therefore in place when the call returns.
        Robolectric.buildIntentService(GCMIntentService.class, intent).create().handleIntent();
    }

    private void receive(String message) {
        deliver(new Intent("com.google.android.c2dm.intent.RECEIVE").setClass(app, GCMIntentService.class)
                .putExtra("message", message));
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private List<Notification> shown() {
        return notifications().getAllNotifications();
    }

    private String text(Notification notification, int id) {
        // contentView is a RemoteViews object; apply() inflates it into a real view under a
        // throwaway parent so its TextViews can be read.
        View view = notification.contentView.apply(app, new FrameLayout(app));
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void registrationSetsPushIdWhichIsAppendedToLinksOnTheAppHost() {
        // The intent MyActivity queued through GCMRegistrar.register is delivered here. Its
        // handling stores the id both in GCMRegistrar's preferences and in MyActivity.pushId.
        deliver(shadowOf(app).getNextStartedService());
        String id = GCMRegistrar.getRegistrationId(app);
        // The id is random after the "apiclientid:" prefix, so only the prefix can be checked.
        assertTrue(id.startsWith(app.getString(R.string.apiclientid) + ":"));
        assertEquals(id, MyActivity.pushId);

        WebView webView = activity.findViewById(R.id.webview);
        activity.webViewClient.shouldOverrideUrlLoading(webView, "http://localhost:8080/news?page=2");
        // On the app host, pushId joins an existing query with "&" or starts one with "?". A link
        // to another host is loaded unchanged.
        assertEquals("http://localhost:8080/news?page=2&pushId=" + id, shadowOf(webView).getLastLoadedUrl());
        activity.webViewClient.shouldOverrideUrlLoading(webView, "http://localhost:8080/news");
        assertEquals("http://localhost:8080/news?pushId=" + id, shadowOf(webView).getLastLoadedUrl());
        activity.webViewClient.shouldOverrideUrlLoading(webView, "http://example.org/");
        assertEquals("http://example.org/", shadowOf(webView).getLastLoadedUrl());

        MyActivity.pushId = "";
        Robolectric.buildActivity(MyActivity.class).setup();
        // A new activity takes the stored id back into pushId without registering again, which the
        // null from getNextStartedService confirms.
        assertEquals(id, MyActivity.pushId);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void messagePostsTheNotificationThatOpensItsUrl() {
        // titleBar becomes the ticker, title and text fill the custom layout, and url becomes the
        // "url" extra of the tap intent. autolog is written to the default preferences.
        receive("{\"titleBar\":\"News\",\"title\":\"Hello\",\"text\":\"A new post\","
                + "\"url\":\"http://localhost:8080/post/7\",\"autolog\":\"http://localhost:8080/login/abc\"}");
        Notification notification = shown().get(0);
        assertEquals("News", notification.tickerText.toString());
        assertEquals("Hello", text(notification, R.id.notification_title));
        assertEquals("A new post", text(notification, R.id.notification_text));
        // The date view shows a time as two digits, a colon and two digits, for example "14:05".
        assertTrue(text(notification, R.id.notification_date).matches("\\d\\d:\\d\\d"));
        assertTrue((notification.defaults & Notification.DEFAULT_SOUND) != 0);
        assertTrue((notification.defaults & Notification.DEFAULT_VIBRATE) != 0);
        assertTrue((notification.flags & Notification.FLAG_SHOW_LIGHTS) != 0);
        // getSavedIntent reads the intent wrapped by the PendingIntent that a tap would fire.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MyActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("http://localhost:8080/post/7", open.getStringExtra("url"));
        assertEquals("http://localhost:8080/login/abc",
                PreferenceManager.getDefaultSharedPreferences(app).getString("autolog", ""));
    }

    @Test
    public void soundVibrationAndLightsCanBeTurnedOff() {
        // Sound, vibration and lights are on when their keys are absent, as the previous test
        // shows, and each is turned off by its own false value.
        receive("{\"title\":\"Quiet\",\"sound\":false,\"vibrate\":false,\"lights\":false}");
        Notification notification = shown().get(0);
        assertEquals(0, notification.defaults & (Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE));
        assertEquals(0, notification.flags & Notification.FLAG_SHOW_LIGHTS);
    }

    @Test
    public void pastMaxNotificationOneSummaryReplacesThemUntilTheAppLoadsAResource() {
        String message = "{\"title\":\"Post\",\"max_notification\":2,"
                + "\"max_notification_title\":\"Many posts\",\"max_notification_text\":\"XXX new posts\"}";
        receive(message);
        receive(message);
        assertEquals(2, shown().size());
        receive(message);
        // With max_notification 2, the third message replaces both notifications with one summary.
        // "XXX" in max_notification_text becomes the count, so "XXX new posts" reads "3 new
        // posts", and the summary makes no sound, vibration or light.
        assertEquals(1, shown().size());
        Notification summary = shown().get(0);
        assertEquals("Many posts", text(summary, R.id.notification_title));
        assertEquals("3 new posts", text(summary, R.id.notification_text));
        assertEquals(0, summary.defaults);
        assertEquals(0, summary.flags & Notification.FLAG_SHOW_LIGHTS);

        WebView webView = activity.findViewById(R.id.webview);
        // Loading a resource in the app resets the count. The next message is again an ordinary
        // "Post" notification, posted under id 1 next to the summary.
        activity.webViewClient.onLoadResource(webView, "http://localhost:8080/app.js");
        receive(message);
        assertEquals(2, shown().size());
        assertEquals("Post", text(notifications().getNotification(1), R.id.notification_title));
    }

    @Test
    public void messageThatIsNotJsonPostsNothing() {
        // A payload that is not JSON posts no notification and does not throw out of the service.
        receive("not json");
        assertTrue(shown().isEmpty());
    }
}
