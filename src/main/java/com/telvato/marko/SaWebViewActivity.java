/*
 * Shows a bundled raw HTML resource in a WebView, styled with the app font and titled from the
 * intent's url_title extra. onResume rebuilds the page on each resume: a fixed head with a Lato
 * font face and CSS, then the resource text from getHtmlString. For the about resource it also
 * adds one logo above the text and one below. The page is loaded with the assets folder as its
 * base, so the font and images resolve there. The WebViewClient's start and finish callbacks flip
 * the loading flag, which refresh reads to choose between reloading and stopping, and the share
 * item sends the resource as plain text and logs a share event.
 */
package com.telvato.marko;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.telvato.marko.utils.TypefaceSpan;

import java.io.IOException;

import org.apache.commons.io.IOUtils;

public class SaWebViewActivity extends ActionBarActivity {
    private Toolbar actionBar;
    private WebViewClient client;
    private WebChromeClient chromeClient;
    private WebView webView;
    /**
     * True between the page start and page finish callbacks; read by refresh.
     */
    private boolean loading;
    private Tracker mTracker;

    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sawebview);

        actionBar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(actionBar);
        // A missing url_title leaves the toolbar title unchanged, because setThemedTitle skips
        // null.
        setThemedTitle(getIntent().getStringExtra("url_title"));

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        C3ClientApplication application = (C3ClientApplication) getApplication();
        mTracker = application.getTracker(C3ClientApplication.TrackerName.APP_TRACKER);


        webView = (WebView) findViewById(R.id.webView);
        client = new WebViewClient() {
            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView load every link it follows itself, instead of
                // handing it to another app.
                return false;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                loading = true;
            }

            @SuppressLint("NewApi")
            @Override
            public void onPageFinished(WebView view, String url) {
                loading = false;
            }
        };
        chromeClient = new WebChromeClient();
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // Wide viewport with overview mode fits the page width to the screen; the page's own
        // viewport meta also fixes the scale at 1.
        webView.getSettings().setUseWideViewPort( true );
        webView.getSettings().setLoadWithOverviewMode( true );
        webView.setWebViewClient(client);
        webView.setWebChromeClient(chromeClient);
    }

    public void setThemedTitle(CharSequence title){

        if(title!=null) {
            SpannableString s = new SpannableString(title);
            s.setSpan(new TypefaceSpan(this,"Lato-Regular.ttf"), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ActionBar actionBar = getSupportActionBar();
            actionBar.setTitle(s);
        }
    }

    @SuppressLint("NewApi")
    @Override
    protected void onResume()
    {
        super.onResume();

        // This is rebuilt on every resume, so coming back to the activity reloads the page from
        // the resource.
        String data = "<html><head><meta name=\"viewport\" content=\"width=device-width, user-scalable=no, initial-scale=1, maximum-scale=1, minimum-scale=1,\" /><style type=\"text/css\">@font-face {\n" +
                "    font-family: Lato;\n" +
                "    src: url(\"fonts/Lato-Regular.ttf\")\n" +
                "}"+
                "html{height:100%}\nbody{margin:10px;padding:0;background-color:#f0f0f0;height:100%;font-family:Lato}strong{display:inline-block;margin-top:20px}img{width:120px;margin-top:20px;margin-bottom:10px}</style></head><body>";

        // The url extra is a raw resource id; comparing it with the about resource decides whether
        // the two logos are added.
        int url = getIntent().getIntExtra("url", 0);
        if(url == R.raw.about)
            data += "<p align=\"center\">" +
                    "<img src=\"logo_marko_payoff_240.png\" />" +
                    "</p>";
        data += getHtmlString();
        if(url == R.raw.about)
            data += "<p align=\"center\">" +
                    "<img src=\"logo_wear_240.png\" />" +
                    "</p>";


        data += "<br/><br/>";
        data += "</body></html>";

        // The asset base URL lets fonts/Lato-Regular.ttf and the logo file names resolve against
        // the app's assets folder.
        webView.loadDataWithBaseURL("file:///android_asset/", data, "text/html", "UTF-8", null);
    }

    /**
     * Reads the whole raw resource named by the url extra as UTF-8; on an IOException the trace is
     * printed and an empty string is returned.
     */
    private String getHtmlString() {
        int url = getIntent().getIntExtra("url", 0);
        String data = "";
        try (java.io.InputStream raw = getResources().openRawResource(url)) {
            data += IOUtils.toString(raw, "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
        }

        return data;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean res = false;
        // Back first steps back through the WebView's history; only when there is no history left
        // does it fall through to the default key handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            res = true;
        } else {
            res = super.onKeyDown(keyCode, event);
        }

        return res;
    }

    public void close(View v){
        finish();
    }

    public void back(View v){
        if (webView.canGoBack()) {
            webView.goBack();
        }
    }

    public void forward(View v){
        if (webView.canGoForward()) {
            webView.goForward();
        }
    }

    public void refresh(View v){
        // Acts as a toggle: while a page is loading it stops the load, otherwise it reloads the
        // page.
        if (!loading) {
            webView.reload();
        } else {
            webView.stopLoading();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res = false;
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

       if(id == R.id.action_share)
       {
           // The share body is the raw resource converted from HTML to plain text, without the
           // logos or styling that onResume adds.
           Spanned shareBody = Html.fromHtml(getHtmlString());

           Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
           sharingIntent.setType("text/html");

           sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Marko: "+getIntent().getStringExtra("url_title"));
           sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody.toString());
           startActivity(Intent.createChooser(sharingIntent, "Share..."));

           mTracker.send(new HitBuilders.EventBuilder()
                   .setCategory("button")
                   .setAction("click")
                   .setLabel("share")
                   .build());

           res = true;
       }
        else if(id == android.R.id.home)
        {
            // Up finishes this activity; res stays false, so the superclass also receives the
            // item.
            finish();
       }

        if(!res)
            res = super.onOptionsItemSelected(item);

        return res;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.sawebview, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onStop() {
        super.onStop();

    }
}
