package com.ctrlplusz.anytextview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.telvato.marko.R;

/**
 * Stand-in for the anytextview library (no registry serves it): a TextView whose layout names a
 * font file of assets/fonts in its "typeface" attribute.
 */
public class AnyTextView extends TextView {

    public AnyTextView(Context context) {
        super(context);
    }

    public AnyTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(this, attrs);
    }

    public AnyTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setTypeface(this, attrs);
    }

    static void setTypeface(TextView view, AttributeSet attrs) {
        TypedArray a = view.getContext().obtainStyledAttributes(attrs, R.styleable.AnyTextView);
        String font = a.getString(R.styleable.AnyTextView_typeface);
        a.recycle();
        if (font != null) {
            view.setTypeface(Typeface.createFromAsset(view.getContext().getAssets(), "fonts/" + font));
        }
    }
}
