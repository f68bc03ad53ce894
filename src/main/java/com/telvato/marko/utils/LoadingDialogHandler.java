/*
 * Shows or hides a loading view in response to messages posted to a Handler. It holds the activity
 * only weakly, so queued messages do not keep it alive, and once the activity is collected they
 * are ignored.
 */
package com.telvato.marko.utils;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import java.lang.ref.WeakReference;

public final class LoadingDialogHandler extends Handler {


    public static final int SHOW_LOADING_DIALOG = 1;
    public static final int HIDE_LOADING_DIALOG = 0;

    private final WeakReference<Activity> mActivity;

    /**
     * Must be set before any message arrives, since handleMessage dereferences it without a null
     * check. Other what values are ignored.
     */
    public View mLoadingDialogContainer;

    public LoadingDialogHandler(Activity activity) {
        mActivity = new WeakReference<Activity>(activity);
    }


    @Override
    public void handleMessage(Message msg) {
        Activity activity = mActivity.get();
        if (activity != null) {
            if (msg.what == SHOW_LOADING_DIALOG) {
                // Show the loading dialog
                mLoadingDialogContainer.setVisibility(View.VISIBLE);
            }
            else if (msg.what == HIDE_LOADING_DIALOG) {
                // Hide the loading dialog
                mLoadingDialogContainer.setVisibility(View.GONE);
            }
        }
    }
}
