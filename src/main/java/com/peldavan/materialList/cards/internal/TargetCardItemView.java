/*
 * Binds a TargetCard to a row view. Build passes the title, status icon, image and subtitle to
 * setters that each find their widget by id and fill it. Text is set directly, and both images are
 * loaded with Glide. Each setter can also be called on its own to update one widget.
 */
package com.peldavan.materialList.cards.internal;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.ctrlplusz.anytextview.AnyTextView;
import com.peldavan.materialList.cards.TargetCard;
import com.peldavan.materialList.model.CardItemView;
import com.peldavan.materialList.sampleCards.R;

public class TargetCardItemView extends CardItemView<TargetCard> {

  private AnyTextView mTitle;
  private AnyTextView mSubtitle;
  private ImageView mStatusIcon;
  private ImageView mImage;

  public TargetCardItemView(final Context context) {
    super(context);
  }

  public TargetCardItemView(final Context context, final AttributeSet attrs) {
    super(context, attrs);
  }

  public TargetCardItemView(final Context context, final AttributeSet attrs, final int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override
  public void build(final TargetCard card) {

    // Store title and description
    setTitle( card.getTitle() );
    setStatusIcon( card.getStatusIcon() );
    setImage( card.getImage() );
    setSubtitle( card.getSubtitle() );

  }

  public void setTitle(String title) {
    mTitle = (AnyTextView) findViewById(R.id.projectTitle);
    mTitle.setText(title);
  }

  public void setSubtitle(String subtitle) { mSubtitle = (AnyTextView) findViewById(R.id.projectSubtitle);
    mSubtitle.setText(subtitle);
  }

  public void setStatusIcon(int statusIcon) {
    mStatusIcon = (ImageView) findViewById(R.id.targetStatus);
    // A positive value is loaded as a resource id. Zero or below clears the image so that an
    // earlier status does not stay visible.
    if (statusIcon > 0) {
      Glide.with(getContext()).load(statusIcon).into(mStatusIcon);
    } else {
      mStatusIcon.setImageDrawable(null);
    }
  }

  public void setImage(String image) {
    mImage = (ImageView) findViewById(R.id.image);
    // The image string goes to Glide without an empty check. The placeholder shows while loading,
    // and because Glide caches everything on disk, a repeat load can be served from disk.
    Glide.with(getContext()).load(image).diskCacheStrategy(DiskCacheStrategy.ALL).centerCrop().placeholder(R.drawable.placeholder).animate(R.anim.abc_fade_in).into(mImage);
  }
}
