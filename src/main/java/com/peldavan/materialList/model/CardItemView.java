/*
 * The root FrameLayout of a card's layout: the list adapter inflates it and calls build with the
 * card at that position. Every constructor sets FOCUS_BLOCK_DESCENDANTS, so whichever path
 * inflation or code takes, the children never take focus.
 */
package com.peldavan.materialList.model;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The root view of a card's layout; build shows the card's data. Its buttons take their own
 * clicks but no focus, so a tap elsewhere on the card is the list's item click.
 */
public abstract class CardItemView<T> extends FrameLayout {

    public CardItemView(final Context context) {
        super(context);
        setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
    }

    public CardItemView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
    }

    public CardItemView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
    }

    /**
     * Called once per getView with the card to show, and implementations set their child views
     * from it.
     */
    public abstract void build(T card);
}
