/*
 * Defines a card that reuses SimpleCard and only supplies the small-image layout resource through
 * getLayout.
 */
package com.peldavan.materialList.cards;

import android.content.Context;

import com.peldavan.materialList.sampleCards.R;

public class SmallImageCard extends SimpleCard {
	public SmallImageCard(final Context context) {
		super(context);
	}

	@Override public int getLayout(){
		return R.layout.material_small_image_card;
	}
}
