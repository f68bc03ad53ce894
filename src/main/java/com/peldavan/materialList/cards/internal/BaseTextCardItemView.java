/*
 * Fills the shared text and image parts of a card view from a SimpleCard after the base class has
 * done its own binding. The title always gets text, typeface and colour. The description is shown
 * only when it is not empty. If the layout has an image view, it takes the first available of
 * these: a drawable, then a URL, then a local file path. It is cleared when none is given.
 */
package com.peldavan.materialList.cards.internal;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.peldavan.materialList.cards.SimpleCard;
import com.peldavan.materialList.sampleCards.R;

import java.io.File;

public abstract class BaseTextCardItemView<T extends SimpleCard> extends BaseCardItemView<T> {

	public BaseTextCardItemView(final Context context) {
		super(context);
	}

	public BaseTextCardItemView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public BaseTextCardItemView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void build(final T card) {
		// Runs first so the base class's binding is done before the text and image views are
		// filled.
		super.build(card);
		// Store title and description
		final TextView title = (TextView) findViewById(R.id.titleTextView);
		title.setText(card.getTitle());
		title.setTypeface(card.getTypeFace());
    title.setTextColor( card.getTitleColor() );

		final TextView description = (TextView) findViewById(R.id.descriptionTextView);

		// getDescription must not return null, since isEmpty is called on it directly. An empty
		// string sets GONE so the view takes no space.
		if (!card.getDescription().isEmpty()) {
			description.setVisibility(VISIBLE);
      description.setTypeface(card.getTypeFace());
      description.setText( card.getDescription() );
      description.setTextColor( card.getDescriptionColor() );
		} else {
			description.setVisibility(GONE);
		}

		// Layouts without an imageView id skip image binding entirely.
		final ImageView imageView = (ImageView) findViewById(R.id.imageView);
		if (imageView != null) {
			if (card.getDrawable() != null) {
				imageView.setImageDrawable(card.getDrawable());
				// If the card has a url
			} else if (card.getImageUrl() != null && !card.getImageUrl().isEmpty()) {
				// ...download it
				Glide.with(getContext()).load(card.getImageUrl()).into(imageView);
			} else if (card.getImageUri() != null && !card.getImageUri().isEmpty()) {
				// Otherwise, use the supplied uri
				Glide.with(getContext()).load(new File(card.getImageUri())).into(imageView);
			} else {
				// Clearing means a view built again for a card without an image does not keep the
				// previous picture.
				imageView.setImageDrawable(null);
			}
		}
	}
}
