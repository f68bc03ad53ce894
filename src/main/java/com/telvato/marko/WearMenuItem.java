/*
 * Plain holder pairing an int icon value with a title for one menu entry.
 */
package com.telvato.marko;

public class WearMenuItem {

    public int icon;
    public String title;

    public WearMenuItem() {
        super();
    }

    public WearMenuItem(int icon, String title) {
        this.icon = icon;
        this.title = title;
    }

}
