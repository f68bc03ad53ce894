/*
 * Defines a card that reuses ExtendedCard and only supplies the image-with-buttons layout resource
 * through getLayout.
 */
package com.peldavan.materialList.cards;

import android.content.Context;

import com.peldavan.materialList.sampleCards.R;

public class BigImageButtonsCard extends ExtendedCard {
	public BigImageButtonsCard(final Context context) {
		super(context);
	}

	@Override
	public int getLayout() {
		return R.layout.material_image_with_buttons_card;
	}
}
