/*
 * Shows the cached targets of the selected app as image cards, with no network refresh.
 * onCreateView reads the stored server response and app index from shared preferences, sets the
 * host activity's titles, and fills the grid, showing a text view when there are no targets.
 * Clicking a card opens OverlayActivity with the card's position, and the home button goes back.
 */
package com.telvato.marko;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.peldavan.materialList.cards.BigImageCard;
import com.peldavan.materialList.view.IMaterialView;
import com.peldavan.materialList.view.MaterialStaggeredGridView;
import com.telvato.marko.classes.Apps;
import com.telvato.marko.classes.ServerResponse;
import com.telvato.marko.classes.Targets;
import com.telvato.marko.utils.GenericSharedPreferences;
import com.telvato.marko.utils.JSONSharedPreferences;

import java.util.ArrayList;

import org.json.JSONException;

public class TargetsFragment extends Fragment {

    private Apps app;
    private String localFolder;
    /**
     * Starts empty so the empty check in onCreateView works when the cached response cannot be
     * parsed.
     */
    private ArrayList<Targets> targets = new ArrayList<Targets>();

    private TextView textAvailability;
    private Typeface tf, tfBold;

    private MaterialStaggeredGridView mListView;

    /**
     * Set in onAttach, which runs before onCreateView reads it.
     */
    private Activity activity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_targets, container, false);

        try {
            // The casts to TargetsActivity in this block require that host; any other activity
            // throws ClassCastException. A JSONException skips the rest of the block, including
            // the titles.
            ServerResponse response = new ServerResponse(JSONSharedPreferences.loadJSONObject(activity, "wearc3_shared_preferences", "response"));
            app = response.getApps().get(GenericSharedPreferences.loadInt(activity, "wearc3_shared_preferences", "app"));
            localFolder = activity.getFilesDir() + "/app_" + app.getId() + "/";
            targets = app.getTargets();
            ((TargetsActivity) activity).setThemedTitle(app.getTitle());
            ((TargetsActivity) activity).setThemedSubtitle(activity.getTitle());
        } catch (JSONException e) {
            e.printStackTrace();
            // On a read failure the folder path falls back to an empty string.
            localFolder = "";
        }
        // Home-as-up is enabled so that onOptionsItemSelected receives android.R.id.home.
        setHasOptionsMenu(true);
        ((TargetsActivity) activity).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        tf = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Lato-Regular.ttf");
        tfBold = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Lato-Bold.ttf");

        textAvailability = (TextView) rootView.findViewById(R.id.textViewProjects);
        // The text view is the only empty-state signal here; the grid stays in place.
        if (targets.size() == 0)
            textAvailability.setVisibility(View.VISIBLE);
        else
            textAvailability.setVisibility(View.GONE);

        mListView = (MaterialStaggeredGridView) rootView.findViewById(R.id.material_listview);
        mListView.setCardAnimation(IMaterialView.CardAnimation.SWING_BOTTOM_IN);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Intent showTargetIntent = new Intent(activity, OverlayActivity.class);
                // Position i matches the index into targets because refreshTargets adds cards in
                // list order.
                showTargetIntent.putExtra("targetIndex", i);
                startActivity(showTargetIntent);
            }
        });

        refreshTargets();
        return rootView;
    }

    private void clearList() {
        // Cards are removed one at a time by index through the grid's remove method.
        for (int i = 0; i < mListView.getAdapter().getCount(); i++)
            mListView.remove(mListView.getCard(i));
    }

    private void refreshTargets() {
        this.clearList();
        for (int i = 0; i < targets.size(); i++) {
            Targets t = targets.get(i);
            BigImageCard card = new BigImageCard(activity);
            // Each card loads its own Regular typeface from the assets.
            card.setTypeFace(Typeface.createFromAsset(activity.getAssets(), "fonts/Lato-Regular.ttf"));
            card.setDescription(t.getTitle());
            card.setImageAlpha(1f);
            card.setDescriptionColor(getResources().getColor(R.color.black50PercentColor));
            card.setImageBgColor(getResources().getColor(R.color.white));
            // Image paths are passed to the card as stored in the target, unlike the local-file
            // lookup in TargetsActivityFragment.
            card.setImageUrl(t.getImage());
            mListView.add(card);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue = true;
        switch (item.getItemId()) {
            case android.R.id.home: {
                // Home acts as back and reports the item as handled; every other item goes to the
                // superclass.
                activity.onBackPressed();
                break;
            }
            default:
                retValue = super.onOptionsItemSelected(item);
                break;
        }
        return retValue;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onStart() {
        super.onStart();
    }
}
