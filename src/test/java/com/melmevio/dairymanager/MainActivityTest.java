package com.melmevio.dairymanager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    MainActivity activity;
    WebView web;
    ShadowWebView shadowWeb;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        web = activity.findViewById(R.id.webView);
        shadowWeb = shadowOf(web);
    }

    @Test
    public void startLoadsTheWebAppWithTheBridge() {
        assertEquals("https://www.webapp.example/", shadowWeb.getLastLoadedUrl());
        assertSame(activity, shadowWeb.getJavascriptInterface("dm"));
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertTrue(web.getSettings().getDomStorageEnabled());
        assertFalse(activity.getSupportActionBar().isShowing());
    }
}
