/*
 * Tests the switch between MyActivity and ConnectionFailedActivity, the offline screen shown when
 * there is no active network. setUp keeps the default NetworkInfo so that setConnected can swap
 * between it and null. assertOpened pops the next started intent and checks its target class and
 * one string extra. Two extras carry the page to return to: "urlToRestore" on the way to the
 * offline screen and "url" on the way back to MyActivity.
 */
package com.talvizo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.WebView;

import com.telrivo.MyActivity;
import com.telrivo.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class OfflineScreenTest {
    private Application app;
    private ConnectivityManager connectivity;
    private NetworkInfo network;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        MyActivity.pushId = "";
        connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // This is captured before any test disconnects, because once the active network is set to
        // null there would be no NetworkInfo left to restore.
        network = connectivity.getActiveNetworkInfo();
    }

    private void setConnected(boolean connected) {
        // A null active NetworkInfo is how these tests model being offline.
        shadowOf(connectivity).setActiveNetworkInfo(connected ? network : null);
    }

    private Intent assertOpened(Class<?> screen, String extra, String url) {
        // getNextStartedActivity removes the intent it returns. Each call therefore checks a later
        // start, and a null result means nothing more was started.
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(screen.getName(), opened.getComponent().getClassName());
        assertEquals(url, opened.getStringExtra(extra));
        return opened;
    }

    @Test
    public void startedOfflineShowsOfflineScreenUntilConnected() {
        setConnected(false);
        MyActivity activity = Robolectric.buildActivity(MyActivity.class).setup().get();
        // Started offline, the WebView loads nothing. The home URL travels to the offline screen
        // instead.
        assertNull(shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadedUrl());
        String home = app.getString(R.string.url);
        Intent offline = shadowOf(app).getNextStartedActivity();
        assertEquals(home, offline.getStringExtra("urlToRestore"));

        ActivityController<ConnectionFailedActivity> screen =
                Robolectric.buildActivity(ConnectionFailedActivity.class, offline).setup();
        // Tapping img404 while still offline starts nothing.
        screen.get().findViewById(R.id.img404).performClick();
        assertNull(shadowOf(app).getNextStartedActivity());

        setConnected(true);
        // Once connected, the same tap reopens MyActivity with the saved URL under "url" and
        // finishes the offline screen.
        screen.get().findViewById(R.id.img404).performClick();
        assertOpened(MyActivity.class, "url", home);
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void backToTheOfflineScreenOnceConnectedOpensTheAppOnceAndCloses() {
        setConnected(false);
        Intent offline = new Intent(app, ConnectionFailedActivity.class).putExtra("urlToRestore", "http://localhost:8080/a");
        ActivityController<ConnectionFailedActivity> screen =
                Robolectric.buildActivity(ConnectionFailedActivity.class, offline).setup().pause().stop();
        setConnected(true);
        screen.restart();
        assertOpened(MyActivity.class, "url", "http://localhost:8080/a");
        // This null shows that the restart opened MyActivity exactly once.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(screen.get().isFinishing());
        // A new offline screen created while already connected opens MyActivity at once and
        // finishes itself.
        ConnectionFailedActivity resumed = Robolectric.buildActivity(ConnectionFailedActivity.class, offline).setup().get();
        assertOpened(MyActivity.class, "url", "http://localhost:8080/a");
        assertTrue(resumed.isFinishing());
    }

    @Test
    public void linkOrPageStartWhileOfflineOpensOfflineScreenWithThatUrl() {
        MyActivity activity = Robolectric.buildActivity(MyActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.webview);
        setConnected(false);
        // Offline, a clicked link is consumed (true) and the offline screen receives that link's
        // URL. onPageStarted does the same for a page that starts loading.
        assertTrue(activity.webViewClient.shouldOverrideUrlLoading(webView, "http://localhost:8080/a"));
        assertOpened(ConnectionFailedActivity.class, "urlToRestore", "http://localhost:8080/a");
        activity.webViewClient.onPageStarted(webView, "http://localhost:8080/a", null);
        assertOpened(ConnectionFailedActivity.class, "urlToRestore", "http://localhost:8080/a");
    }

    @Test
    public void resourcesFailingOneAfterAnotherReuseTheOfflineScreenOnTop() {
        MyActivity activity = Robolectric.buildActivity(MyActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.webview);
        setConnected(false);
        // Two resources fail in a row. Both intents carry the home URL, not the failing resource's
        // URL, and both set FLAG_ACTIVITY_SINGLE_TOP, so the second reaches the screen already on
        // top instead of stacking another.
        activity.webViewClient.onLoadResource(webView, "http://localhost:8080/a.png");
        activity.webViewClient.onLoadResource(webView, "http://localhost:8080/b.png");
        for (int i = 0; i < 2; i++) {
            Intent opened = assertOpened(ConnectionFailedActivity.class, "urlToRestore", app.getString(R.string.url));
            assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0);
        }
    }
}
