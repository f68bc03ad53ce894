/*
 * Binds a ProjectCard to a row view. Build copies each card field into its widget through the
 * setters, and each setter looks the widget up by id and stores it in a field. Text is set
 * directly, while the icon, the status image and the last-target image are loaded with Glide. The
 * info button forwards clicks to the card's listener with this view and the stored position, so
 * build has to run before a click is handled.
 */
package com.peldavan.materialList.cards.internal;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.ctrlplusz.anytextview.AnyTextView;
import com.peldavan.materialList.cards.ProjectCard;
import com.peldavan.materialList.model.CardItemView;
import com.peldavan.materialList.sampleCards.R;

import de.hdodenhof.circleimageview.CircleImageView;

public class ProjectCardItemView extends CardItemView<ProjectCard> {

  private AnyTextView mTitle;
  private AnyTextView mSubtitle;
  private CircleImageView mIcon;
  private AnyTextView mDescription;
  private ImageView mStatusIcon;

  private ImageView mTarget;

  /**
   * Copied from the card in build and read back only when the info button is clicked.
   */
  private int position;

  public ProjectCardItemView(final Context context) {
    super(context);
  }

  public ProjectCardItemView(final Context context, final AttributeSet attrs) {
    super(context, attrs);
  }

  public ProjectCardItemView(final Context context, final AttributeSet attrs, final int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override
  public void build(final ProjectCard card) {

    // Store title and description
    setTitle(card.getTitle());
    setDescription(card.getDescription());
    setIcon(card.getIcon());
    setStatusIcon(card.getStatusIcon());
    setTarget(card.getTarget());
    setSubtitle(card.getSubtitle());
    setPosition(card.getPosition());

    ImageButton infoButton = (ImageButton) findViewById(R.id.infoButton);

    // Each build replaces the earlier click listener, so a click always uses the card from the
    // latest build.
    infoButton.setOnClickListener(
        new OnClickListener() {
          @Override
          public void onClick(View v) {
            // getPosition is read at click time, so a later setPosition call changes the reported
            // value. The card's listener is called without a null check.
            card.getOnInfoClickListener().onInfoClick(ProjectCardItemView.this, getPosition());
          }
        });
  }

  public void setTitle(String title) {
    mTitle = (AnyTextView) findViewById(R.id.projectTitle);
    mTitle.setText(title);
  }

  public void setSubtitle(String subtitle) { mSubtitle = (AnyTextView) findViewById(R.id.projectSubtitle);
    mSubtitle.setText(subtitle);
  }

  public void setDescription(String description) {
    mDescription = (AnyTextView) findViewById(R.id.projectDescription);
    mDescription.setText(description);
  }

  public void setIcon(String icon) {
    mIcon = (CircleImageView) findViewById(R.id.projectIcon);
    // icon must not be null. An empty string leaves whatever image the view already shows, whereas
    // setStatusIcon clears its image in the matching case.
    if (!icon.isEmpty()) {
      Glide.with(getContext()).load(icon).diskCacheStrategy(DiskCacheStrategy.ALL).centerCrop().placeholder(R.drawable.project_placeholder).animate(R.anim.abc_fade_in).into(mIcon);
    }
  }

  public void setStatusIcon(int statusIcon) {
    mStatusIcon = (ImageView) findViewById(R.id.projectStatus);
    // A positive value is loaded by Glide as a resource id. Zero, the unset default, or any
    // negative value clears the image.
    if (statusIcon > 0) {
      Glide.with(getContext()).load(statusIcon).into(mStatusIcon);
    } else {
      mStatusIcon.setImageDrawable(null);
    }
  }

  public void setTarget(String target) {
    mTarget = (ImageView) findViewById(R.id.projectLastTarget);
    // Loaded without an empty check. Glide caches everything on disk, and the placeholder shows
    // until the image arrives.
    Glide.with(getContext()).load(target).diskCacheStrategy(DiskCacheStrategy.ALL).centerCrop().placeholder(R.drawable.placeholder).animate(R.anim.abc_fade_in).into(mTarget);
  }

  public void setPosition(int position) { this.position = position; }
  public int getPosition() { return position; }

  /**
   * Callback for the info button, receiving the clicked view and the position stored on it.
   */
  public interface OnInfoClickListener {
    void onInfoClick(ProjectCardItemView view, int position);
  }
}
