package com.artifex.mupdfdemo;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Stand-in for the MuPDF library (no registry serves it): looks for a text page by page, off
 * the UI thread, and reports the first page holding it to onTextFound on the UI thread.
 */
public abstract class SearchTask {

    private final MuPDFCore core;
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * The context is ignored here, while MuPDF's own SearchTask shows a progress dialog with it. A
     * search that finds no page ends with no callback.
     */
    public SearchTask(Context context, MuPDFCore core) {
        this.core = core;
    }

    protected abstract void onTextFound(SearchTaskResult result);

    /**
     * direction is +1 or -1. The search starts on displayPage, or past searchPage (the page of the
     * last hit) when that is not -1.
     */
    public void go(final String text, final int direction, final int displayPage, final int searchPage) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                int page = searchPage == -1 ? displayPage : searchPage + direction;
                try {
                    for (; page >= 0 && page < core.countPages(); page += direction) {
                        if (core.pageContains(page, text)) {
                            final SearchTaskResult result = new SearchTaskResult(text, page);
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    onTextFound(result);
                                }
                            });
                            return;
                        }
                    }
                } catch (Exception e) {
                    Log.e("pdf", "search failed: " + e);
                }
            }
        }).start();
    }
}
