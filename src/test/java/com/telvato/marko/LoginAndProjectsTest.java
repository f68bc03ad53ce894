/*
 * Exercises the splash start, login, registration, password reset, the external sign-in app, the
 * demo, and the project list with its drawer and detail screen, under Robolectric. Each test runs
 * against the backend set up by TestSupport.base(). Tests build activities, click views, and check
 * which activity was started and what ended up in the PREFS preferences file, notably the cached
 * "response" object. Asynchronous network work is awaited with waitFor, and started intents are
 * taken from each activity's queue in order by nextStarted.
 */
package com.telvato.marko;

import static com.telvato.marko.TestSupport.PREFS;
import static com.telvato.marko.TestSupport.signIn;
import static com.telvato.marko.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.peldavan.materialList.view.MaterialStaggeredGridView;
import com.telvato.marko.ui.ActivityList.ActivitySplashScreen;
import com.telvato.marko.utils.GenericSharedPreferences;
import com.telvato.marko.utils.JSONSharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class LoginAndProjectsTest {

    /**
     * The Robolectric application, used for reading preferences and for reaching the connectivity
     * and package manager shadows.
     */
    private final Application context = RuntimeEnvironment.getApplication();

    @Before
    public void grantPermissionsAndStartTheBackend() throws Exception {
        // Runs before every test, so each one starts with TestSupport.base() done and the camera
        // and storage permissions granted.
        TestSupport.base();
        shadowOf(context).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    static Intent nextStarted(final Activity activity) throws Exception {
        final Intent[] next = new Intent[1];
        // The intent is removed from the queue when found, so the array keeps it for the return.
        // Each call consumes one started activity.
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    static String started(Activity activity) throws Exception {
        // Only the class name is returned, for comparing with getName() of an activity class.
        return nextStarted(activity).getComponent().getClassName();
    }

    // --- start ---

    @Test
    public void aFirstStartGoesToLogin() throws Exception {
        // 2.5 s of main-looper time lets the splash's delayed start run. With no saved user, login
        // comes next.
        ActivitySplashScreen splash = Robolectric.buildActivity(ActivitySplashScreen.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertEquals(LoginActivity.class.getName(), started(splash));
    }

    @Test
    public void aRememberedUserGoesToTheProjectsWhileTheDeviceCheckPassesAndIsLoggedOutWhenItFails() throws Exception {
        // Signing in first, then setting remember_me, makes the splash go straight to the
        // projects.
        signIn("ada@example.com", "secret1");
        GenericSharedPreferences.save(context, PREFS, "remember_me", true);
        ActivitySplashScreen splash = Robolectric.buildActivity(ActivitySplashScreen.class).setup().get();
        assertEquals(ApplicationsActivity.class.getName(), started(splash));

        // A changed saved password makes the splash's check fail. It clears the username and the
        // cached apps and goes to login.
        GenericSharedPreferences.save(context, PREFS, "password", "changed");
        splash = Robolectric.buildActivity(ActivitySplashScreen.class).setup().get();
        assertEquals(LoginActivity.class.getName(), started(splash));
        assertNull(GenericSharedPreferences.loadString(context, PREFS, "username"));
        // loadJSONObject gives an empty object for a removed key, so opt("apps") is null when the
        // cache is gone.
        assertNull(JSONSharedPreferences.loadJSONObject(context, PREFS, "response").opt("apps"));
    }

    // --- login ---

    private LoginActivity openLogin() {
        // A fresh login activity for each test, brought to resumed by setup().
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private static void type(Activity activity, String email, String password) {
        ((EditText) activity.findViewById(R.id.email)).setText(email);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
    }

    @Test
    public void signInCachesTheAnswerAndOpensTheProjectsAndAWrongPasswordShowsTheServerMessage() throws Exception {
        LoginActivity activity = openLogin();
        // The first click only shows the email and password form, which is checked to be visible.
        activity.findViewById(R.id.btnSignIn).performClick(); // home -> sign in form
        assertEquals(android.view.View.VISIBLE, activity.findViewById(R.id.mailAndPass).getVisibility());
        type(activity, "ada@example.com", "secret1");
        // Inside the try, /services/login answers with an HTML page instead of JSON. Once the
        // sign-in button is enabled again, the fields are enabled and the progress bar is gone.
        try (AutoCloseable page = TestSupport.answer("/services/login", exchange -> { // an error page, no JSON: the form comes back
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write("<html><body>Bad gateway</body></html>".getBytes("UTF-8"));
            exchange.close();
        })) {
            activity.findViewById(R.id.btnSignIn).performClick();
            // The button being enabled again marks the end of the failed request.
            waitFor(() -> activity.findViewById(R.id.btnSignIn).isEnabled());
        }
        assertTrue(activity.findViewById(R.id.email).isEnabled());
        assertEquals(android.view.View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
        // A wrong password gets the server's message shown word for word in an alert dialog.
        type(activity, "ada@example.com", "wrong1");
        activity.findViewById(R.id.btnSignIn).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Wrong e-mail or password", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        ((com.gc.materialdesign.views.CheckBox) activity.findViewById(R.id.rememberMe)).setChecked(true);
        // With remember me checked, a good sign-in caches the server's answer under response (user
        // id 7), saves remember_me and the username, and opens the projects.
        type(activity, "ada@example.com", "secret1");
        activity.findViewById(R.id.btnSignIn).performClick();
        assertEquals(ApplicationsActivity.class.getName(), started(activity));
        assertEquals("7", JSONSharedPreferences.loadJSONObject(context, PREFS, "response").getString("user_id"));
        assertTrue(GenericSharedPreferences.loadBoolean(context, PREFS, "remember_me"));
        assertEquals("ada@example.com", GenericSharedPreferences.loadString(context, PREFS, "username"));
    }

    @Test
    public void badFieldsGiveErrorsAndSendNothing() throws Exception {
        LoginActivity activity = openLogin();
        activity.findViewById(R.id.btnSignIn).performClick();
        EditText email = (EditText) activity.findViewById(R.id.email);
        EditText password = (EditText) activity.findViewById(R.id.password);
        // Each row holds the email, the password, and the field that must show an error. An empty
        // email and one without @ fail on email; a 3-character password fails on password.
        String[][] cases = {{"", "secret1", "email"}, {"ada.example.com", "secret1", "email"}, {"ada@example.com", "abc", "password"}};
        for (String[] c : cases) {
            type(activity, c[0], c[1]);
            activity.findViewById(R.id.btnSignIn).performClick();
            assertNotNull((c[2].equals("email") ? email : password).getError());
            // The button stays enabled, so no request was started; a request disables it, as the
            // earlier test waits for it to come back.
            assertTrue(activity.findViewById(R.id.btnSignIn).isEnabled()); // no request started
        }
        shadowOf(Looper.getMainLooper()).idle();
        // After the main queue has run, nothing is cached, which confirms that no sign-in reached
        // the server.
        assertNull(JSONSharedPreferences.loadJSONObject(context, PREFS, "response").opt("apps"));
    }

    private static String simpleDialogMessage(LoginActivity activity) throws Exception {
        // Dialog fragments tagged simple_dialog carry their text in the message argument. Removing
        // the dialog at once makes the next lookup find a new dialog, not this one.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("simple_dialog") != null);
        Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag("simple_dialog");
        String message = dialog.getArguments().getCharSequence("message").toString();
        activity.getSupportFragmentManager().beginTransaction().remove(dialog).commitNow();
        return message;
    }

    @Test
    public void registerAndForgotReachTheServerAndShowItsAnswer() throws Exception {
        LoginActivity activity = openLogin();
        activity.findViewById(R.id.btnSignUp).performClick(); // home -> register form
        // The register button stays disabled until the terms box is checked.
        assertFalse(activity.findViewById(R.id.btnSignUp).isEnabled());
        ((com.gc.materialdesign.views.CheckBox) activity.findViewById(R.id.termsAccept)).setChecked(true);
        type(activity, "new.user@example.com", "secret9");
        activity.findViewById(R.id.btnSignUp).performClick();
        // A first registration gets the server's welcome in a simple dialog.
        assertEquals("Welcome! You can sign in now", simpleDialogMessage(activity));

        // Registering the same address a second time gets the server's duplicate message in an
        // alert dialog instead.
        activity.findViewById(R.id.btnSignUp).performClick();
        ((com.gc.materialdesign.views.CheckBox) activity.findViewById(R.id.termsAccept)).setChecked(true);
        type(activity, "new.user@example.com", "secret9");
        activity.findViewById(R.id.btnSignUp).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("This e-mail address is already registered",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // The forgot link reuses the sign-in button to send the reset request, with the password
        // left empty.
        activity.findViewById(R.id.textViewForgot).performClick();
        type(activity, "nobody@example.com", "");
        activity.findViewById(R.id.btnSignIn).performClick();
        // An unknown address and a known one each get the server's own message in a simple dialog.
        assertEquals("No account has this e-mail address", simpleDialogMessage(activity));
        type(activity, "ada@example.com", "");
        activity.findViewById(R.id.btnSignIn).performClick();
        assertEquals("We sent you an e-mail to reset your password", simpleDialogMessage(activity));
    }

    @Test
    public void termsLinkShowsTheTerms() throws Exception {
        LoginActivity activity = openLogin();
        // The terms open in an HTML dialog's WebView, whose loaded data must contain the heading.
        activity.findViewById(R.id.textViewTerms).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        android.webkit.WebView web = (android.webkit.WebView) dialog.findViewById(com.github.jjobes.htmldialog.R.id.webView);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("Terms and conditions"));
    }

    @Test
    public void mobAuthResultLeadsToTheProjects() throws Exception {
        // Registering the external sign-in app with a launcher filter makes the login screen turn
        // its sign-up button into that app's login button.
        ComponentName mobAuth = new ComponentName("com.enel.in.wfm.mobauth", "com.enel.in.wfm.mobauth.Main");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(mobAuth);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(mobAuth, launcher);

        LoginActivity activity = openLogin();
        Button mobAuthButton = (Button) activity.findViewById(R.id.btnSignUp);
        assertEquals("MobAuth login", mobAuthButton.getText().toString());
        mobAuthButton.performClick();
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.enel.in.wfm.mobauth", request.getComponent().getPackageName());
        // The result carries the register number, name and token under these extra keys. X0000 is
        // one the backend does not know.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent() // an unknown number: the user may try again
                .putExtra("requestRegisteNumber", "X0000").putExtra("requestName", "Nobody").putExtra("requestToken", "t"));
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("simple_dialog") != null);
        assertTrue(mobAuthButton.isEnabled());
        mobAuthButton.performClick();
        request = shadowOf(activity).getNextStartedActivity();
        // A known register number signs in, is saved, and leaves 3 apps in the cached response.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("requestRegisteNumber", "E1001").putExtra("requestName", "Ada Byron").putExtra("requestToken", "t"));
        assertEquals(ApplicationsActivity.class.getName(), started(activity));
        assertEquals("E1001", GenericSharedPreferences.loadString(context, PREFS, "register_number"));
        assertEquals(3, JSONSharedPreferences.loadJSONObject(context, PREFS, "response").getJSONArray("apps").length());

        // the project list refreshes through the register number login
        JSONSharedPreferences.saveJSONObject(context, PREFS, "response", new JSONObject("{\"apps\":[]}"));
        // With the cached apps emptied, the projects screen fetches them again and all 3 come
        // back.
        ApplicationsActivity projects = Robolectric.buildActivity(ApplicationsActivity.class).setup().get();
        waitFor(() -> list(projects).getAdapter().getCount() == 3);
        assertEquals(3, JSONSharedPreferences.loadJSONObject(context, PREFS, "response").getJSONArray("apps").length());
        // the refreshed answer still holds the user: the profile shows their names
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        assertEquals("Ada", ((TextView) profile.findViewById(R.id.userFirstName)).getText().toString());
    }

    @Test
    public void theDemoCopiesItsFilesAndOpensTheIntroThenArInDemoMode() throws Exception {
        LoginActivity activity = openLogin();
        // Without intro_viewed, the demo goes through the intro. Its next_class extra names AR,
        // and demo_mode is passed on.
        activity.findViewById(R.id.btnDemo).performClick();
        Intent intro = nextStarted(activity);
        assertEquals(AppIntroActivity.class.getName(), intro.getComponent().getClassName());
        assertEquals("com.telvato.marko.ARActivity", intro.getStringExtra("next_class"));
        assertTrue(intro.getBooleanExtra("demo_mode", false));
        // The demo's files are copied into app_1000 under the files directory, and each must be
        // non-empty.
        File demo = new File(context.getFilesDir(), "app_1000");
        for (String name : new String[]{"demo_dataset.xml", "demo_dataset.dat", "demo_target1.png", "demo_target2.png",
                "demo_arrow.png", "demo_manual.pdf", "demo_video.mp4"}) {
            assertTrue(name, new File(demo, name).length() > 0);
        }
        // Once intro_viewed is set, the demo opens AR directly.
        GenericSharedPreferences.save(context, PREFS, "intro_viewed", true);
        activity.findViewById(R.id.btnDemo).performClick();
        Intent ar = nextStarted(activity);
        assertEquals(ARActivity.class.getName(), ar.getComponent().getClassName());
        assertTrue(ar.getBooleanExtra("demo_mode", false));
    }

    // --- project list, drawer, detail ---

    private ApplicationsActivity openProjects(String email, String password) throws Exception {
        signIn(email, password);
        ApplicationsActivity activity = Robolectric.buildActivity(ApplicationsActivity.class).setup().get();
        // Loading is over when the loading text is gone from the layout or its grandparent, the
        // overlay holding it, is no longer visible.
        waitFor(() -> activity.findViewById(R.id.textViewLoad) == null
                || ((android.view.View) activity.findViewById(R.id.textViewLoad).getParent().getParent()).getVisibility() != android.view.View.VISIBLE);
        return activity;
    }

    private static MaterialStaggeredGridView list(Activity activity) {
        return (MaterialStaggeredGridView) activity.findViewById(R.id.material_listview);
    }

    @Test
    public void theListShowsTheCachedCardsRefreshesAndShowsTheEmptyView() throws Exception {
        JSONObject response = signIn("ada@example.com", "secret1");
        JSONArray apps = response.getJSONArray("apps");
        // Only the first app is kept. Removing index 2 before index 1 keeps the second index
        // pointing at the right entry.
        apps.remove(2);
        apps.remove(1);
        JSONSharedPreferences.saveJSONObject(context, PREFS, "response", response);
        android.net.ConnectivityManager connectivity = (android.net.ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so it can be restored after the offline start.
        android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null); // offline: the cached cards only
        ApplicationsActivity activity = Robolectric.buildActivity(ApplicationsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Offline, only the one cached card shows.
        assertEquals(1, list(activity).getAdapter().getCount());
        shadowOf(connectivity).setActiveNetworkInfo(network);
        // Back online, reload fetches all 3 apps; card 1 is the warehouse project with its
        // description.
        shadowOf(activity).clickMenuItem(R.id.action_reload);
        waitFor(() -> list(activity).getAdapter().getCount() == 3);
        assertEquals("Warehouse", list(activity).getCard(1).getTitle());
        assertEquals("Shelves recognised offline.", ((TextView) list(activity).getAdapter().getView(1, null, list(activity))
                .findViewById(R.id.projectDescription)).getText().toString());

        // An account with no apps shows the error view. Its child at index 2 starts the video
        // player with the app's video URL.
        ApplicationsActivity empty = openProjects("empty@example.com", "secret2");
        assertEquals(0, list(empty).getAdapter().getCount());
        assertEquals(android.view.View.VISIBLE, empty.findViewById(R.id.error_view).getVisibility());
        ((android.view.ViewGroup) empty.findViewById(R.id.error_view)).getChildAt(2).performClick(); // "what is"
        Intent video = nextStarted(empty);
        assertEquals(VideoPlayerActivity.class.getName(), video.getComponent().getClassName());
        assertEquals(context.getString(R.string.url_marko_video), video.getStringExtra("url_video"));
    }

    @Test
    public void aTapDownloadsTheProjectAndOpensArThroughTheIntroTheFirstTime() throws Exception {
        ApplicationsActivity activity = openProjects("ada@example.com", "secret1");
        MaterialStaggeredGridView list = list(activity);
        // The first tap on project 12 downloads its files into app_12 and, without intro_viewed,
        // starts the intro.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent intro = nextStarted(activity);
        assertEquals(AppIntroActivity.class.getName(), intro.getComponent().getClassName());
        File folder = new File(context.getFilesDir(), "app_12");
        for (String name : new String[]{"valve.png", "panel.png", "arrow.png", "label.png", "video_preview.png", "note.png",
                "manual.pdf", "intro.mp4", "guide.mp3"}) {
            assertTrue(name, new File(folder, name).length() > 0);
        }
        // app holds the tapped position, 0, and saved_app_id holds the project's id, 12.
        assertEquals(0, GenericSharedPreferences.loadInt(context, PREFS, "app"));
        assertEquals(12, GenericSharedPreferences.loadInt(context, PREFS, "saved_app_id"));

        GenericSharedPreferences.save(context, PREFS, "intro_viewed", true);
        // Position 1 is project 13. Its dataset ends up in app_13, and with the intro already
        // seen, AR opens directly.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1); // the offline project
        assertEquals(ARActivity.class.getName(), started(activity));
        assertTrue(new File(context.getFilesDir(), "app_13/warehouse_dataset.xml").isFile());

        // a later download counts only its own files: note.png is 214 of the project's 12741 bytes
        assertTrue(new File(folder, "note.png").delete());
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertEquals(ARActivity.class.getName(), started(activity));
        // 214 of 12741 bytes is about 1.68%, shown as 1%, so the percentage is cut down, not
        // rounded.
        assertEquals("1%", ((TextView) activity.findViewById(R.id.textViewLoad)).getText().toString());

        // offline, the chosen project of two targets opens once, and is the one AR reads
        GenericSharedPreferences.save(context, PREFS, "app", 1);
        // Offline, with app set to 1, a tap on card 0 opens AR exactly once. No second intent is
        // queued, and app is reset to 0, the tapped card.
        offline();
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertEquals(ARActivity.class.getName(), started(activity));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(0, GenericSharedPreferences.loadInt(context, PREFS, "app"));
    }

    private void offline() {
        shadowOf((android.net.ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    @Test
    public void theRememberedProjectReopensAndInfoOpensTheDetailWhoseStartOpensAr() throws Exception {
        // remember_project with saved_app_id 13 makes the projects screen open AR for that project
        // right after loading, with app set to its position, 1.
        GenericSharedPreferences.save(context, PREFS, "remember_project", true);
        GenericSharedPreferences.save(context, PREFS, "saved_app_id", 13);
        GenericSharedPreferences.save(context, PREFS, "intro_viewed", true);
        ApplicationsActivity activity = openProjects("ada@example.com", "secret1");
        assertEquals(ARActivity.class.getName(), started(activity));
        assertEquals(1, GenericSharedPreferences.loadInt(context, PREFS, "app"));

        MaterialStaggeredGridView list = list(activity);
        // The info button of card 0 opens the detail screen, which is then built from that same
        // intent so its extras apply.
        list.getAdapter().getView(0, null, list).findViewById(R.id.infoButton).performClick();
        Intent detail = nextStarted(activity);
        assertEquals(ProjectDetailActivity.class.getName(), detail.getComponent().getClassName());
        ProjectDetailActivity detailActivity = Robolectric.buildActivity(ProjectDetailActivity.class, detail).setup().get();
        assertEquals("Plant tour", ((TextView) detailActivity.findViewById(R.id.projectTitle)).getText().toString());
        // The subtitle counts the project's targets.
        assertEquals("2 targets", ((TextView) detailActivity.findViewById(R.id.projectSubtitle)).getText().toString());
        detailActivity.findViewById(R.id.buttonStart).performClick();
        assertEquals(ARActivity.class.getName(), started(detailActivity));
        // Start downloads the project's files, its video and audio among them, before opening AR.
        assertTrue(new File(context.getFilesDir(), "app_12/intro.mp4").isFile());
        assertTrue(new File(context.getFilesDir(), "app_12/guide.mp3").isFile());

        offline(); // Start opens AR once
        detailActivity = Robolectric.buildActivity(ProjectDetailActivity.class, detail).setup().get();
        detailActivity.findViewById(R.id.buttonStart).performClick();
        assertEquals(ARActivity.class.getName(), started(detailActivity));
        // Offline, Start must not queue a second AR start.
        assertNull(shadowOf(detailActivity).getNextStartedActivity());
    }

    private static void drawerRow(ApplicationsActivity activity, int row) {
        // The drawer fragment's view is the ListView itself, and row clicks go through its
        // adapter's views.
        android.widget.ListView drawer = (android.widget.ListView) activity.getSupportFragmentManager()
                .findFragmentById(R.id.navigation_drawer).getView();
        drawer.performItemClick(drawer.getAdapter().getView(row, null, drawer), row, row);
    }

    @Test
    public void eachDrawerRowDoesItsJobAndLogoutAsksCallsTheServerAndOpensLogin() throws Exception {
        ApplicationsActivity activity = openProjects("ada@example.com", "secret1");
        // Rows in order: 0 profile, 1 remember the project, 2 the about page (a raw resource id in
        // the url extra), 3 logout.
        drawerRow(activity, 0);
        assertEquals(ProfileActivity.class.getName(), started(activity));
        drawerRow(activity, 1);
        assertTrue(GenericSharedPreferences.loadBoolean(context, PREFS, "remember_project"));
        drawerRow(activity, 2);
        Intent about = nextStarted(activity);
        assertEquals(SaWebViewActivity.class.getName(), about.getComponent().getClassName());
        assertEquals(R.raw.about, about.getIntExtra("url", 0));

        // Logout first asks in an AlertDialog. Its positive button clears the username and the
        // cached apps, then opens login.
        drawerRow(activity, 3);
        shadowOf(Looper.getMainLooper()).idle();
        android.support.v7.app.AlertDialog confirm = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(context.getString(R.string.alert_logout),
                ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        confirm.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(LoginActivity.class.getName(), started(activity));
        assertNull(GenericSharedPreferences.loadString(context, PREFS, "username"));
        assertNull(JSONSharedPreferences.loadJSONObject(context, PREFS, "response").opt("apps"));
    }

    @Test
    public void doubleBackExits() throws Exception {
        ApplicationsActivity activity = openProjects("ada@example.com", "secret1");
        // The first back press leaves the activity running; the second one in a row finishes it.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
