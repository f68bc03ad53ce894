/*
 * onCreateView rebuilds four rows whose order must match the ROW_ constants, because selectItem
 * switches on the clicked position. The host must call setUp once the views exist to link the
 * drawer layout and the toolbar toggle; until then isDrawerOpen is false, the toggle ignores menu
 * items and no click closes the drawer. The host activity must implement
 * NavigationDrawerCallbacks, and every click is reported to it after it is handled here.
 */
package com.telvato.marko;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.telvato.marko.utils.GenericSharedPreferences;

import java.util.ArrayList;

/**
 * The drawer of the project list: Profile, the "remember project" setting, About and Logout.
 */
public class NavigationDrawerFragment extends Fragment {

    public interface NavigationDrawerCallbacks {
        void onNavigationDrawerItemSelected(int position);
    }

    /**
     * Positions both in rows and in the ListView, so changing the add order in onCreateView means
     * changing these too.
     */
    private static final int ROW_PROFILE = 0;
    private static final int ROW_REMEMBER_PROJECT = 1;
    private static final int ROW_ABOUT = 2;
    private static final int ROW_LOGOUT = 3;

    private DrawerLayout drawerLayout;
    private View fragmentContainerView;
    private ActionBarDrawerToggle drawerToggle;
    private final ArrayList<ItemSetting> rows = new ArrayList<ItemSetting>();
    private SettingsItemAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        // Cleared first because onCreateView runs again whenever the view is recreated, and rows
        // would otherwise grow by four each time.
        rows.clear();
        rows.add(new ItemSetting("Account", "Profile", R.drawable.ic_profile, false, false));
        // The check box starts from the saved remember_project preference, so it shows the value
        // kept from earlier launches.
        rows.add(new ItemSetting("Settings", "Reopen the last project", R.drawable.ic_remember, true,
                GenericSharedPreferences.loadBoolean(getActivity(), "wearc3_shared_preferences", "remember_project")));
        rows.add(new ItemSetting("Info", "About", R.drawable.ic_about, false, false));
        rows.add(new ItemSetting(null, "Logout", R.drawable.ic_logout, false, false));
        adapter = new SettingsItemAdapter(getActivity(), R.layout.item_setting_layout, rows);

        ListView list = new ListView(getActivity());
        list.setBackgroundResource(R.color.white);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectItem(position);
            }
        });
        return list;
    }

    /** Connects the drawer to its layout and the toolbar's home button. */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        this.drawerLayout = drawerLayout;
        // The drawer's own container view, the one that isDrawerOpen and closeDrawer act on.
        fragmentContainerView = getActivity().findViewById(fragmentId);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        drawerToggle = new ActionBarDrawerToggle(getActivity(), drawerLayout, R.string.navigation_drawer_open,
                R.string.navigation_drawer_close);
        drawerLayout.addDrawerListener(drawerToggle);
        // Aligns the toggle's icon with whether the drawer is open right now.
        drawerToggle.syncState();
    }

    public boolean isDrawerOpen() {
        return drawerLayout != null && drawerLayout.isDrawerOpen(fragmentContainerView);
    }

    private void selectItem(int position) {
        Activity activity = getActivity();
        switch (position) {
            case ROW_PROFILE:
                startActivity(new Intent(activity, ProfileActivity.class));
                break;
            case ROW_REMEMBER_PROJECT:
                // The row is flipped in place, saved to the same preference it was loaded from and
                // redrawn. The drawer is not closed for this row.
                ItemSetting row = rows.get(ROW_REMEMBER_PROJECT);
                row.checked = !row.checked;
                GenericSharedPreferences.save(activity, "wearc3_shared_preferences", "remember_project", row.checked);
                adapter.notifyDataSetChanged();
                break;
            case ROW_ABOUT:
                startActivity(new Intent(activity, SaWebViewActivity.class)
                        .putExtra("url", R.raw.about).putExtra("url_title", rows.get(ROW_ABOUT).title));
                break;
            case ROW_LOGOUT:
                ((ApplicationsActivity) activity).logout();
                break;
        }
        // Every other row closes the drawer, and this step is skipped when setUp has not run.
        if (position != ROW_REMEMBER_PROJECT && drawerLayout != null) {
            drawerLayout.closeDrawer(fragmentContainerView);
        }
        ((NavigationDrawerCallbacks) activity).onNavigationDrawerItemSelected(position);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle takes the home button first to open or close the drawer, and other items fall
        // through to the default handling.
        return (drawerToggle != null && drawerToggle.onOptionsItemSelected(item)) || super.onOptionsItemSelected(item);
    }
}
