/*
 * Main screen after login. It installs the toolbar with a styled empty title and logo, adds
 * ApplicationsFragment on first creation, and wires the navigation drawer. When the store app is
 * present, it also configures the rate-this-app prompt. Logout has two steps: logout shows a
 * confirmation dialog with LOGOUT_DIALOG, and the positive-button callback posts the device
 * description and stored user id to the logout URL while a loading overlay covers the drawer
 * layout. A success reply clears the stored session keys and opens LoginActivity; an error or
 * failure reply shows a message dialog. Back closes an open drawer first, and otherwise needs two
 * presses within two seconds to exit.
 */
package com.telvato.marko;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.avast.android.dialogs.fragment.SimpleDialogFragment;
import com.avast.android.dialogs.iface.ISimpleDialogListener;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.telvato.marko.classes.ServerResponse;
import com.telvato.marko.utils.Device;
import com.telvato.marko.utils.GenericSharedPreferences;
import com.telvato.marko.utils.JSONSharedPreferences;
import com.telvato.marko.utils.TypefaceSpan;

import hotchemi.android.rate.AppRate;
import hotchemi.android.rate.OnClickButtonListener;

import org.json.JSONException;

public class ApplicationsActivity extends AppCompatActivity implements
        NavigationDrawerFragment.NavigationDrawerCallbacks, ISimpleDialogListener {

    private Toolbar actionBar;

    /**
     * Armed by the first Back press and cleared by a runnable posted for 2000 ms later; a press
     * while it is armed exits.
     */
    private boolean doubleBackToExitPressedOnce;
    /**
     * Fragment managing the behaviors, interactions and presentation of the navigation drawer.
     */
    private NavigationDrawerFragment mNavigationDrawerFragment;

    /**
     * Request code returned to onPositiveButtonClicked; it is the only code that triggers any
     * action there.
     */
    private static final int LOGOUT_DIALOG = 1000;
    private Tracker mTracker;
    private DrawerLayout drawerLayout;
    private RelativeLayout mainView;
    /**
     * Inflated anew for each logout request and removed again inside the network callback.
     */
    private View loading;
    /**
     * Used for the error dialogs; its OK button falls through the switch and just closes the
     * dialog.
     */
    private static final int ERROR_DIALOG = 1100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        actionBar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(actionBar);
        // An empty title leaves only the logo shown in the toolbar.
        setThemedTitle("");

        actionBar.setLogo(R.drawable.marko_colours);

        C3ClientApplication application = (C3ClientApplication) getApplication();
        mTracker = application.getTracker(C3ClientApplication.TrackerName.APP_TRACKER);

        mainView = (RelativeLayout) findViewById(R.id.mainView);

        // The drawer fragment is not created here; it is looked up by its container id.
        if (mNavigationDrawerFragment == null) {
            mNavigationDrawerFragment = (NavigationDrawerFragment)
                    getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        }
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        // The drawer starts locked closed; the enableMenu call below sets it up and unlocks it
        // again.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        // The listener only logs each back stack change.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                Log.d("back", "backpressed");
            }
        });

        // Adding only on first creation avoids a duplicate list after recreation, since the
        // fragment manager restores the existing one.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new ApplicationsFragment())
                    .commit();
        }

        enableMenu(false);

        // The rating prompt is set up only when the store package is found. The values below give
        // the library's thresholds: 2 days since install, 10 launches, and a 2-day reminder
        // interval after Later.
        if(isGooglePlayInstalled(this)) {
            AppRate.with(this)
                    .setInstallDays(2)
                    .setLaunchTimes(10)
                    .setRemindInterval(2)
                    .setShowLaterButton(true)
                    .setOnClickButtonListener(new OnClickButtonListener() { // callback listener.
                        @Override
                        public void onClickButton(int which) {
                            // The id of the chosen dialog button is sent as the event value.
                            mTracker.send(new HitBuilders.EventBuilder()
                                    .setCategory("button")
                                    .setAction("click")
                                    .setLabel("rate dialog")
                                    .setValue(which)
                                    .build());
                        }
                    })
                    .setTitle(R.string.new_rate_dialog_title)
                    .setMessage(R.string.new_rate_dialog_message)
                    .setTextLater(R.string.new_rate_dialog_cancel) // set other dialog texts
                    .setTextNever(R.string.new_rate_dialog_no)
                    .setTextRateNow(R.string.new_rate_dialog_ok)
                    .monitor(); // monitor this Activity

            // Show a dialog if meets conditions
            AppRate.showRateDialogIfMeetsConditions(this);
        }
    }

    /**
     * Renders the whole title in Lato-Light.ttf through a span covering index 0 to its length. The
     * support action bar must already be set, as onCreate does before the first call.
     */
    public void setThemedTitle(CharSequence title) {
        SpannableString s = new SpannableString(title);
        s.setSpan(new TypefaceSpan(this, "Lato-Light.ttf"), 0, s.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(s);
    }

    /**
     * A missing package throws NameNotFoundException and counts as not installed. An installed
     * package whose label is exactly "Market" is also treated as absent.
     */
    public boolean isGooglePlayInstalled(Context context) {
        PackageManager pm = context.getPackageManager();
        boolean app_installed;
        try {
            PackageInfo info = pm.getPackageInfo("com.android.vending", PackageManager.GET_ACTIVITIES);
            String label = (String) info.applicationInfo.loadLabel(pm);
            app_installed = (label != null && !label.equals("Market"));
        }
        catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu is inflated, so the toolbar shows no option items.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Only asks for confirmation; the actual logout runs in onPositiveButtonClicked when the
     * request code is LOGOUT_DIALOG.
     */
    public void logout() {
        SimpleDialogFragment.createBuilder(this, getSupportFragmentManager())
                .setTitle(R.string.action_logout)
                .setMessage(R.string.alert_logout)
                .setPositiveButtonText(R.string.yes)
                .setNegativeButtonText(R.string.no)
                .setRequestCode(LOGOUT_DIALOG)
                .show();
    }

    @Override
    public void onPositiveButtonClicked(int requestCode) {
        switch (requestCode)
        {
            case LOGOUT_DIALOG:
                try {
                    // The user id comes from the stored login response. If that JSON cannot be
                    // parsed, the catch below prints the error and no overlay or request is made.
                    ServerResponse response = new ServerResponse(JSONSharedPreferences.loadJSONObject(this, "wearc3_shared_preferences", "response"));
                    final JsonObject json = new JsonObject();

                    json.add("device", Device.getDeviceJsonObject(this));
                    json.addProperty("user_id", response.getUser_id());

                    // mainView is passed only for layout params (attach false); the view is then
                    // added to drawerLayout so it overlays the whole screen.
                    loading = LayoutInflater.from(this).inflate(R.layout.layout_loading, mainView, false);
                    drawerLayout.addView(loading);
                    loading.setVisibility(View.VISIBLE);

                    // The POST runs asynchronously. onCompleted receives either an exception or
                    // the parsed JSON reply, and the overlay stays up until then.
                    Ion.with(this)
                            .load(getResources().getString(R.string.url_logout))
                            .setJsonObjectBody(json)
                            .asJsonObject()
                            .setCallback(new FutureCallback<JsonObject>() {
                                @Override
                                public void onCompleted(Exception e, JsonObject result) {
                                    // A transport or parse failure is reported as a missing
                                    // network connection.
                                    if (e != null) {
                                        e.printStackTrace();
                                        SimpleDialogFragment.createBuilder(ApplicationsActivity.this, getSupportFragmentManager())
                                                .setMessage(getString(R.string.UPDATE_ERROR_NO_NETWORK_CONNECTION_DESC))
                                                .setPositiveButtonText(getString(R.string.button_OK))
                                                .setRequestCode(ERROR_DIALOG)
                                                .show();
                                    } else {
                                        // Success requires a success field that is true; any other
                                        // reply shows the reply's message field in an error
                                        // dialog.
                                        if (result.has("success") && result.get("success").getAsBoolean()) {
                                            // Clears the stored session: login response, selected
                                            // app, credentials, and register_number when one is
                                            // stored.
                                            JSONSharedPreferences.remove(ApplicationsActivity.this, "wearc3_shared_preferences", "response");
                                            GenericSharedPreferences.remove(ApplicationsActivity.this, "wearc3_shared_preferences", "app");
                                            GenericSharedPreferences.remove(ApplicationsActivity.this, "wearc3_shared_preferences", "username");
                                            GenericSharedPreferences.remove(ApplicationsActivity.this, "wearc3_shared_preferences", "password");
                                            if (GenericSharedPreferences.loadString(ApplicationsActivity.this, "wearc3_shared_preferences", "register_number") != null) {
                                                GenericSharedPreferences.remove(ApplicationsActivity.this, "wearc3_shared_preferences", "register_number");
                                            }
                                            // Finishing this activity after starting login keeps
                                            // Back on the login screen from returning here.
                                            startActivity(new Intent(ApplicationsActivity.this, LoginActivity.class));
                                            finish();

                                            mTracker.send(new HitBuilders.EventBuilder()
                                                    .setCategory("button")
                                                    .setAction("click")
                                                    .setLabel("logout")
                                                    .build());
                                        } else {
                                            SimpleDialogFragment.createBuilder(ApplicationsActivity.this, getSupportFragmentManager())
                                                    .setMessage(result.get("message").getAsString())
                                                    .setPositiveButtonText(getString(R.string.button_OK))
                                                    .setRequestCode(ERROR_DIALOG)
                                                    .show();
                                        }
                                    }
                                    // Runs on every outcome, so the overlay is removed on success
                                    // as well as after error dialogs.
                                    loading.setVisibility(View.GONE);
                                    drawerLayout.removeView(loading);
                                }
                            });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    /**
     * The negative and neutral buttons need no action, because closing the dialog is enough.
     */
    @Override
    public void onNegativeButtonClicked(int requestCode) {

    }

    @Override
    public void onNeutralButtonClicked(int requestCode) {

    }

    /**
     * Drawer item selection is not acted on here.
     */
    @Override
    public void onNavigationDrawerItemSelected(int position) {
    }

    /**
     * The enable flag is not read. Each call sets the drawer fragment up against drawerLayout and
     * unlocks the drawer.
     */
    void enableMenu(boolean enable) {
        mNavigationDrawerFragment.setUp(
                R.id.navigation_drawer,
                drawerLayout);
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    @Override
    public void onBackPressed() {

        // While the drawer is open, Back only closes it and does not arm the exit flag.
        if (mNavigationDrawerFragment.isDrawerOpen())
            drawerLayout.closeDrawers();
        else if (doubleBackToExitPressedOnce) {
            // Exit once finished backtracking
            super.onBackPressed();
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("back")
                    .setAction("double")
                    .setLabel("exit")
                    .build());
        }
        else {
            // Same two-press rule as the flag comment above: presses at 0 ms and 1500 ms exit,
            // while presses at 0 ms and 2500 ms only show the toast again.
            this.doubleBackToExitPressedOnce = true;
            Toast.makeText(this, getString(R.string.back_twice), Toast.LENGTH_SHORT).show();

            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    doubleBackToExitPressedOnce=false;
                }
            }, 2000);
        }
    }
}
