/*
 * Tests MyActivity's start-up: the URL it loads, its WebView settings, its geolocation prompt
 * answers and the page kept across recreation. start builds the activity from the given intent
 * (null is allowed) through setup() and returns its WebView.
 */
package com.telrivo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MyActivityTest {

    private static WebView start(Intent intent) {
        MyActivity activity = Robolectric.buildActivity(MyActivity.class, intent).setup().get();
        return activity.findViewById(R.id.webview);
    }

    @Test
    public void launcherStartLoadsTheSiteWithTheAppUserAgent() {
        // The launch intent comes from the package manager, as a home-screen launcher would obtain
        // it.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.telrivo");
        WebView webView = start(launch);
        String url = RuntimeEnvironment.getApplication().getString(R.string.url);
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        // The user agent must end with a space followed by R.string.userAgent, so the app's token
        // is appended to the WebView's own agent string.
        assertTrue(webView.getSettings().getUserAgentString()
                .endsWith(" " + RuntimeEnvironment.getApplication().getString(R.string.userAgent)));
    }

    @Test
    public void locationIsGrantedToTheSiteItselfOnly() {
        // An array is used because the lambdas may capture only effectively final locals. Slot 0
        // records the answer for the site's origin and slot 1 the answer for a foreign one.
        boolean[] granted = new boolean[2];
        WebChromeClient chrome = shadowOf(start(null)).getWebChromeClient();
        chrome.onGeolocationPermissionsShowPrompt("http://localhost:8080", (origin, allow, retain) -> granted[0] = allow);
        chrome.onGeolocationPermissionsShowPrompt("https://example.org", (origin, allow, retain) -> granted[1] = allow);
        assertTrue(granted[0]);
        assertFalse(granted[1]);
    }

    @Test
    public void extraUrlWinsOverSavedAutologWhichWinsOverHome() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("autolog", "http://localhost:8080/autolog").commit();
        // Without a "url" extra, the saved autolog URL is loaded in place of the home URL. The
        // intent below shows that a "url" extra beats both.
        assertEquals("http://localhost:8080/autolog", shadowOf(start(null)).getLastLoadedUrl());
        Intent withUrl = new Intent(RuntimeEnvironment.getApplication(), MyActivity.class)
                .putExtra("url", "http://localhost:8080/news");
        assertEquals("http://localhost:8080/news", shadowOf(start(withUrl)).getLastLoadedUrl());
    }

    @Test
    public void recreatedActivityKeepsThePageThatWasShowing() {
        ActivityController<MyActivity> controller = Robolectric.buildActivity(MyActivity.class).setup();
        WebView webView = controller.get().findViewById(R.id.webview);
        controller.get().webViewClient.shouldOverrideUrlLoading(webView, "http://example.org/page");
        // After routing the link and adding it to the history, getUrl returns that page. The
        // assertion after recreate() shows the new activity's WebView is restored to it.
        shadowOf(webView).pushEntryToHistory("http://example.org/page");
        controller.recreate();
        assertEquals("http://example.org/page",
                ((WebView) controller.get().findViewById(R.id.webview)).getUrl());
    }
}
