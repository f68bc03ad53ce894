/*
 * Launch screen that shows the splash layout, secures storage and camera permissions, then sends
 * the user to the login screen or the applications list. onCreate either asks for the permissions
 * or goes straight to initApp, and onRequestPermissionsResult re-enters initApp once all are
 * granted. initApp sets the analytics tracker and default preferences before initActivity.
 * initActivity reads the stored login response and remember-me flag to choose a delayed jump to
 * login, a direct start, or a server device check. The tracker must be set before the device-check
 * callback runs, because a rejected device reports an analytics event through it.
 */
package com.telvato.marko.ui.ActivityList;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RelativeLayout;

import com.crittercism.app.Crittercism;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.telvato.marko.ApplicationsActivity;
import com.telvato.marko.C3ClientApplication;
import com.telvato.marko.LoginActivity;
import com.telvato.marko.R;
import com.telvato.marko.utils.Device;
import com.telvato.marko.utils.GenericSharedPreferences;
import com.telvato.marko.utils.JSONSharedPreferences;

import org.json.JSONException;

public class ActivitySplashScreen extends Activity
{

    private static final int ENEL_MOBAUTH_ACTIVITY = 1000;

    /**
     * Delay before the login screen opens when no remembered session exists; 2500 ms keeps the
     * splash visible for two and a half seconds.
     */
    private static long SPLASH_MILLIS = 2500;

    /**
     * Progress area made visible only while a remembered session is being checked.
     */
    private View              checkingArea;

    private Tracker           mTracker;

    /**
     * Created with the activity on the main thread and runs the delayed login jump; onDestroy
     * clears it.
     */
    private final Handler     handler = new Handler();

    /**
     * Value that onRequestPermissionsResult matches to tell this request apart from others, which
     * go to the superclass.
     */
    private static final int PERMISSION_REQUEST_CODE = 147;
    private static final String[] MARKO_PERMISSIONS = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA
    };


    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate(savedInstanceState);

        // Must run before any content is added, because a window feature cannot be requested
        // afterwards.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Inflated with no parent, so addContentView supplies the full-screen layout params
        // instead.
        RelativeLayout layout = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.splash_screen, null,
                false);
        this.addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Runtime permissions exist only from API 23; older devices go straight to initApp, and
        // the short-circuit keeps permissionsGranted, which needs API 23, from running below it.
        if ( (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && !permissionsGranted())
        {
            this.requestPermissions(MARKO_PERMISSIONS, PERMISSION_REQUEST_CODE);
        }
        else
        {
            initApp();
        }

    }

    private void initApp()
    {
        C3ClientApplication application = ( C3ClientApplication ) getApplication();
        mTracker = application.getTracker(C3ClientApplication.TrackerName.APP_TRACKER);

        checkPreferences();

        // An "exit" extra makes the splash close itself at once, still after the default
        // preferences are written.
        if ( this.getIntent().getBooleanExtra("exit", false) )
        {
            finish();
        }
        else
        {
            initActivity();
        }
    }

    private void initActivity()
    {
        checkingArea = findViewById(R.id.checking_area);

        try
        {
            // A session counts as remembered only when the stored login response holds an "apps"
            // entry and the remember-me flag is set; otherwise the delayed login path below runs.
            if ( (JSONSharedPreferences.loadJSONObject(ActivitySplashScreen.this, "wearc3_shared_preferences",
                    "response").opt("apps") != null)
                    && GenericSharedPreferences.loadBoolean(this, "wearc3_shared_preferences", "remember_me") )
            {
                checkingArea.setVisibility(View.VISIBLE);

                String registerNumber = GenericSharedPreferences.loadString(this, "wearc3_shared_preferences",
                        "register_number");
                // With a stored register number the server check is skipped and the next screen
                // opens at once.
                if ( registerNumber != null && !registerNumber.isEmpty() )
                {
                    Intent selectAppIntent = new Intent(ActivitySplashScreen.this, goToNextActivity());
                    startActivity(selectAppIntent);
                }
                else
                {
                    // Stored username and password plus the device description from Device form
                    // the check-device request body.
                    JsonObject jsonMessage = new JsonObject();
                    jsonMessage.addProperty("username",
                            GenericSharedPreferences.loadString(this, "wearc3_shared_preferences", "username"));
                    jsonMessage.addProperty("password",
                            GenericSharedPreferences.loadString(this, "wearc3_shared_preferences", "password"));
                    jsonMessage.add("device", Device.getDeviceJsonObject(this));

                    String url = getString(R.string.url_check_device);

                    if ( ((C3ClientApplication) this.getApplication()).isDebuggable(this) )
                    {
                    }

                    // The request times out after 10 seconds; the result arrives later in the
                    // callback, and the splash stays on screen until then.
                    Ion.with(this).load(url).setLogging("MyLogs", Log.DEBUG)
                            .setTimeout(10000).setJsonObjectBody(jsonMessage).asJsonObject()
                            .setCallback(new FutureCallback<JsonObject>()
                    {
                        @Override
                        public void onCompleted( Exception e, JsonObject result )
                        {
                            Class activityClass = null;

                            // A network failure or timeout keeps the remembered session and lets
                            // goToNextActivity choose the screen, so the app still opens without a
                            // connection.
                            if ( e != null ) // NETWORK ERROR
                            {
                                activityClass = goToNextActivity();
                            }
                            else
                            {
                                activityClass = LoginActivity.class;

                                // A reply with success false logs the device out: the stored
                                // response, app, username and password are removed, an error event
                                // is tracked, and the user goes to login.
                                if ( !result.get("success").getAsBoolean() )
                                {
                                    JSONSharedPreferences.remove(ActivitySplashScreen.this, "wearc3_shared_preferences",
                                            "response");
                                    GenericSharedPreferences.remove(ActivitySplashScreen.this, "wearc3_shared_preferences",
                                            "app");
                                    GenericSharedPreferences.remove(ActivitySplashScreen.this, "wearc3_shared_preferences",
                                            "username");
                                    GenericSharedPreferences.remove(ActivitySplashScreen.this, "wearc3_shared_preferences",
                                            "password");

                                    mTracker.send(new HitBuilders.EventBuilder().setCategory("response").setAction("error")
                                            .setLabel("logout device").build());

                                }
                                else
                                {
                                    activityClass = goToNextActivity();
                                }

                            }

                            Intent loginIntent = new Intent(ActivitySplashScreen.this, activityClass);
                            startActivity(loginIntent);

                        }

                    });
                }
            }
            else 
            {
                // No remembered session: wait SPLASH_MILLIS so the splash is seen, then open
                // login.
                handler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Intent loginIntent = new Intent(ActivitySplashScreen.this, LoginActivity.class);
                        startActivity(loginIntent);
                    }
                }, SPLASH_MILLIS);
            }
        }
        catch ( JSONException e )
        {
            // A stored response that cannot be read as JSON sends the user to login with no delay.
            e.printStackTrace();

            Intent loginIntent = new Intent(this, LoginActivity.class);
            startActivity(loginIntent);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only this activity's own request is handled here; any other code is passed to the
        // superclass.
        if (requestCode == PERMISSION_REQUEST_CODE) {
            // An empty result array leaves the screen as it is, with neither initApp nor the
            // dialog.
            if (grantResults.length > 0) {
                int deniedCount = 0;
                // Count permissions that are denied
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                        deniedCount++;
                    }
                }
                // Proceed if all permissions are granted
                if (deniedCount == 0) {
                    // Continues exactly as if the permissions had been present at launch.
                    initApp();
                } else {
                    // We were not granted all permissions
                    AlertDialog dialog = new AlertDialog.Builder(this)
                            .setTitle("Permissions Required")
                            .setMessage("You have forcefully denied some of the required permissions " +
                                    "for this action. Please open settings, go to permissions and allow them.")
                            .setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                            Uri.fromParts("package", getPackageName(), null));
                                    // NEW_TASK opens the app's settings page in a task of its own.
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(intent);
                                }
                            })
                            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            })
                            .setCancelable(false)
                            .create();
                    // Not cancelable, so back or outside taps do nothing; the user must open
                    // settings or press Cancel, which finishes the splash.
                    dialog.show();

                }
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onDestroy()
    {
        // A null token drops every pending callback, so the delayed login jump never fires after
        // the activity is gone.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Returns ApplicationsActivity in every case except a JSONException while reading the stored
     * response, which yields LoginActivity; for example, a response without "apps" leaves null,
     * which then becomes ApplicationsActivity.
     */
    private Class goToNextActivity()
    {
        // Tags crash reports with the stored username before navigating.
        Crittercism.setUsername(GenericSharedPreferences.loadString(this, "wearc3_shared_preferences",
                "username"));

        Class activityClass = null;
        try
        {
            if ( (JSONSharedPreferences.loadJSONObject(ActivitySplashScreen.this, "wearc3_shared_preferences",
                    "response").opt("apps") != null)
                    && GenericSharedPreferences.loadBoolean(ActivitySplashScreen.this, "wearc3_shared_preferences",
                            "remember_me") )
            {
                activityClass = ApplicationsActivity.class;
            }
        }
        catch ( JSONException e )
        {
            activityClass = LoginActivity.class;
        }

        // Covers the path where the remembered-session test is false without an exception.
        if ( activityClass == null ) activityClass = ApplicationsActivity.class;

        return activityClass;
    }

    private void checkPreferences()
    {
        // Runs on every launch, so these two settings are forced back to true each time.
        GenericSharedPreferences.save(this, "wearc3_shared_preferences", "download_linked_contents", true);
        GenericSharedPreferences.save(this, "wearc3_shared_preferences", "swipe", true);
    }

    /**
     * Stops at the first permission not granted; true needs both storage write and camera.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    private boolean permissionsGranted() {
        for (String permission : MARKO_PERMISSIONS) {
            if (this.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

}
