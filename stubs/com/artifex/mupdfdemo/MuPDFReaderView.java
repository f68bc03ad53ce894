package com.artifex.mupdfdemo;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.Adapter;
import android.widget.FrameLayout;

/**
 * Stand-in for the MuPDF library (no registry serves it): shows one page of its adapter at a
 * time; a horizontal fling moves to the next or previous page, and every move reaches
 * onMoveToChild.
 */
public class MuPDFReaderView extends FrameLayout {

    private Adapter adapter;
    private int current;
    private final GestureDetector gestures;

    public MuPDFReaderView(Context context) {
        super(context);
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                setDisplayedViewIndex(current + (velocityX < 0 ? 1 : -1));
                return true;
            }
        });
    }

    public void setAdapter(Adapter adapter) {
        this.adapter = adapter;
        current = 0;
        resetupChildren();
    }

    public int getDisplayedViewIndex() {
        return current;
    }

    public void setDisplayedViewIndex(int i) {
        if (adapter != null && i >= 0 && i < adapter.getCount() && i != current) {
            current = i;
            onMoveToChild(i);
            resetupChildren();
        }
    }

    /** Builds the displayed page's view again. */
    public void resetupChildren() {
        removeAllViews();
        if (adapter != null && adapter.getCount() > 0) {
            addView(adapter.getView(current, null, this));
        }
    }

    protected void onMoveToChild(int i) {
    }

    /**
     * Touch only ever changes page by fling. The library's reader view also pinch-zooms and drags
     * its pages, which this stub cannot do.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestures.onTouchEvent(event);
    }
}
