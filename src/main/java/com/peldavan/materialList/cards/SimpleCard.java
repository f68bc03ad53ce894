/*
 * Holds a card's texts, colors and image sources, which the item view named by getLayout reads
 * when the list adapter builds it. Subclasses only choose the layout. Every other field either has
 * a default here or stays null until set.
 */
package com.peldavan.materialList.cards;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

/**
 * The data of a card in a MaterialStaggeredGridView; getLayout names the layout whose root item
 * view shows it.
 */
public abstract class SimpleCard {

    private String title;
    /**
     * Starts empty rather than null, so getDescription returns null only after
     * setDescription(null).
     */
    private String description = "";
    private Typeface typeFace;
    /**
     * The title defaults to black and the description to dark gray, and only the description color
     * has a setter.
     */
    private int titleColor = Color.BLACK;
    private int descriptionColor = Color.DKGRAY;
    private Drawable drawable;
    private String imageUrl;
    private String imageUri;
    /**
     * 1f is full opacity. The default background is transparent, so an image with no background
     * color shows whatever lies behind it.
     */
    private float imageAlpha = 1f;
    private int imageBgColor = Color.TRANSPARENT;

    /**
     * The context is accepted but neither stored nor used.
     */
    public SimpleCard(final Context context) {
    }

    /**
     * The layout resource that MaterialStaggeredGridView's adapter inflates for this card. Its
     * root must be a CardItemView, or the adapter's cast fails.
     */
    public abstract int getLayout();

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Typeface getTypeFace() {
        return typeFace;
    }

    public void setTypeFace(Typeface typeFace) {
        this.typeFace = typeFace;
    }

    public int getTitleColor() {
        return titleColor;
    }

    public int getDescriptionColor() {
        return descriptionColor;
    }

    public void setDescriptionColor(int descriptionColor) {
        this.descriptionColor = descriptionColor;
    }

    public Drawable getDrawable() {
        return drawable;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getImageUri() {
        return imageUri;
    }

    public void setImageAlpha(float imageAlpha) {
        this.imageAlpha = imageAlpha;
    }

    public void setImageBgColor(int imageBgColor) {
        this.imageBgColor = imageBgColor;
    }
}
