/*
 * Lets a card list take an entry animation, and SWING_BOTTOM_IN is the only kind.
 */
package com.peldavan.materialList.view;

/**
 * A list of cards.
 */
public interface IMaterialView {

    enum CardAnimation {
        SWING_BOTTOM_IN
    }

    void setCardAnimation(CardAnimation animation);
}
