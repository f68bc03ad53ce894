/*
 * Robolectric tests of the targets list and the overlay screen, driven through the signed-in state
 * that TestSupport leaves in shared preferences. Each test signs in, which caches the login answer
 * under "response". It may then edit that cached JSON and save it back before building the
 * activity, so the activity reads the edited copy. The overlay tests copy the content images into
 * the app_12 folder before building OverlayActivity, and wait for the progress wheel to hide so
 * that positions are read only after loading ends. Positions are checked as proportions of the
 * shown image width, so the checks hold for whatever width Robolectric lays out.
 */
package com.telvato.marko;

import static com.telvato.marko.TestSupport.PREFS;
import static com.telvato.marko.TestSupport.signIn;
import static com.telvato.marko.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peldavan.materialList.view.MaterialStaggeredGridView;
import com.telvato.marko.classes.Contents;
import com.telvato.marko.ui.SlidingLayer;
import com.telvato.marko.utils.GenericSharedPreferences;
import com.telvato.marko.utils.JSONSharedPreferences;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import tr.xip.errorview.ErrorView;

@RunWith(RobolectricTestRunner.class)
public class TargetsAndOverlayTest {

    /**
     * The same application context TestSupport writes to, so the preferences saved here are the
     * ones the activities read.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    private MaterialStaggeredGridView list(TargetsActivity activity) {
        return (MaterialStaggeredGridView) activity.findViewById(R.id.material_listview);
    }

    @Test
    public void targetsListShowsTheCachedTargetsAndATapOpensThatTarget() throws Exception {
        signIn("ada@example.com", "secret1");
        TargetsActivity activity = Robolectric.buildActivity(TargetsActivity.class).setup().get();
        MaterialStaggeredGridView list = list(activity);
        // The cached answer for app 0 holds two targets, and card 1 is the second of them.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Control panel", list.getCard(1).getTitle());
        assertEquals(View.GONE, activity.findViewById(R.id.error_view).getVisibility());

        // Clicks position 1 with id 1, and the started intent must carry that position as
        // targetIndex.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(OverlayActivity.class.getName(), opened.getComponent().getClassName());
        // The -1 default makes a missing extra fail the check instead of passing as 0.
        assertEquals(1, opened.getIntExtra("targetIndex", -1));
    }

    @Test
    public void reloadReplacesTheTargetsAndTheCache() throws Exception {
        JSONObject response = signIn("ada@example.com", "secret1");
        // Empties only the cached copy of the first app's targets. The backend still has them, so
        // the later reload can bring two back.
        response.getJSONArray("apps").getJSONObject(0).put("targets", new JSONArray());
        JSONSharedPreferences.saveJSONObject(context, PREFS, "response", response);
        TargetsActivity activity = Robolectric.buildActivity(TargetsActivity.class).setup().get();
        final MaterialStaggeredGridView list = list(activity);
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.error_view).getVisibility());

        shadowOf(activity).clickMenuItem(R.id.action_reload);
        // The reload finishes asynchronously; waitFor keeps running the main looper until the
        // adapter shows both targets.
        waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals(View.GONE, activity.findViewById(R.id.error_view).getVisibility());
        // The reload also overwrites the cached answer, so the saved first app holds two targets
        // again.
        assertEquals(2, JSONSharedPreferences.loadJSONObject(context, PREFS, "response")
                .getJSONArray("apps").getJSONObject(0).getJSONArray("targets").length());
    }

    @Test
    public void anEmptyRefreshShowsTheErrorView() throws Exception {
        signIn("ada@example.com", "secret1");
        // Selects the project at index 1 before the first build; with its cached targets the error
        // view stays hidden.
        GenericSharedPreferences.save(context, PREFS, "app", 1);
        TargetsActivity activity = Robolectric.buildActivity(TargetsActivity.class).setup().get();
        final ErrorView errorView = (ErrorView) activity.findViewById(R.id.error_view);
        assertEquals(View.GONE, errorView.getVisibility());
        GenericSharedPreferences.save(context, PREFS, "app", 2); // the server now answers for the empty project
        JSONObject response = JSONSharedPreferences.loadJSONObject(context, PREFS, "response");
        // JSONObject.put returns the same object, so apps[1] itself gets id "14" and that object
        // also fills index 2. Once the answer is saved, both entries carry id "14".
        response.getJSONArray("apps").put(2, response.getJSONArray("apps").getJSONObject(1).put("id", "14"));
        JSONSharedPreferences.saveJSONObject(context, PREFS, "response", response);
        // A new activity is built so that it loads the edited cache, with "app" now 2.
        activity = Robolectric.buildActivity(TargetsActivity.class).setup().get();
        final ErrorView reloaded = (ErrorView) activity.findViewById(R.id.error_view);
        ((ViewGroup) reloaded).getChildAt(1).performClick(); // retry
        // The retry's refresh comes back with no targets, so the error view turns visible and the
        // list stays empty.
        waitFor(() -> reloaded.getVisibility() == View.VISIBLE);
        assertEquals(0, list(activity).getAdapter().getCount());
    }

    /**
     * Signs in fresh. showOverlay alone keeps whatever cache a test has edited.
     */
    private OverlayActivity openOverlay(int targetIndex) throws Exception {
        signIn("ada@example.com", "secret1");
        return showOverlay(targetIndex);
    }

    private OverlayActivity showOverlay(int targetIndex) throws Exception {
        // The overlay images go into app_12 under the files directory before the activity starts,
        // so they are already on disk when the overlay loads.
        File folder = new File(context.getFilesDir(), "app_12");
        for (String name : new String[]{"valve.png", "panel.png", "arrow.png", "label.png", "video_preview.png", "note.png"}) {
            FileUtils.copyFile(new File("stubs/backend/files", name), new File(folder, name));
        }
        final OverlayActivity activity = Robolectric.buildActivity(OverlayActivity.class,
                new Intent().putExtra("targetIndex", targetIndex)).setup().get();
        // The progress wheel hides once loading ends, so later size and margin checks see the
        // laid-out views.
        waitFor(() -> activity.findViewById(R.id.progress_wheel).getVisibility() == View.GONE);
        return activity;
    }

    private static ImageView overlay(OverlayActivity activity, int i) {
        // Child 0 of targetView is the target image, and each content adds its image and then its
        // label. Content i's image is therefore at 1 + 2i; for example, i = 1 gives child 3.
        return (ImageView) ((ViewGroup) activity.findViewById(R.id.targetView)).getChildAt(1 + 2 * i);
    }

    @Test
    public void overlayPlacesStepContentsAndStepButtonsChangeStepAndRecordThePath() throws Exception {
        OverlayActivity activity = openOverlay(0);
        ViewGroup target = (ViewGroup) activity.findViewById(R.id.targetView);
        assertEquals(5, target.getChildCount()); // the target, two contents and their labels
        // Content positions are given in target units of 400 wide and 300 tall and scaled by the
        // shown width, multiplying before the integer division. For a width of 600 this gives left
        // 20*600/400 = 30, top 30*600/300 = 60 and width 100*600/400 = 150.
        int width = activity.findViewById(R.id.imageTarget).getWidth();
        RelativeLayout.LayoutParams manual = placed(activity, 0);
        assertEquals(20 * width / 400, manual.leftMargin);
        assertEquals(30 * width / 300, manual.topMargin);
        assertEquals(100 * width / 400, manual.width);
        assertEquals("Manual", ((Contents) overlay(activity, 0).getTag()).getName());

        LinearLayout steps = (LinearLayout) activity.findViewById(R.id.stepContainer);
        // The first target has two steps; clicking button 1 shows the second step, whose first
        // content is "Opening video".
        assertEquals(2, steps.getChildCount());
        steps.getChildAt(1).performClick();
        assertEquals("Opening video", ((Contents) overlay(activity, 0).getTag()).getName());
        // Analytics are kept as one JSON array string. The last entry must be the path event from
        // step 51 to 52; previous_step_id is read as a number and step_id as a string.
        JSONArray events = new JSONArray(GenericSharedPreferences.loadString(context, PREFS, "analytics"));
        JSONObject path = events.getJSONObject(events.length() - 1);
        assertEquals("path", path.getString("event"));
        assertEquals(51, path.getLong("previous_step_id"));
        assertEquals("52", path.getString("step_id"));
    }

    @Test
    public void contentsOpenThePanelOrRunTheirSingleAction() throws Exception {
        OverlayActivity activity = openOverlay(0);
        overlay(activity, 1).performClick(); // no infos, one html action: runs at once
        // A content with no infos and a single html action opens the web view at once, without the
        // panel.
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(MyWebViewActivity.class.getName(), web.getComponent().getClassName());

        overlay(activity, 0).performClick(); // infos and a pdf action: the panel with Open
        // The sliding panel opens over time, so the test waits for it before reading its texts.
        waitFor(() -> ((SlidingLayer) activity.findViewById(R.id.slidingLayerAction)).isOpened());
        assertEquals("Manual", ((TextView) activity.findViewById(R.id.titleAction)).getText().toString());
        assertEquals("Read the valve manual before opening it.",
                ((TextView) activity.findViewById(R.id.descriptionAction)).getText().toString());
        activity.findViewById(R.id.buttonAction).performClick();
        Intent pdf = shadowOf(activity).getNextStartedActivity();
        assertEquals(PDFActivity.class.getName(), pdf.getComponent().getClassName());
        // The pdf action's url is passed through as url_pdf and ends with the backend's manual
        // path.
        assertTrue(pdf.getStringExtra("url_pdf").endsWith("/files/manual.pdf"));

        // a local file without extension: the panel opens, and only Open shows the file
        JSONObject response = JSONSharedPreferences.loadJSONObject(context, PREFS, "response");
        // Points the first action of the valve's first content at a local path that has no file
        // extension.
        response.getJSONArray("apps").getJSONObject(0).getJSONArray("targets").getJSONObject(0).getJSONArray("steps")
                .getJSONObject(0).getJSONArray("contents").getJSONObject(0).getJSONArray("actions").getJSONObject(0)
                .put("url", "/sdcard/manual");
        JSONSharedPreferences.saveJSONObject(context, PREFS, "response", response);
        // showOverlay does not sign in again, so the edited url survives.
        OverlayActivity local = showOverlay(0);
        overlay(local, 0).performClick();
        waitFor(() -> ((SlidingLayer) local.findViewById(R.id.slidingLayerAction)).isOpened());
        // Opening the panel alone starts nothing; only the Open button launches the file.
        assertNull(shadowOf(local).getNextStartedActivity());
        local.findViewById(R.id.buttonAction).performClick();
        // For the local path, the started intent's data is a file Uri of that same path.
        assertEquals(android.net.Uri.fromFile(new File("/sdcard/manual")), shadowOf(local).getNextStartedActivity().getData());
    }

    @Test
    public void aContentWithSeveralActionsGetsOneButtonEachAndTheNextPanelOnlyItsOwn() throws Exception {
        // Adds a copy of the control panel's two-action content as the third content of the
        // valve's first step.
        TestSupport.signInWithTwoActionsOnTheValve();
        OverlayActivity activity = showOverlay(0);
        // Index 2 is the content added by signInWithTwoActionsOnTheValve, after "Manual" and the
        // step's second content.
        overlay(activity, 2).performClick();
        ViewGroup panel = (ViewGroup) activity.findViewById(R.id.contentDescrContainer);
        // With two actions, the panel holds five children, one button per action at 3 and 4, and
        // the single Open button is hidden.
        assertEquals(5, panel.getChildCount());
        assertEquals(View.GONE, activity.findViewById(R.id.buttonAction).getVisibility());
        assertEquals("Video", ((TextView) panel.getChildAt(3)).getText().toString());
        panel.getChildAt(4).performClick();
        assertEquals(PDFActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        overlay(activity, 0).performClick(); // "Manual": one action
        // Opening "Manual" next drops the other content's action buttons, leaving three children,
        // and shows Open again.
        assertEquals(3, panel.getChildCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonAction).getVisibility());
    }

    private static RelativeLayout.LayoutParams placed(OverlayActivity activity, int i) {
        // Layout params of content i's image, whose margins and width hold its placement.
        return (RelativeLayout.LayoutParams) overlay(activity, i).getLayoutParams();
    }

    @Test
    public void theSameTargetOpenedAgainAndZoomedKeepsItsOverlaysOnTheImage() throws Exception {
        openOverlay(0); // the second opening finds the image in Glide's memory cache
        // Opened a second time, the overlays must sit at the same proportional places as on a
        // first load.
        OverlayActivity activity = openOverlay(0);
        ImageView image = (ImageView) activity.findViewById(R.id.imageTarget);
        int width = image.getWidth();
        assertEquals(20 * width / 400, placed(activity, 0).leftMargin);
        assertEquals(30 * width / 300, placed(activity, 0).topMargin);

        long t = android.os.SystemClock.uptimeMillis(); // a double tap at the top left corner zooms by 2
        // Four events at 0, 50, 150 and 200 ms at point (0, 0) make two quick taps, which the view
        // reads as a double tap.
        for (int[] step : new int[][]{{0, MotionEvent.ACTION_DOWN}, {50, MotionEvent.ACTION_UP}, {150, MotionEvent.ACTION_DOWN}, {200, MotionEvent.ACTION_UP}}) {
            image.dispatchTouchEvent(MotionEvent.obtain(t + step[0], t + step[0], step[1], 0, 0, 0));
        }
        // A delta of 0 requires exactly 2.
        assertEquals(2f, image.getScaleX(), 0f);
        // Zooming about the top-left corner doubles margins and sizes from the unzoomed, truncated
        // values; for a width of 400, a left margin of 20 becomes 40.
        assertEquals(2 * (20 * width / 400), placed(activity, 0).leftMargin);
        assertEquals(2 * (100 * width / 400), placed(activity, 0).width);

        ((LinearLayout) activity.findViewById(R.id.stepContainer)).getChildAt(1).performClick();
        // A condition that always holds makes waitFor idle the main looper exactly once, so the
        // step change takes effect.
        waitFor(() -> true);
        // Changing step undoes the zoom: the width is back and the scale is 1.
        assertEquals(width, image.getWidth());
        assertEquals(1f, image.getScaleX(), 0f);
        // On the second step the video content measures 160 by 120 target units; its height is
        // scaled in float and then truncated.
        int videoWidth = 160 * width / 400, videoHeight = (int) (120f * width / 300);
        assertEquals(100 * width / 400, placed(activity, 0).leftMargin);
        assertEquals(videoWidth, placed(activity, 0).width);
        // the play icon, centred on the video with half its smaller side
        assertEquals(100 * width / 400 + videoWidth / 2 - 60 * width / 400 / 2, placed(activity, 1).leftMargin);
        // For a width of 400 the video is 160 wide, so the icon's left margin is 100 + 80 - 30 =
        // 150.
        assertEquals((int) (100f * width / 300 + videoHeight / 2 - 60f * width / 300 / 2), placed(activity, 1).topMargin);
    }
}
