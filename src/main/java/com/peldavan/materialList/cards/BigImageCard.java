/*
 * Defines a card that reuses SimpleCard and only supplies the big-image layout resource through
 * getLayout.
 */
package com.peldavan.materialList.cards;

import android.content.Context;

import com.peldavan.materialList.sampleCards.R;

public class BigImageCard extends SimpleCard {
	public BigImageCard(final Context context) {
		super(context);
	}

	@Override public int getLayout(){
		return R.layout.material_big_image_card_layout;
	}
}
