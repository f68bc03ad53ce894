/*
 * Defines a card that keeps all of ExtendedCard's behaviour and only supplies its own basic
 * image-buttons layout resource through getLayout.
 */
package com.peldavan.materialList.cards;

import android.content.Context;

import com.peldavan.materialList.sampleCards.R;

/**
 * Implementation of a {@link ExtendedCard}.
 *
 * @see ExtendedCard
 */
public class BasicImageButtonsCard extends ExtendedCard {

  public BasicImageButtonsCard(final Context context) {
    super(context);
  }

  @Override
  public int getLayout() {
    return R.layout.material_basic_image_buttons_card_layout;
  }

}
