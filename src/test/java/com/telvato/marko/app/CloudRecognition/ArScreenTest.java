/*
 * Robolectric tests of the AR screen. ARActivity hosts a CloudRecoFragment, and every test reads
 * that fragment's private renderer by reflection, waiting until it exists before acting.
 * CameraDevice's showNothing, showCloudTarget and showDatasetTarget decide what the camera
 * reports. frame() runs the renderer's per-frame tracking and then the main looper, so UI changes
 * posted during tracking take effect. The controller from openAr is kept in a field so that @After
 * can pause, stop and destroy the activity after every test.
 */
package com.telvato.marko.app.CloudRecognition;

import static com.telvato.marko.TestSupport.PREFS;
import static com.telvato.marko.TestSupport.signIn;
import static com.telvato.marko.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qualcomm.vuforia.CameraDevice;
import com.qualcomm.vuforia.Vuforia;
import com.telvato.marko.ARActivity;
import com.telvato.marko.ApplicationsActivity;
import com.telvato.marko.MyWebViewActivity;
import com.telvato.marko.OverlayImageFragment;
import com.telvato.marko.PDFActivity;
import com.telvato.marko.R;
import com.telvato.marko.TargetsActivity;
import com.telvato.marko.classes.Contents;
import com.telvato.marko.utils.GenericSharedPreferences;
import com.telvato.marko.utils.JSONSharedPreferences;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class ArScreenTest {

    private final Application context = RuntimeEnvironment.getApplication();
    private ActivityController<ARActivity> controller;

    @Before
    public void nothingInFrontOfTheCamera() {
        // Every test starts with nothing in view until it chooses a target.
        CameraDevice.getInstance().showNothing();
    }

    @After
    public void closeTheSession() {
        if (controller != null) {
            // The calls follow the lifecycle order, pause before stop before destroy.
            controller.pause().stop().destroy();
        }
    }

    private ARActivity openAr(Intent intent) throws Exception {
        controller = Robolectric.buildActivity(ARActivity.class, intent).setup();
        final ARActivity activity = controller.get();
        // The renderer field is set after setup, so everything else waits until it is not null.
        waitFor(() -> renderer(activity) != null);
        return activity;
    }

    private static CloudRecoFragment fragment(ARActivity activity) {
        return (CloudRecoFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static CloudRecoRenderer renderer(ARActivity activity) throws Exception {
        // The private field is read by its name, mRenderer.
        Field field = CloudRecoFragment.class.getDeclaredField("mRenderer");
        field.setAccessible(true);
        return (CloudRecoRenderer) field.get(fragment(activity));
    }

    /** A frame drawn: what the GL thread does first in each frame. */
    private static void frame(ARActivity activity) throws Exception {
        // Passes the state from Vuforia.begin() to track, as each frame's first step.
        renderer(activity).track(Vuforia.begin());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void tap(ARActivity activity, float x, float y) {
        View view = activity.findViewById(R.id.mainView);
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point 50 ms apart make one tap.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the middle of a content of the recognised target (400 x 300), which fills the view. */
    private static void tapContent(ARActivity activity, float x, float y) {
        View view = activity.findViewById(R.id.mainView);
        // The 400 by 300 target is scaled to fit and centred in the view. For an 800 by 900 view,
        // the scale is min(2, 3) = 2 and the target is drawn 800 by 600 starting at y = 150, so a
        // content at (70, 70) is tapped at (140, 290).
        float scale = Math.min(view.getWidth() / 400f, view.getHeight() / 300f);
        tap(activity, (view.getWidth() - 400 * scale) / 2 + x * scale, (view.getHeight() - 300 * scale) / 2 + y * scale);
    }

    private static int visibility(ARActivity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    private static String started(ARActivity activity) throws Exception {
        // A one-element array lets the lambda keep the intent it found while waitFor polls for it.
        final Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0].getComponent().getClassName();
    }

    private ARActivity recogniseTheValve() throws Exception {
        signIn("ada@example.com", "secret1");
        return recogniseTheCachedValve();
    }

    private ARActivity recogniseTheCachedValve() throws Exception {
        final ARActivity activity = openAr(new Intent());
        // Before recognition the tap-to-focus hint shows. A tap hides it and starts the cloud
        // search, which finds "cloud-valve", and the lock button appears.
        assertEquals(View.VISIBLE, visibility(activity, R.id.tapToFocus));
        CameraDevice.getInstance().showCloudTarget("cloud-valve", "Main valve");
        tap(activity, 5, 5);
        assertEquals(View.GONE, visibility(activity, R.id.tapToFocus));
        waitFor(() -> visibility(activity, R.id.lockButton) == View.VISIBLE);
        // One frame draws the recognised target, so its steps and contents are in place when this
        // returns.
        frame(activity);
        return activity;
    }

    @Test
    public void aRecognisedCloudTargetShowsItsStepsAndDownloadsItsContents() throws Exception {
        ARActivity activity = recogniseTheValve();
        assertEquals(View.VISIBLE, visibility(activity, R.id.nextButton));
        assertEquals(2, ((ViewGroup) activity.findViewById(R.id.stepContainer)).getChildCount());
        // The contents' images are downloaded into app_12 in the background, so the test waits for
        // both files.
        waitFor(() -> new File(context.getFilesDir(), "app_12/arrow.png").isFile()
                && new File(context.getFilesDir(), "app_12/label.png").isFile());
        assertTrue(renderer(activity).targetized);
        // Point (1, 1) falls on no content, so no content is returned.
        assertEquals(null, renderer(activity).getContentTapped(1, 1));
    }

    private static String lastPathEvent(Application context) throws Exception {
        JSONArray events = new JSONArray(GenericSharedPreferences.loadString(context, PREFS, "analytics"));
        JSONObject path = events.getJSONObject(events.length() - 1);
        assertEquals("path", path.getString("event"));
        // Gives the last path event as "previous>current", for example "51>52".
        return path.getString("previous_step_id") + ">" + path.getString("step_id");
    }

    @Test
    public void swipeNextAndStepButtonsChangeTheStepAndRecordThePath() throws Exception {
        ARActivity activity = recogniseTheValve();
        activity.findViewById(R.id.nextButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("51>52", lastPathEvent(context));
        ((ViewGroup) activity.findViewById(R.id.stepContainer)).getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("52>51", lastPathEvent(context));

        // A left swipe from x 250 to x 40 within 40 ms moves to the next step, the same as the
        // next button, and records 51>52 again.
        View view = activity.findViewById(R.id.mainView);
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 250, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, 150, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, 40, 100, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("51>52", lastPathEvent(context));
    }

    @Test
    public void tappedContentsRunTheirActionOrOpenThePanel() throws Exception {
        // Signs in with content 97 added at (130, 100) on the valve's first step.
        com.telvato.marko.TestSupport.signInWithTwoActionsOnTheValve();
        ARActivity activity = recogniseTheCachedValve();
        tapContent(activity, 290, 60); // "Safety page": no infos, one html action
        assertEquals(MyWebViewActivity.class.getName(), started(activity));

        tapContent(activity, 190, 130); // two actions: a button each
        ViewGroup panel = (ViewGroup) activity.findViewById(R.id.contentDescrContainer);
        // Two actions give the panel five children, one button per action.
        assertEquals(5, panel.getChildCount());
        ((com.telvato.marko.ui.SlidingLayer) activity.findViewById(R.id.slidingLayerAction)).closeLayer(false); // it covered the Manual
        tapContent(activity, 70, 70); // "Manual": infos and one pdf action, and no other button
        waitFor(() -> ((com.telvato.marko.ui.SlidingLayer) activity.findViewById(R.id.slidingLayerAction)).isOpened());
        assertEquals(3, panel.getChildCount());
        assertEquals("Manual", ((TextView) activity.findViewById(R.id.titleAction)).getText().toString());
        // With a single action, the Open button is labelled with the content's name.
        assertEquals("Manual", ((TextView) activity.findViewById(R.id.buttonAction)).getText().toString());
        activity.findViewById(R.id.buttonAction).performClick();
        assertEquals(PDFActivity.class.getName(), started(activity));
    }

    @Test
    public void audioShowsItsPanelAndTogglesAndAVideoDoubleTapGoesFullScreen() throws Exception {
        JSONObject response = signIn("ada@example.com", "secret1"); // the audio guide of step 2 plays by itself
        // Content 1 of step 2 is the audio guide; setting autoplay to "1" makes it start when that
        // step opens.
        response.getJSONArray("apps").getJSONObject(0).getJSONArray("targets").getJSONObject(0).getJSONArray("steps")
                .getJSONObject(1).getJSONArray("contents").getJSONObject(1).getJSONObject("mediaFile").put("autoplay", "1");
        JSONSharedPreferences.saveJSONObject(context, PREFS, "response", response);
        ARActivity activity = recogniseTheCachedValve();
        File folder = new File(context.getFilesDir(), "app_12");
        for (String name : new String[]{"guide.mp3", "intro.mp4"}) {
            FileUtils.copyFile(new File("stubs/backend/files", name), new File(folder, name));
            for (String path : new String[]{folder + "/" + name, folder + "//" + name}) { // as the player and the audio name it
                // Registers each file with a 3000 ms duration and no preparation delay, because
                // ShadowMediaPlayer cannot prepare a data source it has no info for.
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, Uri.parse(path)), new ShadowMediaPlayer.MediaInfo(3000, 0));
            }
        }
        // Moving to step 2 starts the guide, so the audio panel shows with the pause icon.
        activity.findViewById(R.id.nextButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, visibility(activity, R.id.audioPanel)); // playing
        assertEquals(R.drawable.ic_action_pause,
                shadowOf(activity.findViewById(R.id.playPauseButton).getBackground()).getCreatedFromResId());
        tapContent(activity, 330, 230); // the audio guide
        // Tapping the guide while it plays pauses it and swaps the icon to play.
        assertEquals(R.drawable.ic_action_play,
                shadowOf(activity.findViewById(R.id.playPauseButton).getBackground()).getCreatedFromResId());

        tapContent(activity, 180, 160); // the video, twice: the audio stops
        tapContent(activity, 180, 160);
        // Two taps on the video open FullscreenPlayback with the path of intro.mp4 in app_12 and
        // hide the audio panel.
        Intent fullscreen = shadowOf(activity).getNextStartedActivity();
        assertEquals(FullscreenPlayback.class.getName(), fullscreen.getComponent().getClassName());
        assertEquals(new File(folder, "intro.mp4"), new File(fullscreen.getStringExtra("movieName")));
        assertEquals(View.GONE, visibility(activity, R.id.audioPanel));

        tapContent(activity, 330, 230); // the audio guide again
        assertEquals(View.VISIBLE, visibility(activity, R.id.audioPanel));
        // Tapping the guide again shows its panel and plays it, with the pause icon.
        assertEquals(R.drawable.ic_action_pause,
                shadowOf(activity.findViewById(R.id.playPauseButton).getBackground()).getCreatedFromResId());
    }

    @Test
    public void aVideoDownloadCutShortOpensNoViewer() throws Exception {
        JSONObject response = signIn("ada@example.com", "secret1");
        // Content 1 of the first step is the "Safety page"; its first action becomes a video on
        // the backend.
        JSONObject action = response.getJSONArray("apps").getJSONObject(0).getJSONArray("targets").getJSONObject(0)
                .getJSONArray("steps").getJSONObject(0).getJSONArray("contents").getJSONObject(1)
                .getJSONArray("actions").getJSONObject(0);
        action.put("url", com.telvato.marko.TestSupport.base() + "/files/clip.avi").getJSONObject("type").put("mime", "video/x-msvideo");
        JSONSharedPreferences.saveJSONObject(context, PREFS, "response", response);
        ARActivity activity;
        // The dropped connection applies only inside this block, and closing it routes
        // /files/clip.avi back to the normal handler.
        try (AutoCloseable cut = com.telvato.marko.TestSupport.answer("/files/clip.avi", com.telvato.marko.TestSupport::cutShort)) {
            activity = recogniseTheCachedValve();
            tapContent(activity, 290, 60); // "Safety page", now a video to download
            // The failure is reported by a toast, so the test waits for one to appear.
            waitFor(() -> ShadowToast.getLatestToast() != null);
        }
        assertEquals(context.getString(R.string.UPDATE_ERROR_NO_NETWORK_CONNECTION_DESC), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // After the failure no viewer is started and no partial clip is left under marko/video.
        assertTrue(!new File(android.os.Environment.getExternalStorageDirectory(), "marko/video/clip.avi").exists());
    }

    @Test
    public void theButtonsToggleTheFlashOpenTheTargetsTheOverlayAndExit() throws Exception {
        ARActivity activity = recogniseTheValve();
        activity.findViewById(R.id.flashButton).performClick();
        // Each click on the flash button flips the torch, on and then off.
        assertTrue(CameraDevice.getInstance().isFlashTorchOn());
        activity.findViewById(R.id.flashButton).performClick();
        assertTrue(!CameraDevice.getInstance().isFlashTorchOn());

        activity.findViewById(R.id.targetsButton).performClick();
        assertEquals(TargetsActivity.class.getName(), started(activity));

        // The lock button swaps the container to OverlayImageFragment, and back brings the
        // recognition fragment and the lock button back.
        activity.findViewById(R.id.lockButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment overlay = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(overlay instanceof OverlayImageFragment);
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof CloudRecoFragment);
        assertEquals(View.VISIBLE, visibility(activity, R.id.lockButton));

        controller.recreate(); // a rotation: back still closes a popup
        // recreate builds a new activity instance, so it must be read from the controller again.
        activity = controller.get();
        activity.popup(0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof CloudRecoFragment);

        activity.findViewById(R.id.exitButton).performClick();
        assertEquals(ApplicationsActivity.class.getName(), started(activity));
        // Exit clears the selected project to -1, opens the applications screen and finishes this
        // activity.
        assertEquals(-1, GenericSharedPreferences.loadInt(context, PREFS, "app"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anOfflineProjectIsRecognisedFromItsDataset() throws Exception {
        signIn("ada@example.com", "secret1");
        // Project index 1 has its dataset in app_13 and is recognised offline from a frame alone,
        // with no tap.
        GenericSharedPreferences.save(context, PREFS, "app", 1);
        File folder = new File(context.getFilesDir(), "app_13");
        FileUtils.copyFile(new File("stubs/backend/files/warehouse_dataset.xml"), new File(folder, "warehouse_dataset.xml"));
        ARActivity activity = openAr(new Intent());
        CameraDevice.getInstance().showDatasetTarget("shelf");
        frame(activity);
        assertEquals(View.VISIBLE, visibility(activity, R.id.lockButton));
        assertTrue(renderer(activity).targetized);
        CameraDevice.getInstance().showNothing();
        frame(activity);
        // Once the target leaves view, the next frame hides the lock button.
        assertEquals(View.GONE, visibility(activity, R.id.lockButton));
    }

    @Test
    public void theDemoIsRecognisedFromItsDatasetAndOffersItsTargetsByMail() throws Exception {
        // The demo runs without signing in; its dataset and images come from the assets into
        // app_1000.
        File folder = new File(context.getFilesDir(), "app_1000");
        for (String name : new String[]{"demo_dataset.xml", "demo_arrow.png", "demo_label.png"}) {
            FileUtils.copyInputStreamToFile(context.getAssets().open(name), new File(folder, name));
        }
        ARActivity activity = openAr(new Intent().putExtra("demo_mode", true));
        CameraDevice.getInstance().showDatasetTarget("demo1");
        frame(activity);
        assertEquals(2, ((ViewGroup) activity.findViewById(R.id.stepContainer)).getChildCount());
        tapContent(activity, 300, 90); // the web page of the demo
        Intent web = shadowOf(activity).getNextStartedActivity();
        // The web screen opened from the demo is also started in demo mode.
        assertTrue(web.getBooleanExtra("demo_mode", false));

        activity.findViewById(R.id.buttonDemo).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The chooser wraps the mail intent, which attaches a non-empty targets.pdf as its stream.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        File targets = new File(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertEquals("targets.pdf", targets.getName());
        assertTrue(targets.length() > 0);
    }

    @Test
    public void aFinderErrorShowsOneErrorDialog() throws Exception {
        JSONObject response = signIn("ada@example.com", "secret1");
        // An empty client access key makes the cloud search fail with an authorization error.
        response.getJSONArray("apps").getJSONObject(0).put("clientAccessKey", "");
        JSONSharedPreferences.saveJSONObject(context, PREFS, "response", response);
        final ARActivity activity = openAr(new Intent());
        tap(activity, 5, 5);
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("simple_dialog") != null);
        Thread.sleep(300); // more frames, the same error
        shadowOf(Looper.getMainLooper()).idle();
        int dialogs = 0;
        // Counts the fragments tagged simple_dialog; repeated errors over later frames must still
        // leave only one dialog.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            dialogs += "simple_dialog".equals(f.getTag()) ? 1 : 0;
        }
        assertEquals(1, dialogs);
        assertEquals(context.getString(R.string.UPDATE_ERROR_AUTHORIZATION_FAILED_TITLE), activity.getSupportFragmentManager()
                .findFragmentByTag("simple_dialog").getArguments().getCharSequence("title").toString());
        // Nothing was recognised, so a tap finds no content.
        assertNull(renderer(activity).getContentTapped(100, 100));
    }
}
