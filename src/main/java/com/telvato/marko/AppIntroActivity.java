/*
 * Intro slideshow that records the intro as viewed in shared preferences and adds one help slide
 * per entry of the help_elements array. On Done it starts the activity named by the next_class
 * extra, if present, passes on every incoming extra, and always finishes.
 */
package com.telvato.marko;

import android.content.Intent;
import android.os.Bundle;

import com.github.paolorotolo.appintro.AppIntro2;
import com.telvato.marko.utils.GenericSharedPreferences;

public class AppIntroActivity extends AppIntro2 {

    @Override
    public void init(Bundle savedInstanceState) {
        GenericSharedPreferences.save(this, "wearc3_shared_preferences", "intro_viewed", true);

        for (int i = 0; i < getResources().getStringArray(R.array.help_elements).length; i++)
            addSlide(HelpPageFragment.newInstance(i));

        showDoneButton(true);

    }

    @Override
    public void onDonePressed() {
        if(getIntent().hasExtra("next_class")) {
            try {
                Intent toActivity = new Intent(this, Class.forName(getIntent().getStringExtra("next_class")));
                toActivity.putExtras(getIntent().getExtras());
                startActivity(toActivity);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
        finish();
    }
}
