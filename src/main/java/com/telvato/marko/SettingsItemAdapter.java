/*
 * Binds ItemSetting entries to rows of the settings list, reusing the recycled row view when one
 * is passed in. Each row shows an optional section header, a title, a material icon and, when the
 * entry asks for it, a checkbox reflecting its checked field.
 */
package com.telvato.marko;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;

import com.ctrlplusz.anytextview.AnyTextView;

import java.util.List;

import net.steamcrafted.materialiconlib.MaterialIconView;

public class SettingsItemAdapter extends ArrayAdapter<ItemSetting> {

    public SettingsItemAdapter(Context context, int resource, List<ItemSetting> objects) {
        super(context, resource, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null)
            v = LayoutInflater.from(getContext()).inflate(R.layout.item_setting_layout, parent, false);


        AnyTextView headerTextView = (AnyTextView)v.findViewById(R.id.textViewHeaderTitle);
        // Every part of the row is set or hidden on each call, because a recycled row may still
        // show the header or checkbox of another entry.
        if(getItem(position).headerTitle != null) {
            headerTextView.setVisibility(View.VISIBLE);
            headerTextView.setText(getItem(position).headerTitle);
        } else
            headerTextView.setVisibility(View.GONE);

        AnyTextView textView = (AnyTextView)v.findViewById(R.id.textViewTitle);
        textView.setText(getItem(position).title);

        MaterialIconView iconView = (MaterialIconView)v.findViewById(R.id.icon);
        iconView.setIcon(getItem(position).icon);

        CheckBox checkBox = (CheckBox)v.findViewById(R.id.checkPreference);
        // The checkbox can be neither clicked nor focused, so taps go to the list row and the box
        // only mirrors the entry's checked field.
        checkBox.setClickable(false);
        checkBox.setFocusable(false);
        if(getItem(position).checkVisible) {
            checkBox.setVisibility(View.VISIBLE);
            checkBox.setChecked(getItem(position).checked);
        } else
            checkBox.setVisibility(View.GONE);

        return v;
    }
}
