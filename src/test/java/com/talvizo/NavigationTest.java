/*
 * Tests with Robolectric how MyActivity's WebViewClient routes links and reacts to page events.
 * Each test gets a freshly started activity from startApp, along with its WebView and the client
 * installed on it. The test then calls the client's callbacks directly and checks the shadow
 * WebView, the default preferences or the activity.
 */
package com.talvizo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.telrivo.MyActivity;
import com.telrivo.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
    private MyActivity activity;
    private WebView webView;
    private WebViewClient client;

    @Before
    public void startApp() {
        // pushId is static, so it outlives a test. Resetting it to "" before the activity starts
        // keeps an id left by another test from being appended to the app-host URLs these tests
        // compare.
        MyActivity.pushId = "";
        activity = Robolectric.buildActivity(MyActivity.class).setup().get();
        webView = activity.findViewById(R.id.webview);
        // The client is read from the shadow, so every call below reaches the same client object
        // the activity installed.
        client = shadowOf(webView).getWebViewClient();
    }

    @Test
    public void facebookLoadsUntouchedAndLogoutClearsTheSavedLogin() {
        // A false return leaves the Facebook URL to the WebView itself, so the last URL the
        // activity loaded is still the home page (R.string.url).
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://m.facebook.com/login"));
        assertEquals(activity.getString(R.string.url), shadowOf(webView).getLastLoadedUrl());
        // a mail link has no host
        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:info@example.org"));

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        prefs.edit().putString("autolog", "http://localhost:8080/login/abc").commit();
        // The logout link is consumed, and the saved login is overwritten with "" rather than
        // removed. The assertion proves this: the lookup's default is null, yet it returns "".
        assertTrue(client.shouldOverrideUrlLoading(webView, "http://localhost:8080/logout"));
        assertEquals("", prefs.getString("autolog", null));
    }

    @Test
    public void progressBarShowsWhileAPageLoadsAndTheOAuthDialogLeadsToFbUrl() {
        View progressBar = activity.findViewById(R.id.progressBar1);
        client.onPageStarted(webView, "http://localhost:8080/a", null);
        assertEquals(View.VISIBLE, progressBar.getVisibility());
        client.onPageFinished(webView, "http://localhost:8080/a");
        assertEquals(View.GONE, progressBar.getVisibility());

        // Finishing a page whose URL is the Facebook OAuth dialog makes the activity load
        // R.string.fburl.
        client.onPageFinished(webView, "https://m.facebook.com/dialog/oauth?app_id=42");
        assertEquals(activity.getString(R.string.fburl), shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void onlyATimeOutStopsTheLoad() {
        // A host lookup error leaves the page alone; only ERROR_TIMEOUT reaches clearView.
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "host", "http://localhost:8080/a");
        assertFalse(shadowOf(webView).wasClearViewCalled());
        client.onReceivedError(webView, WebViewClient.ERROR_TIMEOUT, "timeout", "http://localhost:8080/a");
        assertTrue(shadowOf(webView).wasClearViewCalled());
    }

    @Test
    public void backGoesBackInHistoryThenLeavesTheApp() {
        // the WebView keeps each page that it shows in its history
        shadowOf(webView).pushEntryToHistory(activity.getString(R.string.url));
        client.shouldOverrideUrlLoading(webView, "http://localhost:8080/a");
        // With two history entries, the first back press steps back to the home URL and keeps the
        // activity open. The second finds no earlier entry and finishes it.
        shadowOf(webView).pushEntryToHistory("http://localhost:8080/a");
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.url), webView.getUrl());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
