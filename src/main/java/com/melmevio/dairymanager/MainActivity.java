/*
 * Wraps a remote web app in a full-screen WebView and lets its page reach native features through
 * a JavaScript bridge: phone calls, contact import, printing, speech and opening outside links.
 * onCreate sets up the view, its two clients, the speech engine and the window, then loads the
 * site. A failed main-frame load sets webStatus to 0, and onPageFinished then starts a background
 * loop that loads a bundled error page. Calls and contact import that lack permission ask for it
 * and resume in onRequestPermissionsResult, keyed by request codes 1 and 2, with phoneStr holding
 * the number across that wait.
 */
package com.melmevio.dairymanager;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.provider.ContactsContract;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import org.json.JSONObject;

import java.util.Locale;

public class MainActivity extends AppCompatActivity {

    /**
     * Created in onCreate, shut down in onDestroy, and spoken through by texttospeech.
     */
    TextToSpeech textToSpeech;
    /**
     * Last number passed to call, kept so initCall can still dial it after a permission grant
     * arrives.
     */
    String phoneStr = "";
    WebView wv_Web;
    ProgressBar pb_progress;
    /**
     * 1 while loads succeed or are in progress, 0 after a main-frame error; written on the UI
     * thread and read by the error-page loop thread.
     */
    int webStatus = 1;
    ConstraintLayout cl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        cl = findViewById(R.id.main);

        wv_Web = findViewById(R.id.webView);
        pb_progress = findViewById(R.id.progress_bar);

        WebSettings ws = wv_Web.getSettings();
        // Both the site and the "dm" bridge need JavaScript.
        ws.setJavaScriptEnabled(true);

        ws.setBlockNetworkLoads(false);
        ws.setJavaScriptCanOpenWindowsAutomatically(true);

        wv_Web.setWebChromeClient(new WebChromeClient());

        WebViewClient webViewClient = new WebViewClient()
        {
            // Returning true cancels the navigation in the view after onUPI hands the URL to
            // ACTION_VIEW, so such links open in whatever app claims them.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Only the web app stays in the view with the "dm" bridge; other links open outside it
                if (!"www.webapp.example".equals(request.getUrl().getHost())) {
                    onUPI(request.getUrl().toString());
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, request);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                pb_progress.setVisibility(View.VISIBLE);
                // Every new load, the error page included, resets the flag to 1, so a running
                // error loop stops at its next check.
                webStatus = 1;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                pb_progress.setVisibility(View.INVISIBLE);
                try {
                    // While the last load failed, keep switching to the bundled error page
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // The loop runs off the UI thread, but loadUrl must run on it, hence
                            // runOnUiThread; the sleep spaces passes one second apart.
                            while (webStatus == 0){
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        wv_Web.loadUrl("file:///android_asset/error.html");
                                    }
                                });
                                try {
                                    Thread.sleep(1000);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }).start();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Only main-frame failures count, so a failed image or script does not swap the
                // page for the error page.
                if (request.isForMainFrame()) webStatus = 0;
            }
        };

        wv_Web.setWebViewClient(webViewClient);

        // DOM storage and the web database let the site keep local data; third-party cookies are
        // accepted for this view only.
        wv_Web.getSettings().setDatabaseEnabled(true);
        wv_Web.getSettings().setDomStorageEnabled(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(wv_Web,true);
        // Exposes the @JavascriptInterface methods to the page as "dm"
        wv_Web.addJavascriptInterface(this, "dm");
        wv_Web.loadUrl("https://www.webapp.example/");

        InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        im.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,0);

        textToSpeech = new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                // Any status other than ERROR counts as ready; if init fails, no language is set.
                if(status != TextToSpeech.ERROR){
                    textToSpeech.setLanguage(Locale.UK);
                }
            }
        });

        cl.setFitsSystemWindows(true);
        // Pushes content below the status bar by its height, since the layout flags below let the
        // page draw under it.
        cl.setPadding(cl.getPaddingLeft(), getStatusBarHeight(),
                cl.getPaddingRight(), cl.getPaddingBottom());

        getSupportActionBar().hide();

        // Hides status and navigation bars; the sticky immersive mode lets a swipe show them
        // briefly before they hide again.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_IMMERSIVE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        );

    }


    public int getStatusBarHeight() {
        int result = 0;
        // Looks up the platform dimension by name; an identifier of 0 means none was found, so the
        // result stays 0 and no padding is added.
        int resourceId = getResources()
                .getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        // Back walks the page history first and only falls to the default handling when there is
        // none.
        if(keyCode==KeyEvent.KEYCODE_BACK){
            if(wv_Web.canGoBack()){
                wv_Web.goBack();
                return true;
            }
        }
        return super.onKeyDown(keyCode,event);
    }

    public void initCall(){
        // ACTION_CALL dials at once without a dialer screen and needs CALL_PHONE, which call and
        // onRequestPermissionsResult confirm before reaching here.
        Intent intent = new Intent(Intent.ACTION_CALL);
        intent.setData(Uri.parse("tel:"+phoneStr));
        startActivity(intent);
    }

    public void setContact(){
        // Reads every phone row sorted by display name, so a contact with two numbers yields two
        // entries.
        Cursor c = getContentResolver()
                .query(
                        ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                        null,
                        null,
                        null,
                        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC"
                );
        final int nameIndex = c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
        final int numberIndex = c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
        String contactsJson = "[";
        while (c.moveToNext()){
            // JSONObject.quote escapes quotes and backslashes in each value; every entry ends in a
            // comma, trimmed below.
            contactsJson += "{\"name\":"+JSONObject.quote(c.getString(nameIndex))+",\"phone\":"+JSONObject.quote(c.getString(numberIndex))+"},";
        }
        c.close();
        // Drops the last comma and closes the array; two rows give [{...},{...}], and no rows
        // leave "[" to become "[]".
        final String finalJsonContact = (contactsJson.endsWith(",") ? contactsJson.substring(0,contactsJson.length()-1) : contactsJson)+"]";
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The array is quoted again, so the page's setContact receives one string it must
                // parse, not an object.
                wv_Web.loadUrl("javascript:setContact("+JSONObject.quote(finalJsonContact)+")");
            }
        });
    }


    /**
     * Bridge methods are called off the UI thread, so the print job is built on it; it prints the
     * current page with default attributes under the job name "Print".
     */
    @JavascriptInterface
    public void printWeb() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PrintManager printManager = (PrintManager) getSystemService(Context.PRINT_SERVICE);
                PrintDocumentAdapter printDocumentAdapter = wv_Web.createPrintDocumentAdapter("Print");
                printManager.print("Print",printDocumentAdapter,new PrintAttributes.Builder().build());
            }
        });
    }


    @JavascriptInterface
    public void call(String number){
        // Stored before the check so the grant path in onRequestPermissionsResult dials the same
        // number.
        phoneStr = number;
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE)== PackageManager.PERMISSION_GRANTED){
            initCall();
        }else{
            requestPermissions(new String[]{Manifest.permission.CALL_PHONE},1);
        }
    }

    /**
     * Opens any URL with ACTION_VIEW; if no app handles it, startActivity throws and the error is
     * only printed. shouldOverrideUrlLoading routes outside links here too.
     */
    @JavascriptInterface
    public void onUPI(String url){
        try{
            Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
            startActivity(intent);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void importcontact() {
        // Request code 2 makes a later grant run setContact.
        if(ContextCompat.checkSelfPermission(this,Manifest.permission.READ_CONTACTS)!=PackageManager.PERMISSION_GRANTED)
            requestPermissions(new String[]{Manifest.permission.READ_CONTACTS},2);
        else
            setContact();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        textToSpeech.shutdown();
        super.onDestroy();
    }

    @JavascriptInterface
    public void texttospeech(String text){
        // QUEUE_FLUSH drops anything still playing or queued, so the newest text interrupts older
        // speech.
        textToSpeech.speak(text,TextToSpeech.QUEUE_FLUSH,null,null);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A denial or an empty result, as from a cancelled request, ends here and the page gets no
        // reply.
        if(grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED){
            return;
        }
        if(requestCode==1){
            initCall();
        }else if(requestCode==2){
            setContact();
        }
    }
}
