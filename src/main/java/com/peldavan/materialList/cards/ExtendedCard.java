/*
 * Adds nothing to SimpleCard, and subclasses still supply getLayout.
 */
package com.peldavan.materialList.cards;

import android.content.Context;

/**
 * A SimpleCard whose layout has buttons.
 */
public abstract class ExtendedCard extends SimpleCard {

    public ExtendedCard(final Context context) {
        super(context);
    }
}
