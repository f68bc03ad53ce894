/*
 * Loads the "url" extra into a WebView with JavaScript enabled, passing it through localUrl first.
 * VideoActivity uses the same localUrl for its videos. Up navigation just finishes the activity.
 */
package com.telvato.marko;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.telvato.marko.classes.Apps;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

/**
 * Shows the web page of the "url" extra. In demo mode a url starting with "/" is a file of the
 * demo project's folder.
 */
public class MyWebViewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sawebview);
        setSupportActionBar((android.support.v7.widget.Toolbar) findViewById(R.id.my_toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        WebView webView = (WebView) findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps clicked links inside this WebView instead of handing them to
        // a browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(localUrl(this, getIntent().getStringExtra("url")));
    }

    /**
     * The url of the intent's "demo_mode": a demo path starting with "/" becomes the file of that
     * name in the demo project's folder, app_<id>.
     */
    static String localUrl(Activity activity, String url) {
        if (activity.getIntent().getBooleanExtra("demo_mode", false) && url.startsWith("/")) {
            try {
                // demo_offline.json is read again on every call. Any read or parse failure only
                // prints its trace and falls through to the unchanged url.
                Apps demo = new Apps(new JSONObject(IOUtils.toString(activity.getAssets().open("demo_offline.json"), "UTF-8")));
                return "file://" + activity.getFilesDir() + "/app_" + demo.getId() + url;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return url;
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
