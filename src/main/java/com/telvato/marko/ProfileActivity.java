/*
 * Hosts ProfileActivityFragment under the toolbar and offers it the country list.
 * loadJSONFromAsset builds that list from the bundled countries.json through CountryFile.
 */
package com.telvato.marko;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.telvato.marko.classes.countries.Countries;
import com.telvato.marko.classes.countries.CountryFile;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;

/**
 * The user's profile: ProfileActivityFragment under a toolbar.
 */
public class ProfileActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_root_actionbar);
        setSupportActionBar((Toolbar) findViewById(R.id.my_toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Added only on a fresh start, so recreation does not stack a second fragment.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.container, new ProfileActivityFragment()).commit();
        }
    }

    /**
     * The countries of the picker, from the asset countries.json; none when it can't be read.
     */
    public ArrayList<Countries> loadJSONFromAsset() {
        try {
            // The whole asset is read as UTF-8 text and then parsed. A read or parse error gives
            // an empty list, so callers get a list instead of an exception.
            return new CountryFile(new JSONObject(IOUtils.toString(getAssets().open("countries.json"), "UTF-8"))).getCountries();
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            return new ArrayList<Countries>();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
