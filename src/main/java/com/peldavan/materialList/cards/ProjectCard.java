/*
 * Holds the data for one project row: a layout resource plus a target, a status icon, an icon, a
 * subtitle, an info-click listener and a position, each kept in a field with a plain setter and
 * getter. ProjectCardItemView reads these values in its build method to fill the row. It also
 * calls the listener when the row's info button is clicked.
 */
package com.peldavan.materialList.cards;

import android.content.Context;

import com.peldavan.materialList.cards.internal.ProjectCardItemView;
import com.peldavan.materialList.sampleCards.R;

public class ProjectCard extends SimpleCard {
  private String target;
  /**
   * Zero, the default when never set, or any negative value makes the item view clear its status
   * image instead of loading one.
   */
  private int statusIcon;
  private String icon;
  private String subtitle;
  /**
   * The item view calls this without a null check when the info button is clicked, so it has to be
   * set before such a click.
   */
  private ProjectCardItemView.OnInfoClickListener infoClickListener;
  /**
   * Passed back to the listener as the position argument of onInfoClick.
   */
  private int position;

  public ProjectCard(final Context context) {
    super(context);
  }

  @Override public int getLayout(){
    return R.layout.project_card;
  }

  public void setTarget( String target ) {
    this.target = target;
  }

  public String getTarget() {
    return this.target;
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

  public void setOnInfoClickListener( ProjectCardItemView.OnInfoClickListener onInfoClickListener ) {
    this.infoClickListener = onInfoClickListener;
  }

  public ProjectCardItemView.OnInfoClickListener getOnInfoClickListener() {
    return this.infoClickListener;
  }

  public void setPosition( int position ) {
    this.position = position;
  }

  public int getPosition() {
    return this.position;
  }
}
