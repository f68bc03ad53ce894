/*
 * newInstance stores the page position in the arguments. onCreateView builds the page in code: a
 * centered vertical column with the picture above the help text at that index. The position must
 * lie within help_elements, or the array lookup throws.
 */
package com.telvato.marko;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * One page of the intro: the help_elements entry at its position, under a picture.
 */
public class HelpPageFragment extends Fragment {

    public static HelpPageFragment newInstance(int position) {
        HelpPageFragment fragment = new HelpPageFragment();
        Bundle args = new Bundle();
        args.putInt("position", position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout page = new LinearLayout(getActivity());
        page.setOrientation(LinearLayout.VERTICAL);
        page.setGravity(Gravity.CENTER);
        page.setBackgroundResource(R.color.apptheme_color);
        ImageView picture = new ImageView(getActivity());
        picture.setImageResource(R.drawable.marko_colours);
        page.addView(picture);
        TextView text = new TextView(getActivity());
        // The array is fetched on every view creation, so for example position 2 shows
        // help_elements[2] in the current locale.
        text.setText(getResources().getStringArray(R.array.help_elements)[getArguments().getInt("position")]);
        text.setTextColor(getResources().getColor(R.color.white));
        // The size 20 is in scaled pixels, while the padding of 32 is in raw pixels and does not
        // scale with screen density.
        text.setTextSize(20);
        text.setGravity(Gravity.CENTER);
        text.setPadding(32, 32, 32, 32);
        page.addView(text);
        return page;
    }
}
