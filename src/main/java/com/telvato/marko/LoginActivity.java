/*
 * Hosts LoginFragment under the app's toolbar layout.
 */
package com.telvato.marko;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

/**
 * The sign in screen: LoginFragment in its container.
 */
public class LoginActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_root_actionbar);
        setSupportActionBar((Toolbar) findViewById(R.id.my_toolbar));
        // Only a fresh start adds the fragment. After recreation the FragmentManager restores the
        // previous one, and adding another would stack two.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.container, new LoginFragment()).commit();
        }
    }
}
