/*
 * Holds the data for one target row: a layout resource plus an image address, a status icon, an
 * icon and a subtitle. Each value is kept in a field with a plain setter and getter, and
 * TargetCardItemView reads them when it builds the row.
 */
package com.peldavan.materialList.cards;

import android.content.Context;

import com.peldavan.materialList.sampleCards.R;

public class TargetCard extends SimpleCard {
  private String image;
  /**
   * Zero, the default when never set, or any negative value makes the item view clear its status
   * image.
   */
  private int statusIcon;
  private String icon;
  private String subtitle;

  public TargetCard(final Context context) {
    super(context);
  }

  @Override public int getLayout(){
    return R.layout.target_card;
  }

  public void setImage( String url ) {
    this.image = url;
  }

  public String getImage() {
    return this.image;
  }

  public void setStatusIcon( int statusIcon ) {
    this.statusIcon = statusIcon;
  }

  public int getStatusIcon() {
    return this.statusIcon;
  }

  public void setIcon( String icon ) {
    this.icon = icon;
  }

  public String getIcon() {
    return this.icon;
  }

  public void setSubtitle( String subtitle ) {
    this.subtitle = subtitle;
  }

  public String getSubtitle() {
    return subtitle;
  }
}
