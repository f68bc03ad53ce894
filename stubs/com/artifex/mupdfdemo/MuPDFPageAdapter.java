package com.artifex.mupdfdemo;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

/**
 * Stand-in for the MuPDF library (no registry serves it): one view per page of the document,
 * the page drawn as an image.
 */
public class MuPDFPageAdapter extends BaseAdapter {

    private final Context context;
    private final MuPDFCore core;

    public MuPDFPageAdapter(Context context, MuPDFCore core) {
        this.context = context;
        this.core = core;
    }

    @Override
    public int getCount() {
        return core.countPages();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Builds a new ImageView on every call and ignores convertView, unlike the library's
        // adapter, which reuses the recycled page view.
        ImageView page = new ImageView(context);
        page.setAdjustViewBounds(true);
        try {
            page.setImageBitmap(core.drawPage(position));
        } catch (Exception e) {
            Log.e("pdf", "page " + position + " not drawn: " + e);
        }
        return page;
    }
}
