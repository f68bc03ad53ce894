/*
 * Keeps an opened flag that openLayer and closeLayer set at once, while visibility follows it.
 * Opening shows the layer, optionally sliding it up from one full height below. Closing slides it
 * down and hides it when the slide ends, or hides it at once. A tap toggles between the two, as
 * the two enable flags allow.
 */
package com.telvato.marko.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

/**
 * A panel at the bottom of its parent that slides up when opened and away when closed; a tap on
 * it closes it, or opens it, where enabled.
 */
public class SlidingLayer extends FrameLayout {

    private boolean opened;
    private boolean closeOnTapEnabled = true;
    private boolean openOnTapEnabled = true;

    public SlidingLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Starts hidden, so the layer appears only through openLayer.
        setVisibility(GONE);
    }

    /** Whatever the size it is given, the layer sticks to the bottom of its parent. */
    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        if (params instanceof RelativeLayout.LayoutParams) {
            ((RelativeLayout.LayoutParams) params).addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        }
        super.setLayoutParams(params);
    }

    public void setCloseOnTapEnabled(boolean enabled) {
        closeOnTapEnabled = enabled;
    }

    public void setOpenOnTapEnabled(boolean enabled) {
        openOnTapEnabled = enabled;
    }

    public boolean isOpened() {
        return opened;
    }

    public void openLayer(boolean smoothAnim) {
        opened = true;
        setVisibility(VISIBLE);
        if (smoothAnim) {
            // The slide starts one full height below its place. Before the first layout
            // getHeight() is 0, and then the layer simply appears.
            setTranslationY(getHeight());
            animate().translationY(0);
        }
    }

    public void closeLayer(boolean smoothAnim) {
        opened = false;
        if (smoothAnim) {
            animate().translationY(getHeight()).withEndAction(new Runnable() {
                @Override
                public void run() {
                    // An openLayer call during the slide down sets opened back to true, so this
                    // late end action must not hide the layer that is open again.
                    if (!opened) {
                        setVisibility(GONE);
                    }
                }
            });
        } else {
            setVisibility(GONE);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Acts only on the lift of the finger, so one tap toggles once. Returning true for every
        // event consumes the down event, which is what lets the lift arrive here, and it also
        // keeps touches from reaching the views behind the layer.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (opened && closeOnTapEnabled) {
                closeLayer(true);
            } else if (!opened && openOnTapEnabled) {
                openLayer(true);
            }
        }
        return true;
    }
}
