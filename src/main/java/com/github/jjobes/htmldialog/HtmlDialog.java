/*
 * Builder collects the title, the button text, the show-button flag and the raw resource id into
 * one Bundle that becomes the fragment's arguments, and it hands over the FragmentManager that
 * show() uses. onCreateDialog reads the same keys back, so the key strings in Builder and in
 * onCreateDialog must stay equal. It reads the html whole from the raw resource as UTF-8 and loads
 * it into the WebView, and the WebView's client hides the progress bar once the page finishes.
 */
package com.github.jjobes.htmldialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.apache.commons.io.IOUtils;

import java.io.IOException;

/**
 * A dialog showing a raw html resource in the webView of html_fragment, with progressBar until
 * the page is loaded, a title and an optional positive button that closes it.
 */
public class HtmlDialog extends DialogFragment {

    private FragmentManager fragmentManager;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // The view is inflated with no parent because the AlertDialog takes it later through
        // setView.
        View view = getActivity().getLayoutInflater().inflate(R.layout.html_fragment, null);
        final View progressBar = view.findViewById(R.id.progressBar);
        WebView webView = (WebView) view.findViewById(R.id.webView);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE);
            }
        });
        try {
            // args.getInt("html") gives 0 when setHtmlResId was never called. The resource stream
            // is read completely into one String before it is handed to the WebView.
            webView.loadDataWithBaseURL(null, IOUtils.toString(getResources().openRawResource(args.getInt("html")), "UTF-8"),
                    "text/html", "UTF-8", null);
        } catch (IOException e) {
            // A read error only prints its trace, and the dialog still opens without the page.
            e.printStackTrace();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(args.getString("title"))
                .setView(view);
        if (args.getBoolean("show_positive")) {
            // The button appears only when show_positive was set to true, because getBoolean
            // defaults to false. With a null listener, the AlertDialog still dismisses itself when
            // the button is clicked.
            builder.setPositiveButton(args.getString("positive"), null);
        }
        return builder.create();
    }

    public void show() {
        // fragmentManager is set only by Builder.build, so show() needs a dialog made through the
        // builder.
        show(fragmentManager, "html_dialog");
    }

    public static class Builder {
        private final FragmentManager fragmentManager;
        /**
         * The keys written here are exactly the ones onCreateDialog reads: title, positive,
         * show_positive and html.
         */
        private final Bundle args = new Bundle();

        public Builder(FragmentManager fragmentManager) {
            this.fragmentManager = fragmentManager;
        }

        public Builder setTitle(String title) {
            args.putString("title", title);
            return this;
        }

        public Builder setPositiveButtonText(String text) {
            args.putString("positive", text);
            return this;
        }

        public Builder setShowPositiveButton(boolean show) {
            args.putBoolean("show_positive", show);
            return this;
        }

        public Builder setHtmlResId(int htmlResId) {
            args.putInt("html", htmlResId);
            return this;
        }

        public HtmlDialog build() {
            HtmlDialog dialog = new HtmlDialog();
            dialog.setArguments(args);
            dialog.fragmentManager = fragmentManager;
            return dialog;
        }
    }
}
