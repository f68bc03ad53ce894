/*
 * The row model for the drawer's SettingsItemAdapter. Its fields are public, so the drawer flips
 * checked in place and then redraws.
 */
package com.telvato.marko;

/**
 * A row of the drawer: an optional section header, a title with its icon, and an optional check
 * box.
 */
public class ItemSetting {

    /**
     * null for a row with no section header above it, as with Logout.
     */
    public String headerTitle;
    public String title;
    public int icon;
    public boolean checkVisible;
    public boolean checked;

    public ItemSetting(String headerTitle, String title, int icon, boolean checkVisible, boolean checked) {
        this.headerTitle = headerTitle;
        this.title = title;
        this.icon = icon;
        this.checkVisible = checkVisible;
        this.checked = checked;
    }
}
