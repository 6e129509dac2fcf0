package com.talvizo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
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
        network = connectivity.getActiveNetworkInfo();
    }

    private void setConnected(boolean connected) {
        shadowOf(connectivity).setActiveNetworkInfo(connected ? network : null);
    }

    private void assertOpened(Class<?> screen, String extra, String url) {
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(screen.getName(), opened.getComponent().getClassName());
        assertEquals(url, opened.getStringExtra(extra));
    }

    @Test
    public void startedOfflineShowsOfflineScreenUntilConnected() {
        setConnected(false);
        MyActivity activity = Robolectric.buildActivity(MyActivity.class).setup().get();
        assertNull(shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadedUrl());
        String home = app.getString(R.string.url);
        Intent offline = shadowOf(app).getNextStartedActivity();
        assertEquals(home, offline.getStringExtra("urlToRestore"));

        ActivityController<ConnectionFailedActivity> screen =
                Robolectric.buildActivity(ConnectionFailedActivity.class, offline).setup();
        screen.get().findViewById(R.id.img404).performClick();
        assertNull(shadowOf(app).getNextStartedActivity());

        setConnected(true);
        screen.get().findViewById(R.id.img404).performClick();
        assertOpened(MyActivity.class, "url", home);
        screen.pause().resume();
        assertOpened(MyActivity.class, "url", home);
    }

    @Test
    public void linkOrPageStartWhileOfflineOpensOfflineScreenWithThatUrl() {
        MyActivity activity = Robolectric.buildActivity(MyActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.webview);
        setConnected(false);
        assertFalse(activity.webViewClient.shouldOverrideUrlLoading(webView, "http://localhost:8080/a"));
        assertOpened(ConnectionFailedActivity.class, "urlToRestore", "http://localhost:8080/a");
        activity.webViewClient.onPageStarted(webView, "http://localhost:8080/a", null);
        assertOpened(ConnectionFailedActivity.class, "urlToRestore", "http://localhost:8080/a");
    }
}
