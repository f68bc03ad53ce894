package com.ctrlplusz.anytextview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * Stand-in for the anytextview library (no registry serves it): an EditText with the font of
 * its "typeface" attribute, as AnyTextView.
 */
public class AnyEditTextView extends EditText {

    public AnyEditTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        AnyTextView.setTypeface(this, attrs);
    }
}
