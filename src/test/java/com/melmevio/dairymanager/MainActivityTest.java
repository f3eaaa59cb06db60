/*
 * Robolectric tests that drive MainActivity through its WebView and the object it exposes to page
 * scripts as "dm". Before each test the activity is built and fully set up, and the test keeps the
 * WebView, its shadow and the bridge object. Tests then call bridge methods or WebViewClient
 * callbacks directly and check the loaded URL, started intents and permission requests. Permission
 * answers are fed by hand to onRequestPermissionsResult: request code 1 is for calls, 2 for
 * contacts. Printing and the contacts provider are replaced by the PrintService shadow and the
 * ContactsProvider class.
 */
package com.melmevio.dairymanager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.melmevio.dairymanager.stubs.ContactsProvider;
import com.melmevio.dairymanager.stubs.PrintService;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Proxy;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PrintService.class)
public class MainActivityTest {

    static final String ERROR_PAGE = "file:///android_asset/error.html";
    /**
     * Each array holds one grant result, matching the single permission that every request in
     * these tests asks for.
     */
    static final int[] GRANTED = {PackageManager.PERMISSION_GRANTED}, DENIED = {PackageManager.PERMISSION_DENIED};

    MainActivity activity, dm;
    WebView web;
    ShadowWebView shadowWeb;
    ShadowActivity shadowActivity;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        web = activity.findViewById(R.id.webView);
        shadowWeb = shadowOf(web);
        shadowActivity = shadowOf(activity);
        // The cast assumes the object registered under the name "dm" is a MainActivity; the first
        // test checks it is the activity itself.
        dm = (MainActivity) shadowWeb.getJavascriptInterface("dm");
    }

    /**
     * After this, permission checks in the activity see the permission as held, so the bridge
     * takes its already-granted path instead of requesting it.
     */
    void grant(String permission) {
        shadowOf(activity.getApplication()).grantPermissions(permission);
    }

    /**
     * The proxy answers getUrl with the parsed URL and every other method with the mainFrame
     * Boolean, so only boolean methods such as isForMainFrame may be called on it; any other
     * method would fail on the cast.
     */
    WebResourceRequest request(String url, boolean mainFrame) {
        return (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(url) : mainFrame);
    }

    @Test
    public void startLoadsTheWebAppWithTheBridge() {
        assertEquals("https://www.webapp.example/", shadowWeb.getLastLoadedUrl());
        assertSame(activity, dm);
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertTrue(web.getSettings().getDomStorageEnabled());
        assertFalse(activity.getSupportActionBar().isShowing());

        WebViewClient client = shadowWeb.getWebViewClient();
        // A link on the app's own host stays in the WebView (false), while another host is handled
        // by starting an activity that carries the URL.
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://www.webapp.example/milk", true)));
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://other.example/", true)));
        assertEquals("https://other.example/", shadowActivity.getNextStartedActivity().getDataString());
    }

    @Test
    public void progressBarShowsWhileAPageLoads() {
        View bar = activity.findViewById(R.id.progress_bar);
        WebViewClient client = shadowWeb.getWebViewClient();
        client.onPageStarted(web, "https://www.webapp.example/", null);
        assertEquals(View.VISIBLE, bar.getVisibility());
        client.onPageFinished(web, "https://www.webapp.example/");
        assertEquals(View.INVISIBLE, bar.getVisibility());
    }

    @Test
    public void failedLoadSwitchesToTheOfflinePageUntilANewPageStarts() throws Exception {
        WebViewClient client = shadowWeb.getWebViewClient();
        // An error on a subresource (not the main frame, with a null error) must leave the page
        // alone; the sleep and idle run any delayed posts before the check.
        client.onReceivedError(web, request("https://www.webapp.example/favicon.ico", false), null);
        client.onPageFinished(web, "https://www.webapp.example/");
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://www.webapp.example/", shadowWeb.getLastLoadedUrl());

        client.onReceivedError(web, request("https://www.webapp.example/", true), new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "offline"; }
        });
        client.onPageFinished(web, "https://www.webapp.example/");
        // The switch to the error page may be delayed, so this polls up to 100 times at 20 ms
        // each, about 2 seconds, idling the main looper every round.
        for (int i = 0; i < 100 && !ERROR_PAGE.equals(shadowWeb.getLastLoadedUrl()); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(ERROR_PAGE, shadowWeb.getLastLoadedUrl());
        // This checks the bundled asset text itself, not the error description passed above.
        assertTrue(new String(activity.getAssets().open("error.html").readAllBytes()).contains("offline"));

        // Starting a new page clears the error state, so after 1.5 seconds and an idle the app URL
        // must still be the last load and not the error page.
        client.onPageStarted(web, "https://www.webapp.example/", null);
        web.loadUrl("https://www.webapp.example/");
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://www.webapp.example/", shadowWeb.getLastLoadedUrl());
    }

    @Test
    public void backGoesBackInTheWebElseClosesTheActivity() {
        // Two history entries let the first back press go back once; the second press finds no
        // earlier entry, so goBack stays at 1 and the activity finishes.
        shadowWeb.pushEntryToHistory("https://www.webapp.example/");
        shadowWeb.pushEntryToHistory("https://www.webapp.example/milk");
        // Both the DOWN and UP events are sent so the check holds whichever of the two the
        // activity acts on.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowWeb.getGoBackInvocations());
        assertEquals("https://www.webapp.example/", web.getUrl());
        assertFalse(activity.isFinishing());

        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowWeb.getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void printHandsThePageToThePrintService() {
        dm.printWeb();
        // Shadow.extract returns the PrintService shadow behind the PrintManager; element 0 of a
        // recorded job is its job name.
        PrintService printService = Shadow.extract(activity.getSystemService(Context.PRINT_SERVICE));
        assertEquals(1, printService.jobs.size());
        assertEquals("Print", printService.jobs.get(0)[0]);
    }

    @Test
    public void callDialsTheNumberOnceCallPhoneIsGranted() {
        dm.call("9876543210");
        ShadowActivity.PermissionsRequest request = shadowActivity.getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.CALL_PHONE}, request.requestedPermissions);
        // Clearing here means the null check below reflects only the permission answers.
        shadowActivity.clearNextStartedActivities();

        // A denied result and an empty result array (a cancelled request) must both start nothing;
        // only GRANTED dials, using the number kept from the earlier call.
        activity.onRequestPermissionsResult(1, request.requestedPermissions, DENIED);
        activity.onRequestPermissionsResult(1, request.requestedPermissions, new int[0]);
        assertNull(shadowActivity.getNextStartedActivity());
        activity.onRequestPermissionsResult(1, request.requestedPermissions, GRANTED);
        assertEquals("tel:9876543210", shadowActivity.getNextStartedActivity().getDataString());

        // With CALL_PHONE already held, call dials at once with ACTION_CALL and makes no request.
        grant(Manifest.permission.CALL_PHONE);
        dm.call("022-1234");
        Intent intent = shadowActivity.getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, intent.getAction());
        assertEquals("tel:022-1234", intent.getDataString());
    }

    @Test
    public void upiOpensThePaymentLinkAndSurvivesWhenNothingCanOpenIt() {
        String upi = "upi://pay?pa=dairy@bank&am=120";
        dm.onUPI(upi);
        Intent intent = shadowActivity.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(upi, intent.getDataString());

        // With activity checking on, an intent that nothing resolves throws
        // ActivityNotFoundException; the activity must catch it, so no intent is recorded and it
        // keeps running.
        shadowOf(activity.getApplication()).checkActivities(true);
        dm.onUPI(upi);
        assertNull(shadowActivity.getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void importContactsSendsThemSortedByNameToThePageOnceGranted() {
        // The class is registered under the contacts authority, so Phone.CONTENT_URI queries and
        // inserts reach its table.
        Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts");
        dm.importcontact();
        ShadowActivity.PermissionsRequest request = shadowActivity.getLastRequestedPermission();
        assertEquals(2, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.READ_CONTACTS}, request.requestedPermissions);
        // Before permission is given the page must not be called, so the last URL is still the
        // start page.
        assertEquals("https://www.webapp.example/", shadowWeb.getLastLoadedUrl());
        activity.onRequestPermissionsResult(2, request.requestedPermissions, GRANTED);
        // The table is empty here, so the page gets the JSON array text [] quoted as a JavaScript
        // string.
        assertEquals("javascript:setContact(\"[]\")", shadowWeb.getLastLoadedUrl());

        grant(Manifest.permission.READ_CONTACTS);
        String[][] contacts = {{"Zoya Dairy", "+91 98765 43210"}, {"Amit \"Milk\"", "022-1234"}};
        for (String[] contact : contacts) {
            ContentValues values = new ContentValues();
            values.put(Phone.DISPLAY_NAME, contact[0]);
            values.put(Phone.NUMBER, contact[1]);
            activity.getContentResolver().insert(Phone.CONTENT_URI, values);
        }
        dm.importcontact();
        // Rows come sorted by name, so "Amit" precedes "Zoya" despite insertion order; the quotes
        // in Amit "Milk" are escaped once by JSON and again by JSONObject.quote when the array
        // text becomes a JS string argument.
        String json = "[{\"name\":\"Amit \\\"Milk\\\"\",\"phone\":\"022-1234\"},"
                + "{\"name\":\"Zoya Dairy\",\"phone\":\"+91 98765 43210\"}]";
        assertEquals("javascript:setContact(" + JSONObject.quote(json) + ")", shadowWeb.getLastLoadedUrl());
    }

    @Test
    public void speakFlushesAndSpeaksTheText() {
        dm.texttospeech("Milk collected: 12 litres");
        // QUEUE_FLUSH means new text replaces any speech still queued; textToSpeech is read
        // straight from the activity's field.
        assertEquals("Milk collected: 12 litres", shadowOf(activity.textToSpeech).getLastSpokenText());
        assertEquals(TextToSpeech.QUEUE_FLUSH, shadowOf(activity.textToSpeech).getQueueMode());
    }
}
