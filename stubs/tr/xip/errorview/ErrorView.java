package tr.xip.errorview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stand-in for the errorview library (the served one lacks the "what is" and "how to" buttons):
 * a message with a retry button and two help buttons, each calling its listener.
 */
public class ErrorView extends LinearLayout {

    public interface RetryListener {
        void onRetry();
    }

    public interface WhatisListener {
        void onWhatis();
    }

    public interface HowtoListener {
        void onHowto();
    }

    private final Button retryButton;
    private final Button whatisButton;
    private final Button howtoButton;

    public ErrorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        TextView message = new TextView(context);
        // The message is fixed text here and cannot be set.
        message.setText("Nothing to show here yet.");
        addView(message);
        retryButton = addButton("Retry");
        whatisButton = addButton("What is it?");
        howtoButton = addButton("How to");
    }

    private Button addButton(String text) {
        Button button = new Button(getContext());
        button.setText(text);
        addView(button);
        return button;
    }

    public void setOnRetryListener(final RetryListener listener) {
        retryButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onRetry();
            }
        });
    }

    public void setOnWhatisListener(final WhatisListener listener) {
        whatisButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onWhatis();
            }
        });
    }

    public void setOnHowtoListener(final HowtoListener listener) {
        howtoButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onHowto();
            }
        });
    }

    public void setWhatisButtonText(String text) {
        whatisButton.setText(text);
    }

    public void setHowtoButtonText(String text) {
        howtoButton.setText(text);
    }

    public void setWhatisButtonTextColor(int color) {
        whatisButton.setTextColor(color);
    }

    public void setHowtoButtonTextColor(int color) {
        howtoButton.setTextColor(color);
    }
}
