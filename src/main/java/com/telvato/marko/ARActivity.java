/*
 * Hosts the camera recognition screen. onCreate attaches a CloudRecoFragment under the tag
 * "cloudReco", or finds the restored one after recreation. When the launching intent sets
 * demo_mode, onCreate also builds the Apps definition from a bundled JSON asset. popup stacks an
 * OverlayImageFragment over the same container and sets popupVisible, which onBackPressed reads to
 * choose between closing the overlay and the press-twice-to-exit sequence. Button and back events
 * go to the analytics tracker taken from the application object.
 */
package com.telvato.marko;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.telvato.marko.app.CloudRecognition.CloudRecoFragment;
import com.telvato.marko.classes.Apps;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class ARActivity extends AppCompatActivity {

    private Tracker mTracker;

    private OverlayImageFragment overlayFragment;

    private CloudRecoFragment cloudReco;

    /**
     * Set by popup and cleared by the Back press that removes the overlay.
     */
    private boolean popupVisible;

    public boolean demoMode = false;

    /**
     * Filled only in demo mode; if parsing throws JSONException the error is printed and app stays
     * null.
     */
    public Apps app;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ar);

        C3ClientApplication application = (C3ClientApplication) getApplication();
        mTracker = application.getTracker(C3ClientApplication.TrackerName.APP_TRACKER);

        /**
         * Demo mode: the app is loaded from a bundled asset
         */
        demoMode = getIntent().getBooleanExtra("demo_mode", false);

        if (demoMode) {
            try {
                app = new Apps(new JSONObject(loadJSONFromAsset()));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // After recreation the fragment manager has already restored the fragment, so adding it
        // again would stack a second copy. The tag lookup reconnects cloudReco so onBackPressed
        // can call showUI on it.
        if (savedInstanceState == null) {
            cloudReco = new CloudRecoFragment();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, cloudReco, "cloudReco")
                    .commit();
        } else {
            cloudReco = (CloudRecoFragment) getSupportFragmentManager().findFragmentByTag("cloudReco");
        }
    }

    /**
     * Passes both indexes as fragment arguments under the keys targetIndex and step_index. Adding
     * the transaction to the back stack lets the default Back handling pop the overlay.
     */
    public void popup(int targetIndex, int stepIndex) {
        overlayFragment = new OverlayImageFragment();

        Bundle args = new Bundle();
        args.putInt("targetIndex", targetIndex);
        args.putInt("step_index", stepIndex);
        overlayFragment.setArguments(args);

        getSupportFragmentManager().beginTransaction()
                .add(R.id.container, overlayFragment)
                .addToBackStack("popup")
                .commit();
        popupVisible = true;
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("button")
                .setAction("click")
                .setLabel("popup")
                .build());
    }

    /**
     * Demo mode: reads the bundled demo app definition
     * @return json file string
     */

    public String loadJSONFromAsset() {
        // Sizes the buffer from is.available(), fills it with one read, and decodes the bytes as
        // UTF-8. On IOException it prints the error and returns null.
        String json = null;
        try {

            InputStream is = this.getAssets().open("demo_offline.json");

            int size = is.available();

            byte[] buffer = new byte[size];

            is.read(buffer);

            is.close();

            json = new String(buffer, "UTF-8");


        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        return json;

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        return super.onOptionsItemSelected(item);
    }

    private boolean doubleBackToExitPressedOnce;

    @Override
    public void onBackPressed() {

        // The default handling pops the popup transaction, and then the recognition UI is shown
        // again.
        if(popupVisible) {
            super.onBackPressed();
            cloudReco.showUI();
            popupVisible = false;
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("back")
                    .setAction("click")
                    .setLabel("hide popup")
                    .build());
        } else if (doubleBackToExitPressedOnce) {
            super.onBackPressed();
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("back")
                    .setAction("double")
                    .setLabel("exit ar")
                    .build());
        } else {
            // The first Back press outside a popup only arms the flag and shows a toast. A second
            // press within 2000 ms exits. Example: presses at 0 ms and 1500 ms exit; presses at 0
            // ms and 2500 ms only arm the flag again, because the posted runnable cleared it at
            // 2000 ms.
            this.doubleBackToExitPressedOnce = true;
            Toast.makeText(this, getString(R.string.back_twice), Toast.LENGTH_SHORT).show();

            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    doubleBackToExitPressedOnce = false;
                }
            }, 2000);
        }
    }
}
