/*
 * Starts OverlayImageFragment with the intent's targetIndex, 0 when absent, and step_index 0,
 * under the toolbar with an up button that finishes the activity.
 */
package com.telvato.marko;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Shows one target of the targets list with its contents: OverlayImageFragment for the
 * "targetIndex" extra, from its first step.
 */
public class OverlayActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_root_actionbar);
        setSupportActionBar((android.support.v7.widget.Toolbar) findViewById(R.id.my_toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Only on a fresh start: after recreation, the restored fragment keeps the arguments it
        // was first given.
        if (savedInstanceState == null) {
            OverlayImageFragment fragment = new OverlayImageFragment();
            Bundle args = new Bundle();
            args.putInt("targetIndex", getIntent().getIntExtra("targetIndex", 0));
            args.putInt("step_index", 0);
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
