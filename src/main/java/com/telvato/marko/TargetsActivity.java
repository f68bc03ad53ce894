/*
 * Hosts the targets screen and sets its toolbar title to the selected app's title. The app is
 * found by reading the cached server response and the saved app index from shared preferences. The
 * title and subtitle setters draw their text in Lato faces through a TypefaceSpan, and the toolbar
 * shows an up arrow.
 */
package com.telvato.marko;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.Menu;
import android.view.MenuItem;

import com.telvato.marko.classes.Apps;
import com.telvato.marko.classes.ServerResponse;
import com.telvato.marko.utils.GenericSharedPreferences;
import com.telvato.marko.utils.JSONSharedPreferences;
import com.telvato.marko.utils.TypefaceSpan;

import org.json.JSONException;

public class TargetsActivity extends AppCompatActivity {

    private Toolbar actionBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_targets2);

        actionBar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(actionBar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // A JSON parse error is printed and leaves the toolbar without the app title; the saved
        // index must fall within the app list.
        try {
            ServerResponse response = new ServerResponse(JSONSharedPreferences.loadJSONObject(this, "wearc3_shared_preferences", "response"));
            Apps app = response.getApps().get(GenericSharedPreferences.loadInt(this, "wearc3_shared_preferences", "app"));
            setThemedTitle(app.getTitle());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Expects a non-null title; the Lato-Regular span covers the whole text.
     */
    public void setThemedTitle(CharSequence title){
        SpannableString s = new SpannableString(title);
        s.setSpan(new TypefaceSpan(this,"Lato-Regular.ttf"), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(s);
    }

    /**
     * The subtitle uses the Lato-Light face over its whole length.
     */
    public void setThemedSubtitle(CharSequence subtitle){
        SpannableString s = new SpannableString(subtitle);
        s.setSpan(new TypefaceSpan(this,"Lato-Light.ttf"), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setSubtitle(s);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the menu has no items.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        return super.onOptionsItemSelected(item);
    }
}
