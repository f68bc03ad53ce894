/*
 * Drives a sign-in screen that has four modes: home, login, register and forgot. Each mode
 * reshapes one shared form by showing or hiding views and relabelling its two buttons, and the
 * current mode decides what those buttons and the password keyboard's Done key do. Login posts
 * JSON through a lazily built Volley queue. Registration, password reset and the external-app
 * sign-in post JSON through Ion. A successful login or external sign-in stores the server response
 * and a timestamp in shared preferences, then opens ApplicationsActivity and finishes the host.
 * The demo path reads a bundled app description, counts the files it needs and starts one
 * DownloadTask per file; the tasks share counters on the fragment, and the last task to finish
 * opens the AR screen.
 */
package com.telvato.marko;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.avast.android.dialogs.fragment.SimpleDialogFragment;
import com.crittercism.app.Crittercism;
import com.ctrlplusz.anytextview.AnyTextView;
import com.gc.materialdesign.views.CheckBox;
import com.gc.materialdesign.views.ProgressBarIndeterminate;
import com.github.jjobes.htmldialog.HtmlDialog;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.telvato.marko.classes.Actions;
import com.telvato.marko.classes.Apps;
import com.telvato.marko.classes.Contents;
import com.telvato.marko.classes.MediaFile;
import com.telvato.marko.classes.ServerResponse;
import com.telvato.marko.classes.Steps;
import com.telvato.marko.classes.Targets;
import com.telvato.marko.utils.Device;
import com.telvato.marko.utils.EnelUtils;
import com.telvato.marko.utils.GenericSharedPreferences;
import com.telvato.marko.utils.JSONSharedPreferences;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps all form state in fields so that the view callbacks, the network callbacks and the inner
 * DownloadTask can read and change it without passing it around. onAttach must run before
 * onCreateView, because onCreateView dereferences the activity field immediately.
 */
public class LoginFragment extends Fragment {
    public static final String EXTRA_EMAIL = "com.telvato.c3client.android.authenticatordemo.extra.EMAIL";
    public static final int MODE_HOME = 0;
    public static final int MODE_LOGIN = 1;
    public static final int MODE_REGISTER = 2;
    public static final int MODE_FORGOT = 3;
    /**
     * Holds one of the MODE_ constants. Only onCreate and the show methods write it. The editor
     * action, the sign-in button and the terms checkbox read it to decide what to do.
     */
    public int mode;
    /**
     * Created on the first valid login attempt and reused by later attempts, so repeated logins
     * share one Volley queue.
     */
    RequestQueue queue;
    // Values for email and password at the time of the login attempt.
    private String mEmail;
    /**
     * Both values are copied from the views when an attempt starts and are used only for
     * validation; the request bodies read the views again.
     */
    private String mPassword;
    // UI references.
    private EditText mEmailView;
    private EditText mPasswordView;
    /**
     * Gates the sign-up button while in register mode, through its check listener.
     */
    private CheckBox mTermsAccept;
    private CheckBox mRememberMe;
    private ImageButton showHide;
    private ProgressBarIndeterminate mProgressBar;
    private View mLoginFormView;
    private View mLoginOptionsView;
    private View mDemoArea;
    private View mRegisterOptionsView;
    private Button btnSignIn;
    private Button btnSignUp;
    private Apps demoApp;
    private Button btnDemo;
    /**
     * Counts the demo tasks that have finished. Only onPostExecute increments it, on the main
     * thread, and startDemo resets it to zero.
     */
    private int actualFile;
    /**
     * Number of tasks startDemo will start. This is the target that actualFile must reach before
     * the AR screen opens.
     */
    private int totalFileCount;
    /**
     * Sum of the declared sizes of the counted demo files. It is the denominator for the progress
     * percentage.
     */
    private int totalFileSize;
    /**
     * Running total of bytes copied by all demo tasks, fed from the chunk sizes passed to
     * onProgressUpdate.
     */
    private int actualDownloaded;
    /**
     * Holds only the most recently started content, action or media task; each new task replaces
     * the previous reference.
     */
    private DownloadTask downloading;
    private Tracker mTracker;
    /**
     * The host activity, captured in onAttach and used for preferences, assets, dialogs and
     * intents throughout.
     */
    private Activity activity;

    /**
     * Request code that ties the external sign-in intent started from the sign-up button to the
     * branch that handles its result in onActivityResult.
     */
    private static final int ENEL_MOBAUTH_ACTIVITY = 1000;

    /**
     * Mandatory constructor for instantiating the LoginFragment.
     */
    public LoginFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets home as the starting mode. No show method runs here, so the layout's own initial
        // visibility stands for home until a button is pressed.
        mode = MODE_HOME;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passes false for attachToRoot because the fragment manager attaches the returned view
        // itself.
        View rootView = inflater.inflate(R.layout.fragment_login, container, false);


        // Obtain the shared Tracker instance.
        C3ClientApplication application = (C3ClientApplication) activity.getApplication();
        mTracker = application.getTracker(C3ClientApplication.TrackerName.APP_TRACKER);


        AnyTextView tvForgot = (AnyTextView) rootView.findViewById(R.id.textViewForgot);
        // Html.fromHtml renders the markup in the string resource, so the link text appears styled
        // rather than as raw tags.
        tvForgot.setText(Html.fromHtml(getString(R.string.forgot_password_link)));
        tvForgot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showForgot();
            }
        });

        AnyTextView tvTerms = (AnyTextView) rootView.findViewById(R.id.textViewTerms);
        tvTerms.setText(Html.fromHtml(getString(R.string.terms_link)));
        tvTerms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Builds the dialog on the activity's platform fragment manager, not the support
                // one that the other dialogs in this fragment use.
                HtmlDialog.Builder htmlDialogBuilder = new HtmlDialog.Builder(LoginFragment.this.activity.getFragmentManager());
                htmlDialogBuilder.setTitle(getString(R.string.terms));
                htmlDialogBuilder.setPositiveButtonText(getString(R.string.changelog_close));
                htmlDialogBuilder.setShowPositiveButton(true);
                htmlDialogBuilder.setHtmlResId(R.raw.terms_and_conditions);

                HtmlDialog htmlDialog = htmlDialogBuilder.build();
                htmlDialog.show();

                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("button")
                        .setAction("click")
                        .setLabel("terms and conditions")
                        .build());
            }
        });


        AnyTextView tvSite = (AnyTextView) rootView.findViewById(R.id.textViewSite);
        tvSite.setText(getString(R.string.home_page));
        tvSite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(activity, MyWebViewActivity.class);
                intent.putExtra("url", getString(R.string.home_page_url));
                startActivity(intent);
            }
        });

        // Loads one Lato typeface from assets and applies it to both input fields so they match.
        Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Lato-Regular.ttf");

        // Set up the login form.
        mEmailView = (EditText) rootView.findViewById(R.id.email);
        mEmailView.setTypeface(tf);

        mPasswordView = (EditText) rootView.findViewById(R.id.password);
        mPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int id, KeyEvent event) {
                // Only the Done action is handled. Returning true consumes it even in home mode,
                // where nothing happens; any other action returns false and keeps the default
                // keyboard behaviour.
                if (id == EditorInfo.IME_ACTION_DONE) {
                    switch (mode) {
                        case MODE_LOGIN:
                            attemptLogin();
                            break;

                        case MODE_REGISTER:
                            attemptRegister();
                            break;

                        case MODE_FORGOT:
                            attemptForgot();
                            break;

                        case MODE_HOME:
                            break;
                    }
                    return true;
                }
                return false;
            }
        });
        mPasswordView.setTypeface(tf);

        showHide = (ImageButton) rootView.findViewById(R.id.showHide);
        showHide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Compares the whole input type to the exact visible-password combination. Any
                // other value, including the layout's initial type, falls through to the else
                // branch, so the first tap always reveals the password.
                if (mPasswordView.getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)) {
                    mPasswordView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                } else {
                    mPasswordView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                }


                // Places the caret after the last character once the input type has changed, so
                // the user keeps typing at the end.
                mPasswordView.setSelection(mPasswordView.getText().length());


                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("button")
                        .setAction("click")
                        .setLabel("show/hide password")
                        .build());
            }
        });

        mProgressBar = (ProgressBarIndeterminate) rootView.findViewById(R.id.progressBar);

        mLoginFormView = rootView.findViewById(R.id.mailAndPass);
        mDemoArea = rootView.findViewById(R.id.demoArea);
        mLoginOptionsView = rootView.findViewById(R.id.loginOptions);
        mRegisterOptionsView = rootView.findViewById(R.id.registerOptions);


        mRememberMe = (CheckBox) rootView.findViewById(R.id.rememberMe);

        mTermsAccept = (CheckBox) rootView.findViewById(R.id.termsAccept);
        mTermsAccept.setOncheckListener(new CheckBox.OnCheckListener() {
            @Override
            public void onCheck(CheckBox view, boolean check) {
                // Outside register mode a checkbox tap changes nothing. In register mode,
                // showRegister has disabled sign-up, so accepting the terms is what enables it.
                if (mode == MODE_REGISTER) {
                    btnSignUp.setEnabled(check);
                }
            }
        });

        btnDemo = (Button) rootView.findViewById(R.id.btnDemo);
        btnDemo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startDemo();
            }
        });

        btnSignIn = (Button) rootView.findViewById(R.id.btnSignIn);
        btnSignIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The same button means something different in each mode: from home it opens the
                // login form, in login mode it submits, in forgot mode it requests a reset, and in
                // register mode it is hidden and does nothing.
                switch (mode) {
                    case MODE_HOME:
                        showLogin();
                        break;

                    case MODE_LOGIN:
                        attemptLogin();
                        break;

                    case MODE_REGISTER:
                        break;

                    case MODE_FORGOT:
                        attemptForgot();
                        break;
                }

            }
        });
        btnSignUp = (Button) rootView.findViewById(R.id.btnSignUp);
        // Checked once per view creation. The label is replaced with the literal text only when
        // the external sign-in app is present.
        if(EnelUtils.isMobAuthInstalled(this.activity)) {
            btnSignUp.setText("MobAuth login");
        }
        btnSignUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Check if mobauth is installed
                if (EnelUtils.isMobAuthInstalled(LoginFragment.this.activity)) {
                    startActivityForResult(EnelUtils.generateMobAuthIntent(LoginFragment.this.activity), ENEL_MOBAUTH_ACTIVITY);
                }else{
                    // Perform normal register
                    if (mode == MODE_REGISTER) {
                        attemptRegister();
                    } else {
                        showRegister();
                    }
                }
            }
        });

        // With remember-me stored as true, the saved credentials refill the form. Otherwise any
        // stored username and password are removed, so stale values never outlive an unchecked
        // box.
        if (GenericSharedPreferences.loadBoolean(activity, "wearc3_shared_preferences", "remember_me")) {
            mEmailView.setText(GenericSharedPreferences.loadString(activity, "wearc3_shared_preferences", "username"));
            mPasswordView.setText(GenericSharedPreferences.loadString(activity, "wearc3_shared_preferences", "password"));
            mRememberMe.setChecked(true);
        } else {
            GenericSharedPreferences.remove(activity, "wearc3_shared_preferences", "username");
            GenericSharedPreferences.remove(activity, "wearc3_shared_preferences", "password");
            mRememberMe.setChecked(false);
        }

        return rootView;
    }

    /**
     * Shows the email and password form with login options, and hides sign-up and the demo area.
     * Called from home and after a successful password reset.
     */
    public void showLogin() {


        btnSignIn.setText(getString(R.string.action_sign_in_register));
        btnSignIn.setVisibility(View.VISIBLE);

        mPasswordView.setVisibility(View.VISIBLE);
        showHide.setVisibility(View.VISIBLE);

        btnSignUp.setVisibility(View.GONE);

        mLoginFormView.setVisibility(View.VISIBLE);
        mLoginOptionsView.setVisibility(View.VISIBLE);
        mRegisterOptionsView.setVisibility(View.GONE);
        mDemoArea.setVisibility(View.GONE);

        mode = MODE_LOGIN;


        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("button")
                .setAction("click")
                .setLabel("show login")
                .build());
    }

    /**
     * Changes only the password row, the login options and the sign-in label. Every other view
     * keeps the state the previous mode left, and the email field stays visible for the reset
     * request.
     */
    public void showForgot() {


        mPasswordView.setVisibility(View.GONE);
        showHide.setVisibility(View.GONE);

        mLoginOptionsView.setVisibility(View.GONE);

        btnSignIn.setText(getString(R.string.action_forgot_register));

        mode = MODE_FORGOT;


        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("button")
                .setAction("click")
                .setLabel("show forgot")
                .build());
    }

    /**
     * Clears the email and unchecks remember-me so no saved login carries into registration.
     * Sign-up starts disabled until the terms checkbox enables it.
     */
    public void showRegister() {

        mEmailView.setText("");

        btnSignIn.setVisibility(View.GONE);
        btnSignUp.setText(getString(R.string.action_sign_up_register));
        btnSignUp.setVisibility(View.VISIBLE);

        mPasswordView.setVisibility(View.VISIBLE);
        showHide.setVisibility(View.VISIBLE);
        mRememberMe.setChecked(false);

        btnSignUp.setEnabled(false);

        mLoginFormView.setVisibility(View.VISIBLE);
        mLoginOptionsView.setVisibility(View.GONE);
        mRegisterOptionsView.setVisibility(View.VISIBLE);
        mDemoArea.setVisibility(View.GONE);

        mode = MODE_REGISTER;


        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("button")
                .setAction("click")
                .setLabel("show register")
                .build());
    }

    /**
     * Re-enables sign-up because showRegister may have disabled it, and restores both buttons and
     * the demo area while hiding the form.
     */
    public void showHome() {

        btnSignIn.setText(getString(R.string.action_sign_in_home));

        btnSignUp.setText(getString(R.string.action_sign_up_home));
        btnSignIn.setVisibility(View.VISIBLE);
        btnSignUp.setVisibility(View.VISIBLE);
        mLoginFormView.setVisibility(View.GONE);
        mLoginOptionsView.setVisibility(View.GONE);
        mRegisterOptionsView.setVisibility(View.GONE);
        mDemoArea.setVisibility(View.VISIBLE);
        btnSignUp.setEnabled(true);

        mode = MODE_HOME;


        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("button")
                .setAction("click")
                .setLabel("show home")
                .build());
    }


    /**
     * Reads the whole asset into one buffer sized from available() and decodes it as UTF-8. On
     * IOException it returns null; startDemo then fails to build its JSONObject and ends in its
     * generic catch.
     */
    public String loadJSONFromAsset() {
        String json = null;
        try {

            InputStream is = activity.getAssets().open("demo_offline.json");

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

    /**
     * Works in two passes over the same app tree. The first pass counts files and bytes; the
     * second starts one DownloadTask per counted file. Both passes must apply identical
     * conditions, or actualFile never equals totalFileCount and the AR screen never opens.
     */
    public void startDemo() {

        try {

            demoApp = new Apps(new JSONObject(loadJSONFromAsset()));


            // Each demo app gets its own directory under internal storage, named from its id;
            // mkdirs also creates any missing parents.
            File dir = new File(activity.getFilesDir(), "app_" + demoApp.getId());
            if (!dir.exists()) {
                dir.mkdirs();
            }

            // Starts at 2 for the dataset .xml and .dat files. They are started with size 0, so
            // they add nothing to totalFileSize. For example, one target with one content and one
            // mp4 action gives 2 + 1 + 1 + 1 = 5 tasks.
            totalFileCount = 2;
            totalFileSize = 0;
            actualFile = 0;


            for (int i = 0; i < demoApp.getTargets().size(); i++) {
                Targets target = demoApp.getTargets().get(i);
                totalFileCount++;
                // Sizes arrive as strings. A non-numeric value throws NumberFormatException here,
                // during counting, so the demo aborts before any task has been started.
                totalFileSize += Integer.parseInt(target.getSize());
                for (int j = 0; j < target.getSteps().size(); j++) {
                    Steps step = target.getSteps().get(j);
                    for (int k = 0; k < step.getContents().size(); k++) {
                        Contents content = step.getContents().get(k);

                        totalFileSize += Integer.parseInt(content.getSize());
                        totalFileCount++;
                        for (int l = 0; l < content.getActions().size(); l++) {
                            Actions action = content.getActions().get(l);
                            // Only these three MIME types, compared without regard to case, count
                            // as downloadable action files; the second pass repeats the same test.
                            if (action.getType().getMime().equalsIgnoreCase("video/mp4") ||
                                    action.getType().getMime().equalsIgnoreCase("audio/mp3") ||
                                    action.getType().getMime().equalsIgnoreCase("application/pdf")) {
                                totalFileCount++;
                                totalFileSize += Integer.parseInt(action.getSize());
                            }
                        }
                        if (content.getMediaFile() != null) {
                            // An autoplay value of -1 excludes the media preview, and even then
                            // only previews whose URL ends in .mp4 are counted.
                            if (Integer.parseInt(content.getMediaFile().getAutoplay()) != -1) {
                                MediaFile media = content.getMediaFile();
                                if (media.getUrlPreview().toLowerCase().endsWith(".mp4")) {
                                    totalFileCount++;
                                    totalFileSize += Integer.parseInt(media.getSize());
                                }

                            }
                        }
                    }
                }
            }

            // Dataset tasks pass size 0, so the size check in doInBackground copies them again
            // whenever the existing file is non-empty.
            DownloadTask downloadingXml = new LoginFragment.DownloadTask(dir, demoApp.getDataset_url() + ".xml", 0);
            // On the platform versions this targets, AsyncTask.execute queues tasks on one serial
            // background thread, so files are copied one after another in the order they are
            // started.
            downloadingXml.execute();

            DownloadTask downloadingDat = new LoginFragment.DownloadTask(dir, demoApp.getDataset_url() + ".dat", 0);
            downloadingDat.execute();

            for (int i = 0; i < demoApp.getTargets().size(); i++) {
                Targets target = demoApp.getTargets().get(i);
                // The target's image path serves both as the asset name to read and as the file
                // name under dir.
                DownloadTask downloadingTarget = new LoginFragment.DownloadTask(dir, target.getImage(), Long.parseLong(target.getSize()));
                downloadingTarget.execute();
                for (int j = 0; j < target.getSteps().size(); j++) {
                    Steps step = target.getSteps().get(j);
                    for (int k = 0; k < step.getContents().size(); k++) {
                        Contents content = step.getContents().get(k);
                        // Each content object is downloaded with its declared size, which lets
                        // doInBackground skip a file already present at exactly that length.
                        downloading = new LoginFragment.DownloadTask(dir, content.getObject(), Long.parseLong(content.getSize()));
                        downloading.execute();

                        for (int l = 0; l < content.getActions().size(); l++) {
                            Actions action = content.getActions().get(l);
                            if (action.getType().getMime().equalsIgnoreCase("video/mp4")
                                    || action.getType().getMime().equalsIgnoreCase("audio/mp3")
                                    || action.getType().getMime().equalsIgnoreCase("application/pdf")
                                    ) {
                                downloading = new LoginFragment.DownloadTask(dir, action.getUrl(), Long.parseLong(action.getSize()));
                                downloading.execute();
                            }
                        }

                        if (content.getMediaFile() != null
                                && Integer.parseInt(content.getMediaFile().getAutoplay()) != -1) {
                            MediaFile media = content.getMediaFile();
                            if (media.getUrlPreview().toLowerCase().endsWith(".mp4")) {
                                downloading = new LoginFragment.DownloadTask(dir, media.getUrlPreview(), Long.parseLong(media.getSize()));
                                downloading.execute();
                            }

                        }
                    }

                }
            }
        } catch (Exception e) {
            // Any parse or lookup failure ends the method here. Tasks started before the failure
            // still run, but the AR screen opens only once every counted task has finished.
            Log.d("errore", e.toString());
            e.printStackTrace();
        }


    }

    /**
     * Attempts to sign in the account specified by the login form.
     * If there are form errors (invalid email, missing fields, etc.), the
     * errors are presented and no actual login attempt is made.
     */
    private void attemptLogin() {
        // Reset errors.
        mEmailView.setError(null);
        mPasswordView.setError(null);

        // Store values at the time of the login attempt.
        mEmail = mEmailView.getText().toString();
        mPassword = mPasswordView.getText().toString();

        // An unchecked remember-me wipes the stored credentials and flag before validation, so
        // they are cleared even when the attempt is then rejected. Saving happens only after a
        // successful response.
        if (!mRememberMe.isCheck()) {
            GenericSharedPreferences.remove(activity, "wearc3_shared_preferences", "username");
            GenericSharedPreferences.remove(activity, "wearc3_shared_preferences", "password");
            GenericSharedPreferences.save(activity, "wearc3_shared_preferences", "remember_me", false);

        }


        // Password is validated first and email second, so when both are bad the focus ends on the
        // email field. For example, an empty email with a three-character password sets both
        // errors and focuses email.
        boolean cancel = false;
        View focusView = null;

        // Check for a valid password.
        if (TextUtils.isEmpty(mPassword)) {
            mPasswordView.setError(getString(R.string.error_field_required));
            focusView = mPasswordView;
            cancel = true;
        } else if (mPassword.length() < 4) {
            mPasswordView.setError(getString(R.string.error_invalid_password));
            focusView = mPasswordView;
            cancel = true;
        }

        // Check for a valid email address.
        if (TextUtils.isEmpty(mEmail)) {
            mEmailView.setError(getString(R.string.error_field_required));
            focusView = mEmailView;
            cancel = true;
        } else if (!mEmail.contains("@")) {
            mEmailView.setError(getString(R.string.error_invalid_email));
            focusView = mEmailView;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {
            // Locks the form while the request is in flight; both the success and error listeners
            // unlock it again.
            mEmailView.setEnabled(false);
            mPasswordView.setEnabled(false);
            btnSignIn.setEnabled(false);
            mProgressBar.setVisibility(View.VISIBLE);


            // The body reads the views again and adds a device description object alongside
            // username and password.
            final JsonObject json = new JsonObject();
            json.addProperty("username", mEmailView.getText().toString());
            json.addProperty("password", mPasswordView.getText().toString());
            json.add("device", Device.getDeviceJsonObject(activity));

            String url = getString(R.string.url_services);
            if (((C3ClientApplication) activity.getApplication()).isDebuggable(activity)) {
            }

            if (queue == null)
                queue = Volley.newRequestQueue(getActivity());
            // A one-element array lets the anonymous listener assign the parsed response, since
            // captured locals must be final.
            final ServerResponse[] result = new ServerResponse[1];

            final StringRequest postRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    // response
                    Log.d("JsonObjectRequest", response);
                    // If the body is not valid JSON, the result stays null; the form is unlocked
                    // but no dialog or navigation follows.
                    result[0] = null;
                    try {
                        JSONObject respnseJson = new JSONObject(response);
                        result[0] = new ServerResponse(respnseJson);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    mEmailView.setEnabled(true);
                    mPasswordView.setEnabled(true);
                    btnSignIn.setEnabled(true);
                    mProgressBar.setVisibility(View.GONE);
                    if (result[0] != null) {
                        // The status is compared to success without regard to case; any other
                        // status shows the server's message.
                        if (result[0].getStatus().equalsIgnoreCase("success")) {
                            try {
                                // Converts the ServerResponse to JSON with Gson, then parses it as
                                // an org.json object so the JSON preference helper can store it.
                                JSONSharedPreferences.saveJSONObject(activity, "wearc3_shared_preferences", "response", new JSONObject(new Gson().toJson(result[0])));
                                GenericSharedPreferences.save(activity, "wearc3_shared_preferences", "last_update", (new Date()).getTime());

                                if (mRememberMe.isCheck()) {
                                    GenericSharedPreferences.save(activity, "wearc3_shared_preferences", "username", mEmailView.getText().toString());
                                    GenericSharedPreferences.save(activity, "wearc3_shared_preferences", "password", mPasswordView.getText().toString());
                                    GenericSharedPreferences.save(activity, "wearc3_shared_preferences", "remember_me", true);
                                }

                                // Reads the username back from preferences. It is present only
                                // when remember-me was checked, because the unchecked path removed
                                // it earlier in this method.
                                Crittercism.setUsername(GenericSharedPreferences.loadString(activity, "wearc3_shared_preferences", "username"));

                                Intent newIntent = new Intent(activity, ApplicationsActivity.class);
                                // Together with finish, CLEAR_TOP keeps the login screen from
                                // remaining behind the applications screen.
                                newIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(newIntent);
                                activity.finish();


                                mTracker.send(new HitBuilders.EventBuilder()
                                        .setCategory("response")
                                        .setAction("navigation")
                                        .setLabel("logged in")
                                        .build());

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {

                            // The OK handler is empty, so pressing it only dismisses the dialog.
                            AlertDialog dialog = new AlertDialog.Builder(activity)
                                    .setTitle(R.string.action_error)
                                    .setMessage(result[0].getMessage())
                                    .setPositiveButton(R.string.button_OK, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {


                                        }
                                    })
                                    .show();
                        }
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // error
                    error.printStackTrace();
                    mEmailView.setEnabled(true);
                    mPasswordView.setEnabled(true);
                    btnSignIn.setEnabled(true);
                    mProgressBar.setVisibility(View.GONE);
                }
            }
            ) {
                @Override
                public String getBodyContentType() {
                    // Declares JSON so the server reads the body that getBody returns.
                    return "application/json; charset=utf-8";
                }

                @Override
                public byte[] getBody() throws AuthFailureError {
                    return json.toString().getBytes();
                }
            };

            // Uses a 9000 ms timeout, one retry and a multiplier of 1.0. Volley grows the timeout
            // by itself times the multiplier, so the retry waits 18000 ms.
            postRequest.setRetryPolicy(new DefaultRetryPolicy(
                    9000,
                    1,
                    1.0f));

            queue.add(postRequest);
        }
    }

    /**
     * Applies the same validation and ordering as attemptLogin, but posts email and password
     * through Ion with no device object, and never touches stored credentials.
     */
    private void attemptRegister() {
        // Reset errors.
        mEmailView.setError(null);
        mPasswordView.setError(null);

        // Store values at the time of the login attempt.
        mEmail = mEmailView.getText().toString();
        mPassword = mPasswordView.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // Check for a valid password.
        if (TextUtils.isEmpty(mPassword)) {
            mPasswordView.setError(getString(R.string.error_field_required));
            focusView = mPasswordView;
            cancel = true;
        } else if (mPassword.length() < 4) {
            mPasswordView.setError(getString(R.string.error_invalid_password));
            focusView = mPasswordView;
            cancel = true;
        }

        // Check for a valid email address.
        if (TextUtils.isEmpty(mEmail)) {
            mEmailView.setError(getString(R.string.error_field_required));
            focusView = mEmailView;
            cancel = true;
        } else if (!mEmail.contains("@")) {
            mEmailView.setError(getString(R.string.error_invalid_email));
            focusView = mEmailView;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {
            mEmailView.setEnabled(false);
            mPasswordView.setEnabled(false);
            btnSignIn.setEnabled(false);
            mProgressBar.setVisibility(View.VISIBLE);


            JsonObject json = new JsonObject();
            json.addProperty("email", mEmailView.getText().toString());
            json.addProperty("password", mPasswordView.getText().toString());

            String url = getString(R.string.url_services_registration);
            if (((C3ClientApplication) activity.getApplication()).isDebuggable(activity)) {
            }

            // Ion posts the object as a JSON body and delivers the parsed reply to the callback on
            // the main thread, which is why it can update views directly.
            Ion.with(activity)
                    .load(url)
                    .setLogging("MyLogs", Log.DEBUG)
                    .setJsonObjectBody(json)
                    .asJsonObject()
                    .setCallback(new FutureCallback<JsonObject>() {
                        @Override
                        public void onCompleted(Exception e, JsonObject result) {

                            mEmailView.setEnabled(true);
                            mPasswordView.setEnabled(true);
                            btnSignIn.setEnabled(true);
                            mProgressBar.setVisibility(View.GONE);

                            if (e != null) {
                                Log.d("error", "" + e.getLocalizedMessage());
                            } else {

                                // Expects a boolean success field and a string message field in
                                // the reply.
                                if (result.get("success").getAsBoolean()) {

                                    SimpleDialogFragment.createBuilder(activity, ((LoginActivity) activity).getSupportFragmentManager())
                                            .setTitle(R.string.success)
                                            .setMessage(result.get("message").getAsString())
                                            .setPositiveButtonText(R.string.button_OK)
                                            .show();

                                    // After a successful registration the form returns to home,
                                    // and the success dialog stays above it.
                                    showHome();

                                    mTracker.send(new HitBuilders.EventBuilder()
                                            .setCategory("response")
                                            .setAction("navigation")
                                            .setLabel("registration succesful")
                                            .build());

                                } else {
                                    AlertDialog dialog = new AlertDialog.Builder(activity)
                                            .setTitle(R.string.action_error)
                                            .setMessage(result.get("message").getAsString())
                                            .setPositiveButton(R.string.button_OK, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {


                                                }
                                            })
                                            .show();
                                }

                            }
                        }
                    });
        }
    }

    /**
     * Validates only the email, with the same rules as login, since a reset needs no password.
     */
    private void attemptForgot() {
        // Reset errors.
        mEmailView.setError(null);
        // Store values at the time of the login attempt.
        mEmail = mEmailView.getText().toString();

        boolean cancel = false;
        View focusView = null;


        // Check for a valid email address.
        if (TextUtils.isEmpty(mEmail)) {
            mEmailView.setError(getString(R.string.error_field_required));
            focusView = mEmailView;
            cancel = true;
        } else if (!mEmail.contains("@")) {
            mEmailView.setError(getString(R.string.error_invalid_email));
            focusView = mEmailView;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {
            mEmailView.setEnabled(false);
            btnSignIn.setEnabled(false);
            mProgressBar.setVisibility(View.VISIBLE);


            final JsonObject json = new JsonObject();
            json.addProperty("email", mEmailView.getText().toString());

            String url = getString(R.string.url_services_forgot);
            if (((C3ClientApplication) activity.getApplication()).isDebuggable(activity)) {
            }
            Ion.with(activity)
                    .load(url)
                    .setLogging("MyLogs", Log.DEBUG)
                    .setJsonObjectBody(json)
                    .asJsonObject()
                    .setCallback(new FutureCallback<JsonObject>() {
                        @Override
                        public void onCompleted(Exception e, JsonObject result) {

                            // Unlocks only the fields that attemptForgot locked before the
                            // request.
                            mEmailView.setEnabled(true);
                            btnSignIn.setEnabled(true);
                            mProgressBar.setVisibility(View.GONE);
                            if (e != null) {
                                Log.d("error", "" + e.getLocalizedMessage());
                            } else {


                                if (result.get("success").getAsBoolean()) {

                                    SimpleDialogFragment.createBuilder(activity, ((LoginActivity) activity).getSupportFragmentManager())
                                            .setTitle(R.string.success)
                                            .setMessage(result.get("message").getAsString())
                                            .setPositiveButtonText(R.string.button_OK)
                                            .show();

                                    // A successful reset request moves straight to the login form
                                    // so the user can sign in.
                                    showLogin();

                                    mTracker.send(new HitBuilders.EventBuilder()
                                            .setCategory("response")
                                            .setAction("navigation")
                                            .setLabel("forgot successful")
                                            .build());

                                } else {
                                    // A refused reset shows the server's message in the same
                                    // dialog style as the success case.
                                    SimpleDialogFragment.createBuilder(activity, ((LoginActivity) activity).getSupportFragmentManager())
                                            .setTitle(R.string.action_error)
                                            .setMessage(result.get("message").getAsString())
                                            .setPositiveButtonText(R.string.button_OK)
                                            .show();

                                }
                            }
                        }
                    });
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // This is the only place the activity field is set. Everything else in the fragment relies
        // on this call having run first.
        this.activity = activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the external sign-in request code is handled, and only with RESULT_OK; cancelled or
        // other results are ignored.
        switch(requestCode) {
            case ENEL_MOBAUTH_ACTIVITY:
                if(resultCode == Activity.RESULT_OK)
                {
                    final String registerNumber = EnelUtils.mobauthActivityResultRegisterNumber(this.activity, data);

                    // A null or empty register number ends the flow silently, with no progress bar
                    // and no request.
                    if(registerNumber != null && !registerNumber.isEmpty()) {
                        btnSignUp.setEnabled(false);
                        mProgressBar.setVisibility(View.VISIBLE);

                        // The body carries the register number and name taken from the returned
                        // intent, plus a password field and the device object.
                        JsonObject json = new JsonObject();
                        json.addProperty("register_number", registerNumber);
                        json.addProperty("name", EnelUtils.mobauthActivityResultName(this.activity, data));
                        json.addProperty("password", "YOUR_SERVICE_PASSWORD");
                        json.add("device", Device.getDeviceJsonObject(this.activity));

                        Ion.with(this.activity)
                                .load(getString(R.string.url_mobauth_login))
                                .setLogging("MyLogs", Log.DEBUG)
                                .setJsonObjectBody(json)
                                .asJsonObject()
                                .setCallback(new FutureCallback<JsonObject>() {
                                    @Override
                                    public void onCompleted(Exception e, JsonObject result) {

                                        // Unlocks sign-up and the email field whatever the
                                        // outcome.
                                        mEmailView.setEnabled(true);
                                        btnSignUp.setEnabled(true);
                                        mProgressBar.setVisibility(View.GONE);
                                        if (e != null) {
                                            Log.d("error", "" + e.getLocalizedMessage());
                                        } else {


                                            if (result.get("success").getAsBoolean()) {
                                                try {
                                                    // Stores the whole Ion reply, converted through Gson
                                                    // into an org.json object, under the same response
                                                    // key that a normal login uses.
                                                    JSONSharedPreferences.saveJSONObject(activity, "wearc3_shared_preferences", "response", new JSONObject(new Gson().toJson(result)));
                                                    GenericSharedPreferences.save(activity, "wearc3_shared_preferences", "register_number", registerNumber);
                                                    GenericSharedPreferences.save(activity, "wearc3_shared_preferences", "last_update", (new Date()).getTime());
                                                    // Forces remember-me on and saves the current email
                                                    // and password field text, so the next onCreateView
                                                    // refills the form from these values.
                                                    GenericSharedPreferences.save(activity, "wearc3_shared_preferences", "remember_me", true);
                                                    GenericSharedPreferences.save(activity, "wearc3_shared_preferences", "username", mEmailView.getText().toString());
                                                    GenericSharedPreferences.save(activity, "wearc3_shared_preferences", "password", mPasswordView.getText().toString());

                                                    Crittercism.setUsername(GenericSharedPreferences.loadString(activity, "wearc3_shared_preferences", "username"));

                                                    Intent newIntent = new Intent(activity, ApplicationsActivity.class);
                                                    newIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                    startActivity(newIntent);
                                                    activity.finish();
                                                } catch (JSONException e1) {
                                                    e1.printStackTrace();

                                                    // Storage failures show a fixed error message rather
                                                    // than the server's.
                                                    SimpleDialogFragment.createBuilder(activity, ((LoginActivity) activity).getSupportFragmentManager())
                                                            .setTitle(R.string.action_error)
                                                            .setMessage("Oops, something went wrong...")
                                                            .setPositiveButtonText(R.string.button_OK)
                                                            .show();
                                                }

                                            } else {
                                                SimpleDialogFragment.createBuilder(activity, ((LoginActivity) activity).getSupportFragmentManager())
                                                        .setTitle(R.string.action_error)
                                                        .setMessage(result.get("message").getAsString())
                                                        .setPositiveButtonText(R.string.button_OK)
                                                        .show();
                                            }
                                        }
                                    }
                                });
                    }
                }
                break;
        }
    }

    /**
     * Copies one bundled asset into dir. Its onPostExecute counts completions and, for the last
     * task of a demo, launches the AR screen.
     */
    private class DownloadTask extends AsyncTask<Void, Integer, Void> {

        private File dir;
        private String name;
        private long size;

        public DownloadTask(File dir, String name, long size) {
            this.dir = dir;
            this.name = name;
            this.size = size;
        }

        @Override
        protected Void doInBackground(Void... params) {

            // Resolves name as a path under dir; the same name, without its first character, is
            // the asset path.
            File file = new File(dir, name);


            Log.d("file", file.getAbsolutePath());
            // Skips the copy when the file already exists with exactly the declared size.
            if (!file.exists() || file.length() != size) {
                try {

                    long lenghtOfFile = 0;

                    // Because the value compared against here is 0, this repeats the outer test
                    // for files of declared size 0 and is always true in the other cases that
                    // reach it.
                    if (!file.exists() || file.length() != lenghtOfFile) {

                        // Demo files are copied from the bundled assets
                        try (InputStream input = new BufferedInputStream(activity.getAssets().open(name.substring(1)));
                             OutputStream output = new FileOutputStream(file)) {

                            byte data[] = new byte[1024];

                            long total = 0;

                            int count;
                            while ((count = input.read(data)) != -1) {
                                total += count;
                                // Reports each chunk's byte count rather than a running total;
                                // onProgressUpdate sums them on the main thread.
                                publishProgress(count);
                                output.write(data, 0, count);
                            }


                            output.flush();
                        }

                    }
                } catch (Exception e) {
                    Log.d("errore", e.toString());
                    e.printStackTrace();
                    // -1 marks a failed copy; onProgressUpdate ignores it, and the task still
                    // counts as finished.
                    publishProgress(-1);
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void none) {

            // Runs on the main thread for every task, successful or not, so completions reach
            // totalFileCount even when copies fail.
            actualFile++;
            if (actualFile == totalFileCount) {
                // Skips navigation if the fragment is no longer attached by the time the last copy
                // ends.
                if (isAdded()) {

                    mProgressBar.setVisibility(View.GONE);
                    // The first demo launch goes through the intro screen, which receives the AR
                    // activity's class name as next_class; later launches open the AR screen
                    // directly.
                    if (!GenericSharedPreferences.loadBoolean(activity, "wearc3_shared_preferences", "intro_viewed")) {
                        Intent intent = new Intent(activity, AppIntroActivity.class);
                        intent.putExtra("next_class", "com.telvato.marko.ARActivity");
                        intent.putExtra("demo_mode", true);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(activity, ARActivity.class);
                        intent.putExtra("demo_mode", true);
                        startActivity(intent);
                    }

                    mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("button")
                            .setAction("click")
                            .setLabel("demo")
                            .build());
                }

            }

        }

        @Override
        public void onProgressUpdate(Integer... args) {
            if (args[0] != -1) {
                mProgressBar.setVisibility(View.VISIBLE);
                actualDownloaded += args[0];
                // Converts the running byte total into a whole percentage of the declared demo
                // size; for example, 512 of 2048 bytes gives 25.
                int percentage = (int) ((double) actualDownloaded / totalFileSize * 100.0);
                if (percentage > 100) {
                }
            }
        }

    }


}
