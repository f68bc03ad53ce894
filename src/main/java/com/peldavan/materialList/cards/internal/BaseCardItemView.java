/*
 * Narrows CardItemView's type parameter to SimpleCard and its subclasses, and keeps all three view
 * constructors so that layouts and code can both create it. build is empty here, so any text or
 * image a card shows comes from an overriding subclass.
 */
package com.peldavan.materialList.cards.internal;

import android.content.Context;
import android.util.AttributeSet;

import com.peldavan.materialList.cards.SimpleCard;
import com.peldavan.materialList.model.CardItemView;

/**
 * Item view of the SimpleCard layouts; its subclasses fill in the card's texts and image.
 */
public abstract class BaseCardItemView<T extends SimpleCard> extends CardItemView<T> {

    public BaseCardItemView(final Context context) {
        super(context);
    }

    public BaseCardItemView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseCardItemView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void build(final T card) {
    }
}
