/*
 * Drives the app through one session under Robolectric. It prints the backend's description,
 * grants camera and storage permissions, then builds each activity from the intent the previous
 * one started, fills in or taps its views, and prints what each screen shows. Between screens it
 * waits for asynchronous work with waitFor or runs the main looper. It reaches the AR fragment's
 * renderer by reflection so that the renderer tracks the cloud target shown to the camera.
 */
package com.telvato.marko;

import static com.telvato.marko.TestSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.peldavan.materialList.view.MaterialStaggeredGridView;
import com.qualcomm.vuforia.CameraDevice;
import com.qualcomm.vuforia.State;
import com.qualcomm.vuforia.Vuforia;
import com.telvato.marko.app.CloudRecognition.CloudRecoRenderer;
import com.telvato.marko.ui.ActivityList.ActivitySplashScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;

/**
 * The app's start (not a test): the backend replacement, then the app in its host, Robolectric,
 * from the launcher activity, following each activity it starts through a user's steps, printing
 * what each screen shows. Run with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    private static void show(String screen, String... lines) {
        System.out.println("== " + screen);
        for (String line : lines) {
            System.out.println("   " + line);
        }
    }

    private static String text(Activity activity, int id) {
        View view = activity.findViewById(id);
        // A hidden view prints as "(hidden)" instead of its text. When visible, the id must name a
        // TextView, or the cast fails.
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "(hidden)";
    }

    /** Builds and shows the next activity the screen started. */
    private static Activity follow(final Activity from) throws Exception {
        // getNextStartedActivity removes the intent it returns, so the lambda keeps the one it
        // found in this array instead of fetching it a second time. A local array also gets round
        // the lambda's need for effectively final captures.
        final Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        // The class comes from the intent's component, so only explicit intents can be followed.
        Class<? extends Activity> type = Class.forName(next[0].getComponent().getClassName()).asSubclass(Activity.class);
        // Passing the intent gives the new activity its extras; setup() carries it through create,
        // start and resume and makes it visible.
        return Robolectric.buildActivity(type, next[0]).setup().get();
    }

    private static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point, 50 ms apart, form a tap for the gesture detectors
        // behind the view.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Runs the work queued on the main thread, so effects of the tap are in place before the
        // caller reads the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void start() throws Exception {
        show("backend", TestSupport.base());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        Activity splash = Robolectric.buildActivity(ActivitySplashScreen.class).setup().get();
        show("splash screen", "logo, then the sign in after 2.5 s");
        // Advances the main looper's clock by the splash delay, so its delayed start of the next
        // activity runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));

        final Activity login = follow(splash);
        show("login", "buttons: " + text(login, R.id.btnSignIn) + " / " + text(login, R.id.btnSignUp) + " / "
                + text(login, R.id.btnDemo), "link: " + text(login, R.id.textViewSite));
        // The first click only turns the home screen into the sign-in form. The second click,
        // after typing, submits it.
        login.findViewById(R.id.btnSignIn).performClick();
        ((TextView) login.findViewById(R.id.email)).setText("ada@example.com");
        ((TextView) login.findViewById(R.id.password)).setText("secret1");
        show("login form", "typed ada@example.com and a password, tapped " + text(login, R.id.btnSignIn));
        login.findViewById(R.id.btnSignIn).performClick();

        final Activity projects = follow(login);
        final MaterialStaggeredGridView list = (MaterialStaggeredGridView) projects.findViewById(R.id.material_listview);
        // The cards arrive asynchronously, so the list is read only once the adapter holds at
        // least one.
        waitFor(() -> list.getAdapter().getCount() > 0);
        String[] cards = new String[list.getAdapter().getCount()];
        for (int i = 0; i < cards.length; i++) {
            cards[i] = "card: " + list.getCard(i).getTitle() + " - " + list.getCard(i).getDescription();
        }
        show("projects", cards);
        // Clicking the first card starts the intro on the way to AR.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);

        Activity intro = follow(projects);
        show("intro", getResources().getStringArray(R.array.help_elements));
        // The intro library's done button leads on to the AR activity.
        intro.findViewById(com.github.paolorotolo.appintro.R.id.done).performClick();

        final ARActivity ar = (ARActivity) follow(intro);
        // mRenderer is private and set only after the AR fragment has started, so it is read by
        // reflection once it is no longer null.
        final Field rendererField = com.telvato.marko.app.CloudRecognition.CloudRecoFragment.class.getDeclaredField("mRenderer");
        rendererField.setAccessible(true);
        final Object fragment = ar.getSupportFragmentManager().findFragmentById(R.id.container);
        waitFor(() -> rendererField.get(fragment) != null);
        show("augmented reality", "hint: " + text(ar, R.id.tapToFocus));
        // Puts the target with this id and title in front of the camera; the tap on the main view
        // that follows starts a scan.
        CameraDevice.getInstance().showCloudTarget("cloud-valve", "Main valve");
        View screen = ar.findViewById(R.id.mainView);
        tap(screen, 5, 5);
        show("augmented reality", "the valve is in front of the camera; tapped the screen to scan; hint: "
                + text(ar, R.id.tapToFocus));
        // Tracking starts only after the lock button has become visible.
        waitFor(() -> ar.findViewById(R.id.lockButton).getVisibility() == View.VISIBLE);
        CloudRecoRenderer renderer = (CloudRecoRenderer) rendererField.get(fragment);
        Method track = CloudRecoRenderer.class.getDeclaredMethod("track", State.class);
        track.setAccessible(true);
        // Calls the private track method once with the state from Vuforia.begin(); the children of
        // the step container are counted after that.
        track.invoke(renderer, Vuforia.begin());
        show("augmented reality", "recognised: Main valve, steps: "
                + ((ViewGroup) ar.findViewById(R.id.stepContainer)).getChildCount());

        // The tap aims at point 70,70 of a 400 by 300 area fitted to the screen by the smaller
        // ratio and centred. Example: an 800 by 480 screen gives scale 1.6, offsets 80 and 0, so
        // the tap lands at 192,112.
        float scale = Math.min(screen.getWidth() / 400f, screen.getHeight() / 300f);
        tap(screen, (screen.getWidth() - 400 * scale) / 2 + 70 * scale, (screen.getHeight() - 300 * scale) / 2 + 70 * scale);
        show("content panel", "title: " + text(ar, R.id.titleAction), "description: " + text(ar, R.id.descriptionAction),
                "button: " + text(ar, R.id.buttonAction));
        // The action button of the content panel starts the document screen.
        ar.findViewById(R.id.buttonAction).performClick();

        final Activity pdf = follow(ar);
        final ViewGroup dots = (ViewGroup) pdf.findViewById(R.id.dotsLayout);
        // The dots, one per page, are counted only after some have been added.
        waitFor(() -> dots.getChildCount() > 0);
        show("document", "the manual, " + dots.getChildCount() + " pages");
    }

    /**
     * The test class has no Context of its own, so resources come from the Robolectric
     * application.
     */
    private static android.content.res.Resources getResources() {
        return RuntimeEnvironment.getApplication().getResources();
    }
}
