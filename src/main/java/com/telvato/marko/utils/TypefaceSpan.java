/*
 * A span that sets a Typeface on the text paint both when measuring and when drawing, so spanned
 * text lays out with the font's own metrics. Typefaces are created once per font file name and
 * shared by all spans through a static map.
 */
package com.telvato.marko.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

import java.util.HashMap;

/**
 * Draws the spanned text in a font file of assets/fonts, such as "Lato-Regular.ttf".
 */
public class TypefaceSpan extends MetricAffectingSpan {

    private static final HashMap<String, Typeface> typefaces = new HashMap<String, Typeface>();

    private final Typeface typeface;

    public TypefaceSpan(Context context, String fontFile) {
        // The lock makes the check and the put one step across threads, so each font file is
        // loaded once and every span of that name gets the same Typeface.
        synchronized (typefaces) {
            if (!typefaces.containsKey(fontFile)) {
                typefaces.put(fontFile, Typeface.createFromAsset(context.getAssets(), "fonts/" + fontFile));
            }
            typeface = typefaces.get(fontFile);
        }
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        paint.setTypeface(typeface);
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        paint.setTypeface(typeface);
    }
}
