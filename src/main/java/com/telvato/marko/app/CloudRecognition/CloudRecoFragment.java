/*
 * Runs the augmented-reality camera screen. It starts a Vuforia session, recognizes targets
 * through the cloud TargetFinder or a locally loaded dataset, and renders the contents of the
 * matched target's steps. onCreate starts the session with this fragment as its control, so
 * Vuforia calls back doInitTrackers, doLoadTrackersData, doStartTrackers and onInitARDone.
 * onInitARDone builds the GL view and CloudRecoRenderer. onQCARUpdate or detectOfflineTarget then
 * sets target and calls augmentTarget on the UI thread. augmentTarget and changeStep start
 * downloads of missing content files, load textures on a worker thread and hand them to the
 * renderer on the GL thread. Taps on rendered contents play audio or video or open an action
 * panel, and open step and target analytics records are closed when the step changes, the finder
 * stops or the fragment is destroyed.
 */
package com.telvato.marko.app.CloudRecognition;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.opengl.GLES20;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.BounceInterpolator;
import android.view.animation.TranslateAnimation;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.amulyakhare.textdrawable.TextDrawable;
import com.avast.android.dialogs.fragment.SimpleDialogFragment;
import com.ctrlplusz.anytextview.AnyTextView;
import com.gc.materialdesign.views.ProgressBarDeterminate;
import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.JsonObject;
import com.qualcomm.vuforia.CameraDevice;
import com.qualcomm.vuforia.DataSet;
import com.qualcomm.vuforia.ObjectTracker;
import com.qualcomm.vuforia.State;
import com.qualcomm.vuforia.TargetFinder;
import com.qualcomm.vuforia.TargetSearchResult;
import com.qualcomm.vuforia.Trackable;
import com.qualcomm.vuforia.TrackerManager;
import com.qualcomm.vuforia.Vuforia;
import com.telvato.marko.ARActivity;
import com.telvato.marko.ApplicationsActivity;
import com.telvato.marko.C3ClientApplication;
import com.telvato.marko.MyWebViewActivity;
import com.telvato.marko.OverlayActivity;
import com.telvato.marko.PDFActivity;
import com.telvato.marko.R;
import com.telvato.marko.SampleApplication.SampleApplicationControl;
import com.telvato.marko.SampleApplication.SampleApplicationException;
import com.telvato.marko.SampleApplication.SampleApplicationSession;
import com.telvato.marko.TargetsActivity;
import com.telvato.marko.VideoActivity;
import com.telvato.marko.classes.Actions;
import com.telvato.marko.classes.Apps;
import com.telvato.marko.classes.Contents;
import com.telvato.marko.classes.ServerResponse;
import com.telvato.marko.classes.Steps;
import com.telvato.marko.classes.StepsResponse;
import com.telvato.marko.classes.Targets;
import com.telvato.marko.classes.TargetsResponse;
import com.telvato.marko.ui.OnSwipeTouchListener;
import com.telvato.marko.ui.SlidingLayer;
import com.telvato.marko.utils.Analytics;
import com.telvato.marko.utils.EnelUtils;
import com.telvato.marko.utils.GenericSharedPreferences;
import com.telvato.marko.utils.JSONSharedPreferences;
import com.telvato.marko.utils.SampleApplicationGLView;
import com.telvato.marko.utils.Texture;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import mehdi.sakout.fancybuttons.FancyButton;

import org.apache.commons.io.FileUtils;
import org.json.JSONException;

import tourguide.tourguide.ToolTip;
import tourguide.tourguide.TourGuide;

/**
 * AR fragment that recognizes targets through the Vuforia cloud finder or an
 * offline dataset and renders the contents of the target steps.
 */
public class CloudRecoFragment extends Fragment implements
        SampleApplicationControl {
    public static final int CMD_FLASH = 3;
    private static final String LOGTAG = "CloudReco";
    /**
     * Request code passed to startActivityForResult when an action needs the auth app;
     * onActivityResult matches it to resume that action.
     */
    private final static int ENEL_MOBAUTH_ACTIVITY = 1000;
    /**
     * Compared with TargetFinder.getInitState in doLoadTrackersData. Any state other than
     * INIT_SUCCESS is turned into one of the UPDATE_ codes, so the error dialog only ever works
     * with UPDATE_ values.
     */
    static final int INIT_SUCCESS = 2;
    static final int INIT_ERROR_NO_NETWORK_CONNECTION = -1;
    static final int INIT_ERROR_SERVICE_NOT_AVAILABLE = -2;
    /**
     * Codes returned by updateSearchResults. getStatusTitleString and getStatusDescString give
     * their texts.
     */
    static final int UPDATE_ERROR_AUTHORIZATION_FAILED = -1;
    static final int UPDATE_ERROR_PROJECT_SUSPENDED = -2;
    static final int UPDATE_ERROR_NO_NETWORK_CONNECTION = -3;
    static final int UPDATE_ERROR_SERVICE_NOT_AVAILABLE = -4;
    static final int UPDATE_ERROR_BAD_FRAME_QUALITY = -5;
    static final int UPDATE_ERROR_UPDATE_SDK = -6;
    static final int UPDATE_ERROR_TIMESTAMP_OUT_OF_RANGE = -7;
    static final int UPDATE_ERROR_REQUEST_TIMEOUT = -8;
    /**
     * Indices into mStandardTextures. loadTexturesAtRuntime adds busy, error, play, open and
     * loading images in exactly this order, so index 0 is busy.png and index 4 is
     * loading_texture.png; reordering those loads would shift every index.
     */
    public static final int VIDEO_BUSY_TEXTURE = 0;
    public static final int VIDEO_ERROR_TEXTURE = 1;
    public static final int VIDEO_PLAY_TEXTURE = 2;
    public static final int VIDEO_OPEN_TEXTURE = 3;
    public static final int LOADING_TEXTURE = 4;
    /**
     * Request code given to the SimpleDialogFragment built in showErrorMessage.
     */
    private static final int VUFORIA_ERROR = -100;

    /**
     * Analytics tracker taken from the application in onCreate and used for every button, swipe
     * and match event.
     */
    private Tracker mTracker;
    /**
     * Target currently shown. It is null until the first match and is then set by onQCARUpdate
     * through hashTargets or by detectOfflineTarget. The swipe, next-step and showUI paths all
     * check it for null before use.
     */
    private Targets target;
    /**
     * Content last hit-tested by a tap. The click listeners created in the tap handler read this
     * field later, so they act on whatever content was tapped most recently.
     */
    private Contents content;
    private ServerResponse response;
    private TargetsResponse newResponse;
    private StepsResponse newContentsResponse;
    private Apps app;
    /**
     * tf is the light face and tfBold the regular face; step badges use tfBold for the active step
     * and tf for the rest.
     */
    private Typeface tf, tfBold;
    // Our OpenGL view:
    private SampleApplicationGLView mGlView;
    /**
     * Created only in initApplicationAR, after Vuforia init succeeds, so it stays null until then;
     * the touch handler checks for that before hit-testing.
     */
    private CloudRecoRenderer mRenderer;
    /**
     * Loading layout laid over the camera frame in onCreateView and hidden once onInitARDone has
     * added the GL view.
     */
    private View progress;
    /**
     * Set only in demo mode while the tooltip_demo preference is false. print and augmentTarget
     * clean it up and set the preference so the tooltip is not shown again.
     */
    private TourGuide mTourGuideHandler;
    private LinearLayout stepContainer;
    private AnyTextView titleAction, descriptionAction;
    private AnyTextView tapToScan;
    private FancyButton buttonAction;
    private LinearLayout audioPanel;
    private Button audioHideButton, audioPlayPauseButton;
    private ProgressBar audioProgressBar;
    private SlidingLayer slidingAction;
    private FrameLayout frameCamera;
    /**
     * Holds the action panel's texts. Its first three children are fixed, and buttons for
     * multi-action contents are appended after them and removed on the next tap.
     */
    private ViewGroup contentDescrContainer;
    private View rootView;
    private FloatingActionButton nextButton, lockButton;
    private FloatingActionButton flashButton, targetsButton, printButton,
            exitButton;
    private FloatingActionsMenu rightMenu;
    /**
     * prepareVideoHelper treats a task in RUNNING state here as a sign that the local video may
     * still be incomplete and plays the remote URL instead.
     */
    private DownloadTask downloading;
    private ProgressBarDeterminate mProgressBar;
    /**
     * DownloadTask.onProgressUpdate adds each chunk size to actualDownloaded and divides by
     * totalFileSize to get the percentage shown on mProgressBar.
     */
    private int totalFileSize, actualDownloaded, totalFileCount, actualFile;
    // The textures we will use for rendering:
    private Vector<Texture> mTextures, mStandardTextures;
    /**
     * Keyed by each target's getTargetId and filled once by initializeHashes. onQCARUpdate looks
     * up result.getUniqueTargetId here, so a cloud result whose id is not in the app's targets
     * yields null and is not tracked.
     */
    private Hashtable<String, Targets> hashTargets;
    // Maps content ids to their index in mTextures
    private Hashtable<Integer, Integer> hashContents;
    // Alert Dialog for displaying error messages
    private AlertDialog mErrorDialog;
    /**
     * Time and code of the last error dialog; showErrorMessage compares new errors with both to
     * throttle repeats.
     */
    private double mLastErrorTime;
    private boolean mFinishActivityOnError;
    /**
     * Set on every tap on a video content and cleared by a handler 500 ms later; a tap while it is
     * still set opens fullscreen playback.
     */
    private boolean doubleClickToFullscreenPressedOnce = false;
    /**
     * Torch state as requested by toggleFlash; it starts false, so the first toggle asks for the
     * torch on.
     */
    private boolean mFlash = false;
    /**
     * Set in onInitARDone only when the camera accepted continuous autofocus.
     */
    private boolean mContAutofocus = false;
    /**
     * When true, onQCARUpdate starts extended tracking on each trackable it enables.
     */
    private boolean mExtendedTracking = false;
    /**
     * Guards startFinderIfStopped and stopFinderIfStarted so each acts only on a state change;
     * doStopTrackers also resets it when the tracker stops.
     */
    boolean mFinderStarted = false;
    boolean mStopFinderIfStarted = false;
    private int mlastErrorCode = 0;
    private int mInitErrorCode = 0;
    /**
     * Index into target.getSteps(). Swipes, the next button and the step badges change it and then
     * call changeStep, which reads it; augmentTarget resets it to 0 on each match.
     */
    private int stepIndex;
    private Handler mAudioHandler;
    private Runnable mUpdateTimeTask;
    private String playingAudioFile;
    /**
     * Per-content flag telling whether the content's image file is present under the app folder.
     * updateBooleanStatus writes it and isTextureDownloaded reads it, and only flagged contents
     * get a texture.
     */
    private HashMap<Contents, Boolean> readyTextures;
    /**
     * These four arrays are sized to one element in onCreate, and only index 0 is ever used.
     */
    private VideoPlayerHelper[] mVideoPlayerHelper = null;
    private int[] mSeekPosition = null;
    private boolean[] mWasPlaying = null;
    private String[] mMovieName = null;
    private boolean mReturningFromFullScreen = false;
    /**
     * Cleared by hideUI and set again by showUI. While false, onInitARDone and showTapToScan keep
     * the scan hint hidden.
     */
    private boolean uiVisible = true;
    // Device check
    boolean mIsDroidDevice = false;
    /**
     * Open analytics records. While open, "duration" holds the start time in milliseconds; when
     * closed it is overwritten with the elapsed time, so a record started at 1000 and closed at
     * 4500 is sent with duration 3500.
     */
    private JsonObject jsonStepAnalytics, jsonTargetAnalytics;
    /**
     * Set from the auth activity result in onActivityResult; createActionIntent checks it before
     * launching an SCM action.
     */
    private boolean hasEnelToken = false;
    /**
     * Action behind the visible action button, or the multi-action button last clicked.
     * onActivityResult uses it to continue after auth, so it must not change while the auth
     * activity is open.
     */
    private Actions currentAction;
    /**
     * Created and activated in doLoadTrackersData when the offline value is 2 or in demo mode;
     * deinitCloudReco destroys it only when the offline value is 2.
     */
    public DataSet offlineProjectDataset;
    /**
     * Session that runs Vuforia's init, resume, pause and stop and calls back this fragment's
     * SampleApplicationControl methods.
     */
    SampleApplicationSession vuforiaAppSession;
    /**
     * Host activity stored in onAttach. onCreate reads it before getActivity is used elsewhere,
     * which relies on onAttach running first.
     */
    private Activity activity;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without this the fragment's onCreateOptionsMenu and onOptionsItemSelected are not called
        // by the host.
        super.setHasOptionsMenu(true);
    }


    /**
     * Called when the fragment is created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(LOGTAG, "onCreate");
        super.onCreate(savedInstanceState);

        // activity is already set here because onAttach runs before onCreate.
        C3ClientApplication application = (C3ClientApplication) activity.getApplication();
        mTracker = application.getTracker(C3ClientApplication.TrackerName.APP_TRACKER);
        tf = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Lato-Light.ttf");
        tfBold = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Lato-Regular.ttf");
        // Outside demo mode the app comes from the server response saved in shared preferences,
        // indexed by the stored "app" value. If the JSON fails to parse, only the stack trace is
        // printed and app stays unset.
        if (!((ARActivity) activity).demoMode) {
            try {
                this.response = new ServerResponse(JSONSharedPreferences.loadJSONObject(activity, "wearc3_shared_preferences",
                        "response"));
                this.app = this.response.getApps().get(
                        GenericSharedPreferences.loadInt(activity, "wearc3_shared_preferences",
                                "app"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // Demo mode takes the app object straight from the hosting ARActivity.
            this.app = ((ARActivity) activity).app;
        }

        // Passing this as the control makes the session call back doInitTrackers,
        // doLoadTrackersData, doStartTrackers and onInitARDone on this fragment.
        vuforiaAppSession = new SampleApplicationSession(this);

        // The Vuforia license key comes from the selected app, so app must be set before this
        // call.
        vuforiaAppSession.initAR(activity, ActivityInfo.SCREEN_ORIENTATION_SENSOR, this.app.getNew_license_key());


        // Empty vectors so initApplicationAR can give the renderer non-null lists before any
        // target is matched.
        this.mTextures = new Vector<Texture>();
        mStandardTextures = new Vector<Texture>();

        // Needs app.getTargets(), so it must come after app has been set above.
        this.initializeHashes();
        this.mIsDroidDevice = Build.MODEL.toLowerCase().startsWith(
                "droid");

        // Create the video player helper that handles the media player,
        // the texture to which the video will be rendered, video format
        // handling and hardware decoding
        this.mVideoPlayerHelper = new VideoPlayerHelper[1];
        this.mSeekPosition = new int[1];
        this.mWasPlaying = new boolean[1];
        this.mMovieName = new String[1];

        // Loop bound of 1 matches the single-element arrays created just above.
        for (int i = 0; i < 1; i++) {
            this.mVideoPlayerHelper[i] = new VideoPlayerHelper();
            this.mVideoPlayerHelper[i].init();
            this.mVideoPlayerHelper[i].setActivity(activity);
            this.mSeekPosition[i] = 0;
        }
        this.mMovieName[0] = "samplevideo.mp4";

        // Starts empty; refreshTexturesHashStatus fills it per content when a step is shown.
        this.readyTextures = new HashMap<Contents, Boolean>();
    }

    private String fileExt(String url) {
        if (url.indexOf("?") > -1) {
            url = url.substring(0, url.indexOf("?"));
        }
        String ext;
        if (url.lastIndexOf(".") == -1) {
            ext = null;
        } else {
            ext = url.substring(url.lastIndexOf("."));
            if (ext.indexOf("%") > -1) {
                ext = ext.substring(0, ext.indexOf("%"));
            }
            if (ext.indexOf("/") > -1) {
                ext = ext.substring(0, ext.indexOf("/"));
            }
            ext = ext.toLowerCase();

        }
        return ext;
    }

    private MediaPlayer mediaPlayer;

    private String getLocalPath(String url) {
        return activity.getFilesDir() + "/app_" + app.getId() + "/"
                + url.substring(url.lastIndexOf('/'));
    }

    /**
     * Plays a file synchronously prepared from getLocalPath(url) and shows the audio panel with a
     * progress bar refreshed every second. Any earlier player and its progress runnable are
     * released first, so only one MediaPlayer and one update loop exist at a time.
     */
    private void startAudioPlayer(String url) {
        // A player already loaded, such as a first autoplay audio of the step, is released first.
        stopAudioPlayer();
        try {
            this.mediaPlayer = new MediaPlayer();
            // A fresh handler per player lets stopAudioPlayer cancel exactly this player's
            // progress updates.
            this.mAudioHandler = new Handler();
            this.mediaPlayer.setDataSource(activity, Uri.parse(getLocalPath(url)));
            this.mediaPlayer.prepare();
            this.mediaPlayer.start();
            this.mUpdateTimeTask = new Runnable() {
                @Override
                public void run() {
                    long totalDuration = CloudRecoFragment.this.mediaPlayer
                            .getDuration();
                    long currentDuration = CloudRecoFragment.this.mediaPlayer
                            .getCurrentPosition();

                    // Percentage of elapsed time; 30000 ms played of 120000 ms gives 25.
                    int progress = (int) (((float) currentDuration / totalDuration) * 100);

                    CloudRecoFragment.this.audioProgressBar.setProgress(progress);
                    // Reposts itself every second until stopAudioPlayer removes all callbacks from
                    // the handler.
                    CloudRecoFragment.this.mAudioHandler.postDelayed(this, 1000);
                }
            };
            this.mAudioHandler.postDelayed(this.mUpdateTimeTask, 1000);
            this.audioPlayPauseButton
                    .setBackgroundResource(R.drawable.ic_action_pause);
            this.audioPanel.setVisibility(View.VISIBLE);
        } catch (IOException e) {
            e.printStackTrace();
            // No file to play yet: the tap handler finds no player, as before.
            this.mediaPlayer.release();
            this.mediaPlayer = null;
        }
    }

    /**
     * Releases the player and cancels the progress loop if they exist, then always hides the
     * panel. audioPanel must therefore already be bound, so this cannot run before onCreateView.
     */
    private void stopAudioPlayer() {
        if (this.mediaPlayer != null) {
            this.mediaPlayer.stop();
            this.mediaPlayer.release();
            this.mediaPlayer = null;
        }
        if (this.mAudioHandler != null) {
            this.mAudioHandler.removeCallbacksAndMessages(null);
            this.mAudioHandler = null;
        }
        this.audioPanel.setVisibility(View.GONE);
    }

    /**
     * Builds the content analytics record with event, step, content, target, app and view. Callers
     * add user_id themselves outside demo mode.
     */
    private JsonObject createActionJson(Apps app, Targets target, Steps step, Contents object, String event, String view) {
        JsonObject json = new JsonObject();
        json.addProperty("event", event);
        json.addProperty("step_id", step.getId());
        json.addProperty("content_id", object.getId());
        json.addProperty("target_id", target.getId());
        json.addProperty("app_id", app.getId());
        json.addProperty("view", view);
        return json;
    }


    /**
     * Records analytics and starts the activity only for a non-null intent. Branches that launch
     * something themselves or start a download return null and record nothing here.
     */
    private void performAction(Intent action, JsonObject json) {
        if (action != null) {
            Analytics.putAnalytics(activity, json);
            startActivity(action);
        }
    }

    /**
     * Turns an action into an intent, or launches it directly. In demo mode, or for a URL not
     * starting with "/" that is not an SCM action, the MIME type picks a viewer activity and the
     * intent is returned. Otherwise SCM actions go through the token check and local paths are
     * opened here, and both return null.
     */
    private Intent createActionIntent(Actions action) {
        Intent newActivity = null;
        if (((ARActivity) activity).demoMode || !(action.getUrl().startsWith("/") || EnelUtils.isScmAction(action))) {
            if (action.getType().getMime().equalsIgnoreCase("text/html")) {
                newActivity = new Intent(activity, MyWebViewActivity.class);
                newActivity.putExtra("url", action.getUrl());
                newActivity.putExtra("demo_mode", ((ARActivity) activity).demoMode);
            } else if (action.getType().getMime()
                    .equalsIgnoreCase("application/pdf")) {
                newActivity = new Intent(activity, PDFActivity.class);
                newActivity.putExtra("url_pdf", action.getUrl());
                newActivity.putExtra("demo_mode", ((ARActivity) activity).demoMode);
            } else if (action.getType().getMime()
                    .equalsIgnoreCase("video/mp4")) {
                newActivity = new Intent(activity, VideoActivity.class);
                newActivity.putExtra("url_video", action.getUrl());
                newActivity.putExtra("demo_mode", ((ARActivity) activity).demoMode);
            } else if (action.getType().getMime()
                    .equalsIgnoreCase("audio/mp3")) {
                // The audio/mp3 MIME type opens the URL with ACTION_VIEW, so the system chooses
                // the player.
                newActivity = new Intent(Intent.ACTION_VIEW, Uri.parse(action.getUrl()));
            } else if (action.getType().getMime()
                    .equalsIgnoreCase("video/x-ms-wmv")
                    || action.getType().getMime()
                    .equalsIgnoreCase("video/x-msvideo")
                    || action.getType().getMime()
                    .equalsIgnoreCase("video/mpeg")) {

                // These video formats are downloaded under external storage /marko/video and
                // opened by DownloadCustomVideo when done; no intent is returned.
                new DownloadCustomVideo(
                        new File(Environment.getExternalStorageDirectory()
                                + "/marko/video"), action.getUrl())
                        .execute();

            } else {
                newActivity = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(action.getUrl()));
            }
        } else {
            if (EnelUtils.isScmAction(action)) {
                // Without a token the auth app is opened for result, and onActivityResult
                // continues with currentAction once a token arrives.
                if (this.hasEnelToken) {
                    if (EnelUtils.isScmInstalled(activity)) {
                        Intent iscm = EnelUtils.generateScmIntent(EnelUtils
                                .getScmId(action));
                        startActivity(iscm);
                    } else {
                        Toast.makeText(activity, "App SCM non installata", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Intent i = EnelUtils.generateMobAuthIntent(activity);
                    if (EnelUtils.isMobAuthInstalled(activity)) {
                        startActivityForResult(i, ENEL_MOBAUTH_ACTIVITY);
                    } else {
                        Toast.makeText(activity,
                                "No handler for this file type.", Toast.LENGTH_SHORT)
                                .show();
                    }
                }
            } else {
                // Local file path: the MIME type comes from the extension, and the viewer is
                // started here rather than returned, so the method returns null.
                MimeTypeMap myMime = MimeTypeMap.getSingleton();
                Intent newIntent = new Intent(Intent.ACTION_VIEW);
                // For example, "/storage/docs/manual.pdf" gives "pdf" and then "application/pdf"; a
                // path without an extension gets no type.
                String ext = fileExt(action.getUrl());
                String mimeType = ext != null ? myMime.getMimeTypeFromExtension(ext.substring(1)) : null;
                newIntent.setDataAndType(Uri.fromFile(new File(action.getUrl())),
                        mimeType);
                // NEW_TASK lets the external viewer run in its own task.
                newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    // Audio is stopped so it does not keep playing behind the viewer.
                    stopAudioPlayer();
                    startActivity(newIntent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(activity,
                            "No handler for this type of file.", Toast.LENGTH_SHORT)
                            .show();
                }
            }
        }
        return newActivity;
    }

    /**
     * Inflates the camera overlay and wires up its controls.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflates the camera overlay, installs the touch and swipe handling on the root view,
        // binds every control and sets its demo-mode visibility. The GL view is added later by
        // onInitARDone.
        View mainView = inflater.inflate(R.layout.camera_overlay, container,
                false);
        this.rootView = mainView.findViewById(R.id.mainView);
        this.rootView.setOnTouchListener(new OnSwipeTouchListener(activity) {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only the finger-up event is handled, and only after the renderer exists; the
                // renderer hit-tests the screen point against the drawn contents.
                if (event.getAction() == MotionEvent.ACTION_UP && mRenderer != null) {

                    content = mRenderer.getContentTapped(event.getX(), event.getY());
                    if (content == null) {
                        // A tap that misses every content triggers a one-shot autofocus.
                        CameraDevice.getInstance().setFocusMode(CameraDevice.FOCUS_MODE.FOCUS_MODE_TRIGGERAUTO);
                        mTracker.send(new HitBuilders.EventBuilder()
                                .setCategory("button")
                                .setAction("click")
                                .setLabel("camera focus").build());
                        // A miss also restarts cloud scanning, but only when no target is shown or
                        // the renderer reports no tracked target, outside demo mode, and when the
                        // offline value is not 2.
                        if ((target == null || !mRenderer.targetized)&&!((ARActivity) activity).demoMode && Integer.parseInt(app.getOffline()) !=2) {
                            Log.d("finder", "start");
                            startFinderIfStopped();
                            hideTapToScan();
                            mTracker.send(new HitBuilders.EventBuilder()
                                    .setCategory("button")
                                    .setAction("click")
                                    .setLabel("start scan").build());
                        }
                        // A miss goes on to the swipe detector, so swipes across empty camera
                        // space still change steps.
                        return super.onTouch(v, event);
                    } else {

                        // Contents with a media file whose autoplay is not -1 are handled as audio
                        // or video; all others fall through to the info and action panel below.
                        if (content.getMediaFile() != null && Integer.parseInt(content.getMediaFile().getAutoplay()) != -1) {
                            if (content.isAudio()) {
                                // Audio
                                if (mediaPlayer == null) {
                                    playingAudioFile = content.getMediaFile()
                                            .getUrlPreview();
                                    startAudioPlayer(playingAudioFile);
                                } else {
                                    // A tap on the loaded audio toggles pause and play, while a
                                    // tap on a different audio replaces the player.
                                    if (playingAudioFile.equals(content
                                            .getMediaFile().getUrlPreview())) {
                                        // The tapped audio is the one currently loaded
                                        audioPanel.setVisibility(View.VISIBLE);
                                        if (mediaPlayer.isPlaying()) {
                                            mediaPlayer.pause();
                                            CloudRecoFragment.this.audioPlayPauseButton
                                                    .setBackgroundResource(R.drawable.ic_action_play);
                                        } else {
                                            mediaPlayer.start();
                                            CloudRecoFragment.this.audioPlayPauseButton
                                                    .setBackgroundResource(R.drawable.ic_action_pause);
                                        }

                                    } else {
                                        stopAudioPlayer();
                                        playingAudioFile = content
                                                .getMediaFile().getUrlPreview();
                                        startAudioPlayer(playingAudioFile);
                                    }
                                }

                            } else if (content.isVideo()) {
                                // Any audio is stopped before video handling so the two never play
                                // together.
                                stopAudioPlayer();

                                // Video
                                if(VideoPlayerHelper.isStreaming(content.getMediaFile().getUrlPreview())){
                                    Intent intent = new Intent(activity,MyWebViewActivity.class);
                                    intent.putExtra("url", content.getMediaFile().getUrlPreview());
                                    intent.putExtra("demo_mode",((ARActivity) CloudRecoFragment.this.activity).demoMode);
                                    startActivity(intent);
                                    mTracker.send(new HitBuilders.EventBuilder()
                                            .setCategory("button")
                                            .setAction("click")
                                            .setLabel("video").build());

                                } else if (mVideoPlayerHelper[0].getStatus() != VideoPlayerHelper.MEDIA_STATE.ERROR
                                        && !doubleClickToFullscreenPressedOnce) {
                                    if (mVideoPlayerHelper[0]
                                            .getStatus() == VideoPlayerHelper.MEDIA_STATE.REACHED_END) {
                                        mSeekPosition[0] = 0;
                                    } else {
                                        mSeekPosition[0] = mVideoPlayerHelper[0]
                                                .getCurrentPosition();
                                    }
                                } else {
                                    Intent intent = new Intent(activity,FullscreenPlayback.class);

                                    intent.putExtra("requestedOrientation", ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                                    intent.putExtra("demo_mode",((ARActivity) CloudRecoFragment.this.activity).demoMode);
                                    intent.putExtra("shouldPlayImmediately", true);
                                    // The saved position is passed only on a double tap; a player
                                    // in ERROR opens fullscreen without one.
                                    if (doubleClickToFullscreenPressedOnce) {
                                        intent.putExtra(
                                                "currentSeekPosition",
                                                mSeekPosition[0]);
                                    }

                                    // set the movie that's going to be
                                    // full screened
                                    if(((ARActivity) CloudRecoFragment.this.activity).demoMode) {
                                        intent.putExtra(
                                                "movieName",
                                                content
                                                        .getMediaFile()
                                                        .getUrlPreview()
                                                        .substring(1));
                                    }else{
                                        intent.putExtra(
                                                "movieName",
                                                activity
                                                        .getFilesDir()
                                                        + "/"
                                                        + "app_"
                                                        + app.getId()
                                                        + "/"
                                                        + content
                                                        .getMediaFile()
                                                        .getUrlPreview()
                                                        .substring(content
                                                                .getMediaFile()
                                                                .getUrlPreview()
                                                                .lastIndexOf('/')));
                                    }
                                    mTracker.send(new HitBuilders.EventBuilder()
                                            .setCategory("button")
                                            .setAction("double click")
                                            .setLabel("fullscreen video").build());
                                    startActivity(intent);
                                }

                                // Play resumes from mSeekPosition[0] when the player is paused,
                                // ready or stopped; a playing video is paused.
                                if (mVideoPlayerHelper[0].getStatus() == VideoPlayerHelper.MEDIA_STATE.PAUSED || mVideoPlayerHelper[0].getStatus() == VideoPlayerHelper.MEDIA_STATE.READY
                                        || mVideoPlayerHelper[0].getStatus() == VideoPlayerHelper.MEDIA_STATE.STOPPED) {

                                    mVideoPlayerHelper[0].play(false,
                                            mSeekPosition[0]);
                                } else if (mVideoPlayerHelper[0].getStatus() == VideoPlayerHelper.MEDIA_STATE.PLAYING) {
                                    mVideoPlayerHelper[0].pause();
                                }
                                // A second tap within 500 ms opens the video fullscreen
                                doubleClickToFullscreenPressedOnce = true;
                                // A handler created on this UI thread clears the flag after 500
                                // ms, which closes the double-tap window.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        doubleClickToFullscreenPressedOnce = false;
                                    }
                                }, 500);
                            }

                        } else {
                            // Info or action content: the layer is closed at once, refilled, and
                            // reopened by the runnable posted further down. Empty names and
                            // descriptions are hidden rather than shown blank.
                            if (content.hasInfos() || content.hasActions()) {
                                audioPanel.setVisibility(View.GONE);
                                slidingAction.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        slidingAction.closeLayer(false);

                                    }
                                });

                                titleAction.setText(content.getName());
                                descriptionAction.setText(content.getDescription());
                                if (content.getName().isEmpty()) {
                                    titleAction.setVisibility(View.GONE);
                                } else {
                                    titleAction.setVisibility(View.VISIBLE);
                                }

                                if (content.getDescription().isEmpty()) {
                                    descriptionAction.setVisibility(View.GONE);
                                } else {
                                    descriptionAction.setVisibility(View.VISIBLE);
                                }
                                final ArrayList<Actions> actions = content
                                        .getActions();
                                // The first three children stay. Any later ones are buttons left
                                // by a previous multi-action content.
                                if (contentDescrContainer.getChildCount() > 3) {
                                    contentDescrContainer.removeViews(3, contentDescrContainer.getChildCount() - 3);
                                }

                                if (content.hasActions()) {
                                    // Single action: the button listener is wired to it. If the
                                    // content has no infos, the action is launched at once;
                                    // otherwise the button shows the action name, or "Open" when
                                    // that name is empty.
                                    if (actions.size() == 1) {
                                        currentAction = actions.get(0);
                                        // The record is built now with the current step and is
                                        // reused by every later click on this button.
                                        final JsonObject json = createActionJson(app, target, target.getSteps().get(stepIndex), content, "content", "ar");
                                        if (!((ARActivity) activity).demoMode) {
                                            json.addProperty("user_id", response.getUser_id());
                                        }
                                        buttonAction.setOnClickListener(new OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                stopAudioPlayer();
                                                performAction(createActionIntent(actions.get(0)), json);
                                                if (content != null) {
                                                    mTracker.send(new HitBuilders.EventBuilder()
                                                            .setCategory("button")
                                                            .setAction("click")
                                                            .setLabel("overlay")
                                                            .setValue(Long.parseLong(content.getId())).build());
                                                }
                                            }
                                        });
                                        if (!content.hasInfos()) {
                                            stopAudioPlayer();
                                            performAction(createActionIntent(currentAction), json);
                                            if (content != null) {
                                                mTracker.send(new HitBuilders.EventBuilder()
                                                        .setCategory("button")
                                                        .setAction("click")
                                                        .setLabel("overlay")
                                                        .setValue(Long.parseLong(content.getId())).build());
                                            }
                                        } else {
                                            buttonAction.setVisibility(View.VISIBLE);
                                            buttonAction.setText(currentAction.getName().isEmpty() ? "Open" : currentAction.getName());
                                        }

                                    } else {

                                        // Several actions: the shared button is hidden, and one
                                        // FancyButton per action is appended, labelled with the
                                        // action name or, when that is empty, its URL.
                                        Toast.makeText(activity, "multi", Toast.LENGTH_SHORT).show();
                                        currentAction = null;
                                        buttonAction.setVisibility(View.GONE);
                                        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                        for (int i = 0; i < actions.size(); i++) {

                                            final Actions action = actions.get(i);
                                            FancyButton fbi = (FancyButton) inflater
                                                    .inflate(
                                                            R.layout.fancy_button,
                                                            contentDescrContainer,
                                                            false);
                                            fbi.setText(actions.get(i)
                                                    .getName()
                                                    .isEmpty() ? actions
                                                    .get(i)
                                                    .getUrl()
                                                    : actions.get(i)
                                                    .getName());
                                            fbi.setOnClickListener(new OnClickListener() {

                                                @Override
                                                public void onClick(
                                                        View v) {
                                                    currentAction = action;
                                                    // Each button builds its intent when clicked, as
                                                    // the single action does.
                                                    Intent actionIntent = createActionIntent(action);
                                                    // The record is built at click time from the content
                                                    // field, so it reflects the content tapped most
                                                    // recently.
                                                    JsonObject json = createActionJson(app, target, target.getSteps().get(stepIndex), CloudRecoFragment.this.content, "content", "ar");
                                                    performAction(actionIntent, json);
                                                }
                                            });
                                            contentDescrContainer
                                                    .addView(fbi);
                                        }
                                    }

                                } else {
                                    buttonAction.setVisibility(View.GONE);
                                    currentAction = null;
                                }
                                // Posted so it runs after layout. The layer first opens with
                                // WRAP_CONTENT height, and 100 ms later it is fixed to the
                                // container height plus 100 px; a 300 px container gives a 400 px
                                // layer.
                                slidingAction.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (content != null && (content.hasInfos() || content.hasActions())) {
                                            slidingAction.setLayoutParams(new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                                            slidingAction.openLayer(true);
                                            slidingAction.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    slidingAction.setLayoutParams(new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (contentDescrContainer.getHeight() + 100)));
                                                }
                                            }, 100);

                                        }
                                    }
                                });

                            }
                            // A tap on a content is consumed here and never reaches the swipe
                            // detector.
                            return true;
                        }
                    }
                }
                return super.onTouch(v, event);
            }

            @Override
            public void onSwipeRight() {
                // Swipe right moves back and swipe left moves forward, each within 0 to size-1.
                // With 3 steps at index 2, a left swipe does nothing.
                if (target != null && stepIndex > 0) {
                    stepIndex--;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            changeStep(true);
                        }
                    });
                    mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("swipe")
                            .setAction("right")
                            .setLabel("step").build());
                }
            }

            @Override
            public void onSwipeLeft() {
                if (target != null && stepIndex < target.getSteps().size() - 1) {
                    stepIndex++;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            changeStep(true);
                        }
                    });
                    mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("swipe")
                            .setAction("left")
                            .setLabel("step").build());
                }
            }
        });

        this.tapToScan = (AnyTextView) this.rootView.findViewById(R.id.tapToFocus);
        // Hidden until onInitARDone. Demo mode and an offline value of 2 switch the text to the
        // point-at-target hint, since no tap scan is offered there.
        tapToScan.setVisibility(View.GONE);
        if (((ARActivity) activity).demoMode ||
                Integer.parseInt(app.getOffline()) == 2) {
            tapToScan.setText(getString(R.string.point_at_target));
        }
        this.frameCamera = (FrameLayout) mainView.findViewById(R.id.cameraview);

        // Loading indicator shown until Vuforia is initialized
        this.progress = inflater.inflate(R.layout.layout_loading, container, false);


        ((RelativeLayout) mainView).addView(progress);

        this.stepContainer = (LinearLayout) this.rootView.findViewById(R.id.stepContainer);
        this.titleAction = (AnyTextView) this.rootView.findViewById(R.id.titleAction);
        this.descriptionAction = (AnyTextView) this.rootView
                .findViewById(R.id.descriptionAction);
        this.buttonAction = (FancyButton) this.rootView.findViewById(R.id.buttonAction);
        this.contentDescrContainer = (ViewGroup) this.rootView
                .findViewById(R.id.contentDescrContainer);
        this.slidingAction = (SlidingLayer) this.rootView
                .findViewById(R.id.slidingLayerAction);
        // Taps on the layer neither open nor close it; only the tap handler and changeStep drive
        // it.
        this.slidingAction.setCloseOnTapEnabled(false);
        this.slidingAction.setOpenOnTapEnabled(false);
        this.rightMenu = (FloatingActionsMenu) this.rootView.findViewById(R.id.right_menu);
        // Demo mode has no right-hand menu.
        if (((ARActivity) activity).demoMode) {
            this.rightMenu.setVisibility(View.GONE);
        }

        this.nextButton = (FloatingActionButton) this.rootView.findViewById(R.id.nextButton);
        this.nextButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                nextStep();
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("button")
                        .setAction("click")
                        .setLabel("next step").build());
            }
        });
        // Shown only after a target with more than one step is matched.
        this.nextButton.setVisibility(View.GONE);

        this.flashButton = (FloatingActionButton) this.rootView.findViewById(R.id.flashButton);
        this.flashButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                toggleFlash();
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("button")
                        .setAction("click")
                        .setLabel("flash").build());
            }
        });
        this.targetsButton = (FloatingActionButton) this.rootView
                .findViewById(R.id.targetsButton);
        // The targets list is only wired up outside demo mode.
        if (!((ARActivity) activity).demoMode) {
            this.targetsButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent newIntent = new Intent(activity,
                            TargetsActivity.class);
                    newIntent.putExtra("app", GenericSharedPreferences.loadInt(activity,
                            "wearc3_shared_preferences", "app"));
                    startActivity(newIntent);
                    mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("button")
                            .setAction("click")
                            .setLabel("targets list").build());
                }
            });
        }
        this.lockButton = (FloatingActionButton) this.rootView.findViewById(R.id.lockButton);
        if (!((ARActivity) activity).demoMode) {
            this.lockButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // With the SCM app installed, OverlayActivity opens on the last matched target
                    // index; otherwise the activity shows its popup for that target and step, and
                    // the camera UI is hidden.
                    if (EnelUtils.isScmInstalled(activity)) {
                        Intent intent = new Intent(activity, OverlayActivity.class);
                        intent.putExtra("targetIndex", lastShowedTarget);
                        startActivity(intent);
                    } else {
                        ((ARActivity) activity).popup(lastShowedTarget, stepIndex);
                        hideUI();
                    }
                    mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("button")
                            .setAction("click")
                            .setLabel("popup").build());
                }
            });
        }
        this.lockButton.setVisibility(View.GONE);

        this.printButton = (FloatingActionButton) this.rootView.findViewById(R.id.buttonDemo);
        // The print button exists only in demo mode.
        this.printButton.setVisibility(((ARActivity) activity).demoMode ? View.VISIBLE : View.GONE);
        // The demo tooltip is shown once; print or augmentTarget set tooltip_demo so it does not
        // return.
        if (((ARActivity) activity).demoMode && !GenericSharedPreferences.loadBoolean(activity, "wearc3_shared_preferences", "tooltip_demo")) {


            // Slides in from 200 px below over 1000 ms with a bounce and keeps its final position.
            Animation enterAnimation = new TranslateAnimation(0f, 0f, 200f, 0f);
            enterAnimation.setDuration(1000);
            enterAnimation.setFillAfter(true);
            enterAnimation.setInterpolator(new BounceInterpolator());

            // ToolTip
            ToolTip toolTip = new ToolTip()
                    .setTitle("Start")
                    .setDescription("Click on button below to share and/or print the image target. Point the camera at the image and enjoy the Augmented Reality with Marko!")
                    .setTextColor(getResources().getColor(R.color.black))
                    .setBackgroundColor(getResources().getColor(R.color.apptheme_color))
                    .setGravity(Gravity.TOP)
                    .setEnterAnimation(enterAnimation);

            mTourGuideHandler = TourGuide.init(activity).with(TourGuide.Technique.Click)
                    .setToolTip(toolTip)
                    .playOn(this.printButton);
        }
        this.printButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                print();
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("button")
                        .setAction("click")
                        .setLabel("print").build());
            }
        });
        this.exitButton = (FloatingActionButton) this.rootView.findViewById(R.id.exitButton);
        this.exitButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Outside demo mode the selected app is forgotten and the app list is opened. In
                // every case the host activity finishes.
                if (!((ARActivity) activity).demoMode) {
                    GenericSharedPreferences.remove(activity, "wearc3_shared_preferences",
                            "app");
                    startActivity(new Intent(activity, ApplicationsActivity.class));
                    mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("button")
                            .setAction("click")
                            .setLabel("exit").build());
                }
                activity.finish();

            }
        });

        this.audioHideButton = (Button) this.rootView.findViewById(R.id.hideButton);
        this.audioPlayPauseButton = (Button) this.rootView
                .findViewById(R.id.playPauseButton);
        this.audioProgressBar = (ProgressBar) this.rootView.findViewById(R.id.audioProgress);
        this.audioPanel = (LinearLayout) this.rootView.findViewById(R.id.audioPanel);
        // A maximum of 100 matches the percentage computed by the progress runnable in
        // startAudioPlayer.
        this.audioProgressBar.setMax(100);
        this.audioPanel.setVisibility(View.GONE);
        this.audioHideButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                hideAudioPanel();

            }
        });

        this.audioPlayPauseButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mediaPlayer != null) {
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.pause();
                        CloudRecoFragment.this.audioPlayPauseButton
                                .setBackgroundResource(R.drawable.ic_action_play);
                    } else {
                        mediaPlayer.start();
                        CloudRecoFragment.this.audioPlayPauseButton
                                .setBackgroundResource(R.drawable.ic_action_pause);
                    }
                }

            }
        });

        this.mProgressBar = (ProgressBarDeterminate) this.rootView.findViewById(R.id.progressBar);

        return mainView;

    }

    private void hideAudioPanel() {

        this.audioPanel.setVisibility(View.GONE);
    }

    /**
     * Restores the controls only when a target is shown. The step bar appears only for more than
     * one step, and the next button only before the last step.
     */
    public void showUI() {
        if (this.target != null) {
            this.uiVisible = true;
            if (this.target.getSteps().size() > 1) {
                this.stepContainer.setVisibility(View.VISIBLE);
            }
            this.tapToScan.setVisibility(View.VISIBLE);
            this.rightMenu.setVisibility(View.VISIBLE);
            this.lockButton.setVisibility(View.VISIBLE);
            if (this.stepIndex < this.target.getSteps().size() - 1) {
                this.nextButton.setVisibility(View.VISIBLE);
            }

            this.lockButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides the camera controls and records uiVisible = false so later hint updates stay hidden.
     */
    public void hideUI() {
        this.uiVisible = false;
        this.stepContainer.setVisibility(View.GONE);
        this.tapToScan.setVisibility(View.GONE);
        this.rightMenu.setVisibility(View.GONE);
        this.lockButton.setVisibility(View.GONE);
        this.nextButton.setVisibility(View.GONE);
    }

    /**
     * Requests the opposite of the stored torch state; the flag flips whether or not the camera
     * accepts the request.
     */
    private void toggleFlash() {
        CameraDevice.getInstance().setFlashTorchMode(!this.mFlash);
        this.mFlash = !this.mFlash;
    }

    private void popup() {
    }

    /**
     * Same bounds as a left swipe: it advances only when a later step exists and redraws through
     * changeStep on the UI thread.
     */
    private void nextStep() {
        if (target != null && this.stepIndex < target.getSteps().size() - 1) {
            this.stepIndex++;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    changeStep(true);
                }
            });
        }
    }

    /**
     * Indexes the app's targets by getTargetId. A later target with the same id replaces an
     * earlier one.
     */
    private void initializeHashes() {
        this.hashTargets = new Hashtable<String, Targets>();
        Log.d("loadtextures", "" + this.app.getTargets().size());
        this.hashContents = new Hashtable<Integer, Integer>();
        for (int i = 0; i < this.app.getTargets().size(); i++) {
            Targets target = this.app.getTargets().get(i);
            this.hashTargets.put(target.getTargetId(), target);
            Log.d("hashTargets" + i, target.getTargetId() + " - "+  this.hashTargets.size());
        }
        Log.d("loadtextures1", "" + this.hashTargets.size());

    }

    /**
     * Collects the first GL id of each texture and deletes them in one call per vector. Slots
     * whose texture is null keep id 0, which glDeleteTextures ignores.
     */
    private void freeTextures() {
        if(mTextures!=null){
            int[] textIds = new int[mTextures.size()];
            for (int i = 0; i < mTextures.size(); i++) {
                if (mTextures.get(i) != null) {
                    textIds[i] = mTextures.get(i).mTextureID[0];
                }
            }
            if (textIds != null)
                GLES20.glDeleteTextures(textIds.length, textIds, 0);
        }
        if(mStandardTextures!=null){
            int[] textIds = new int[mStandardTextures.size()];
            for (int i = 0; i < mStandardTextures.size(); i++) {
                if (mStandardTextures.get(i) != null) {
                    textIds[i] = mStandardTextures.get(i).mTextureID[0];
                }
            }
            if (textIds != null)
                GLES20.glDeleteTextures(textIds.length, textIds, 0);
        }

    }
    /**
     * Rebuilds all textures for the current step. It runs on a worker thread started by
     * augmentTarget or changeStep, and the GL-side setup is queued afterwards. Only contents
     * flagged downloaded get a texture, and hashContents maps each content id to its index. With
     * contents A (ready), B (missing) and C (ready), the result is mTextures [A, C] and
     * hashContents {A: 0, C: 1}.
     */
    private void loadTexturesAtRuntime() {
        if(this.target != null &&  stepIndex >= 0 && stepIndex < this.target.getSteps().size()) {
            Steps tempStep = this.target.getSteps().get(stepIndex);
            if (mTextures != null && mTextures.size() > 0)
                freeTextures();
            // New collections replace the old references instead of being cleared, so the renderer
            // keeps drawing the old ones until the queued GL event hands over the new set.
            this.hashContents = new Hashtable<Integer, Integer>();
            this.mTextures = new Vector<Texture>();
            mStandardTextures = new Vector<Texture>();
            mStandardTextures.add(Texture.loadTextureFromApk(
                    "busy.png",
                    activity.getAssets()));
            mStandardTextures.add(Texture.loadTextureFromApk(
                    "error.png",
                    activity.getAssets()));
            mStandardTextures.add(Texture.loadTextureFromApk(
                    "play.png",
                    activity.getAssets()));
            mStandardTextures.add(Texture.loadTextureFromApk(
                    "open.png",
                    activity.getAssets()));
            mStandardTextures.add(Texture.loadTextureFromApk(
                    "loading_texture.png",
                    activity.getAssets()));

            List<Contents> contents = tempStep.getContents();
            for (int k = 0; k < contents.size(); k++) {
                Contents mContent = contents.get(k);
                Log.d("file1",mContent.getObject().substring(mContent.getObject().lastIndexOf('/') + 1));
                Log.d("overlays1",activity.getFilesDir() + "/" + "app_" + this.app.getId() + "/");
                if(isTextureDownloaded(mContent)) {
                    this.mTextures.add(Texture.loadTextureFromSD(
                            mContent.getObject().substring(
                                    mContent.getObject().lastIndexOf('/')),
                            activity.getFilesDir() + "/" + "app_" + this.app.getId() + "/"));
                    // Integer.decode also reads "0x" and "#" hex and leading-zero octal, so an id
                    // "012" maps as 10.
                    this.hashContents.put(
                            Integer.decode(mContent.getId()),
                            this.mTextures.size() - 1);
                }
            }
            Log.d("loadtextures1", "" + this.hashTargets.size());
        }

    }

    /**
     * Appends one texture after a download finishes. Its index is the new size minus one, so
     * earlier indices in hashContents stay valid.
     */
    private void addTextureAtRuntime(Contents mContent) {
        if(this.target != null &&  stepIndex >= 0 && stepIndex < this.target.getSteps().size()) {
            this.mTextures.add(Texture.loadTextureFromSD(
                    mContent.getObject().substring(
                            mContent.getObject().lastIndexOf('/')),
                    activity.getFilesDir() + "/" + "app_" + this.app.getId() + "/"));
            this.hashContents.put(
                    Integer.decode(mContent.getId()),
                    this.mTextures.size() - 1);
        }

    }


    // Resumes the Vuforia session and the GL view
    @Override
    public void onResume() {
        Log.d(LOGTAG, "onResume");
        super.onResume();

        try {
            // Resume failures are only logged; the GL view is still resumed below.
            vuforiaAppSession.resumeAR();
        } catch (SampleApplicationException e) {
            Log.e(LOGTAG, e.getString());

        }

        // Resume the GL view:
        if (mGlView != null) {
            mGlView.setVisibility(View.VISIBLE);
            mGlView.onResume();
        }

    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        Log.d(LOGTAG, "onConfigurationChanged");
        super.onConfigurationChanged(config);

        // The video background mesh is rebuilt because its size depends on the screen orientation.
        if (mRenderer != null)
            mRenderer.resetVbMesh();
        vuforiaAppSession.onConfigurationChanged();
    }

    // Pauses the Vuforia session, the GLView and the media players
    @Override
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public void onPause() {
        Log.d(LOGTAG, "onPause");
        super.onPause();

        try {
            // The session, the GL view, the video and the audio are all paused here, so nothing
            // renders or plays while the fragment is hidden.
            vuforiaAppSession.pauseAR();
        } catch (SampleApplicationException e) {
            Log.e(LOGTAG, e.getString());
        }
        if (mGlView != null) {
            mGlView.setVisibility(View.INVISIBLE);
            mGlView.onPause();
        }
        // Unload the movie:
        if (this.mVideoPlayerHelper != null) {
            // The video is unloaded rather than paused, so it is loaded again from scratch when a
            // step is next shown.
            this.mVideoPlayerHelper[0].unload();
        }
        this.stopAudioPlayer();

    }

    // Called by Android when the fragment is destroyed.
    @Override
    public void onDestroy() {
        Log.d(LOGTAG, "onDestroy");
        super.onDestroy();

        try {
            // The open step and target records are closed only if stopAR did not throw, since they
            // sit in the same try block.
            vuforiaAppSession.stopAR();
            // Close the pending step and target analytics
            if (this.jsonStepAnalytics != null && jsonTargetAnalytics != null) {
                jsonStepAnalytics.addProperty(
                        "duration",
                        new Date().getTime()
                                - jsonStepAnalytics.get("duration")
                                .getAsLong());
                Analytics.putAnalytics(activity, jsonStepAnalytics);
                jsonTargetAnalytics
                        .addProperty(
                                "duration",
                                new Date()
                                        .getTime()
                                        - jsonTargetAnalytics.get("duration")
                                        .getAsLong());
                Analytics.putAnalytics(activity, jsonTargetAnalytics);
            }
        } catch (SampleApplicationException e) {
            Log.e(LOGTAG, e.getString());
        }

        System.gc();

    }

    /***************** Vuforia-Specific Functions **********************/

    // Cloud: Deinitialize the Online Image Tracker
    public void deinitCloudReco() {
        // Get the image tracker:

        TrackerManager trackerManager = TrackerManager.getInstance();
        // Destroys the local dataset when the offline value is 2, then deinitializes the cloud
        // finder; nothing happens if the tracker was never initialized.
        ObjectTracker imageTracker = (ObjectTracker) trackerManager
                .getTracker(ObjectTracker.getClassType());

        if (imageTracker == null) {
            Log.e(
                    LOGTAG,
                    "Failed to destroy the tracking data set because the ImageTracker has not"
                            + " been initialized.");
            return;
        }
        if (Integer.parseInt(app.getOffline()) == 2) {
            imageTracker.destroyDataSet(this.offlineProjectDataset);
        }

        // Deinitialize the image target finder:
        TargetFinder finder = imageTracker.getTargetFinder();
        finder.deinit();

    }

    // Initializes AR application components.
    private void initApplicationAR() {
        // Create OpenGL ES view:
        int depthSize = 16;
        int stencilSize = 0;
        boolean translucent = Vuforia.requiresAlpha();

        mGlView = new SampleApplicationGLView(activity);
        mGlView.init(translucent, depthSize, stencilSize);

        mRenderer = new CloudRecoRenderer(vuforiaAppSession, this);
        // The renderer's offline flag follows the same offline value of 2 tested throughout this
        // fragment.
        mRenderer.isOfflineProject = Integer.parseInt(app.getOffline()) == 2;
        mRenderer.setTextures(mTextures);
        mRenderer.setStandardTextures(mStandardTextures);
        mGlView.setRenderer(mRenderer);


    }

    // Returns the visual description of the provided error code
    private String getStatusDescString(int code) {
        // Maps an UPDATE_ code to its description string; any unlisted code gets the unknown-error
        // text.
        String description = "";

        if (code == UPDATE_ERROR_AUTHORIZATION_FAILED) {
            description = getString(R.string.UPDATE_ERROR_AUTHORIZATION_FAILED_DESC);
        } else if (code == UPDATE_ERROR_PROJECT_SUSPENDED) description = getString(
                R.string.UPDATE_ERROR_PROJECT_SUSPENDED_DESC);
        else if (code == UPDATE_ERROR_NO_NETWORK_CONNECTION) description = getString(
                R.string.UPDATE_ERROR_NO_NETWORK_CONNECTION_DESC);
        else if (code == UPDATE_ERROR_SERVICE_NOT_AVAILABLE) description = getString(
                R.string.UPDATE_ERROR_SERVICE_NOT_AVAILABLE_DESC);
        else if (code == UPDATE_ERROR_UPDATE_SDK) description = getString(
                R.string.UPDATE_ERROR_UPDATE_SDK_DESC);
        else if (code == UPDATE_ERROR_TIMESTAMP_OUT_OF_RANGE) description = getString(
                R.string.UPDATE_ERROR_TIMESTAMP_OUT_OF_RANGE_DESC);
        else if (code == UPDATE_ERROR_REQUEST_TIMEOUT) description = getString(
                R.string.UPDATE_ERROR_REQUEST_TIMEOUT_DESC);
        else if (code == UPDATE_ERROR_BAD_FRAME_QUALITY) description = getString(
                R.string.UPDATE_ERROR_BAD_FRAME_QUALITY_DESC);
        else description = getString(R.string.UPDATE_ERROR_UNKNOWN_DESC);

        return description;
    }

    // Returns the error message for each error code
    private String getStatusTitleString(int code) {
        // Maps an UPDATE_ code to its title string, with the same fallback to the unknown-error
        // title as getStatusDescString.
        String title = "";
        if (code == UPDATE_ERROR_AUTHORIZATION_FAILED) {
            title = getString(R.string.UPDATE_ERROR_AUTHORIZATION_FAILED_TITLE);
        } else if (code == UPDATE_ERROR_PROJECT_SUSPENDED) {
            title = getString(R.string.UPDATE_ERROR_PROJECT_SUSPENDED_TITLE);
        } else if (code == UPDATE_ERROR_NO_NETWORK_CONNECTION) {
            title = getString(R.string.UPDATE_ERROR_NO_NETWORK_CONNECTION_TITLE);
        } else if (code == UPDATE_ERROR_SERVICE_NOT_AVAILABLE) {
            title = getString(R.string.UPDATE_ERROR_SERVICE_NOT_AVAILABLE_TITLE);
        } else if (code == UPDATE_ERROR_UPDATE_SDK) {
            title = getString(R.string.UPDATE_ERROR_UPDATE_SDK_TITLE);
        } else if (code == UPDATE_ERROR_TIMESTAMP_OUT_OF_RANGE) {
            title = getString(R.string.UPDATE_ERROR_TIMESTAMP_OUT_OF_RANGE_TITLE);
        } else if (code == UPDATE_ERROR_REQUEST_TIMEOUT) {
            title = getString(R.string.UPDATE_ERROR_REQUEST_TIMEOUT_TITLE);
        } else if (code == UPDATE_ERROR_BAD_FRAME_QUALITY) {
            title = getString(R.string.UPDATE_ERROR_BAD_FRAME_QUALITY_TITLE);
        } else {
            title = getString(R.string.UPDATE_ERROR_UNKNOWN_TITLE);
        }

        return title;
    }

    // Shows error messages as System dialogs
    public void showErrorMessage(int errorCode, double errorTime,
                                 boolean finishActivityOnError) {
        // Drops an error that comes less than 5 time units after the last shown one, or that has
        // the same code as the last one. After one shown at 10.0, a new code at 14.0 is dropped
        // and one at 15.0 is shown; a repeated code is never shown twice in a row.
        if (errorTime < (this.mLastErrorTime + 5.0)
                || errorCode == this.mlastErrorCode)
            return;

        this.mlastErrorCode = errorCode;
        this.mLastErrorTime = errorTime;
        this.mFinishActivityOnError = finishActivityOnError;
        // The dialog is built on the UI thread because this method is also called from Vuforia's
        // update callback.
        activity.runOnUiThread(new Runnable() {
            public void run() {

                if (CloudRecoFragment.this.mErrorDialog != null) {
                    CloudRecoFragment.this.mErrorDialog.dismiss();
                }

                // Generates an Alert Dialog to show the error message
                SimpleDialogFragment.createBuilder(
                        activity,
                        ((AppCompatActivity)activity).getSupportFragmentManager())
                        .setTitle(
                                getStatusTitleString(CloudRecoFragment.this.mlastErrorCode))
                        .setMessage(
                                getStatusDescString(CloudRecoFragment.this.mlastErrorCode))
                        .setPositiveButtonText(R.string.button_OK)
                        .setRequestCode(VUFORIA_ERROR).show();

            }
        });

    }

    // Clears the finder results and starts a new cloud recognition
    public void startFinderIfStopped() {
        // Clears the UI and the finder's tracked results, then starts a new cloud search. The flag
        // is set before starting so a repeated tap does not restart it.
        if (!this.mFinderStarted) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    targetLost();
                }
            });
            this.mFinderStarted = true;

            TrackerManager trackerManager = TrackerManager.getInstance();
            ObjectTracker imageTracker = (ObjectTracker) trackerManager
                    .getTracker(ObjectTracker.getClassType());

            TargetFinder targetFinder = imageTracker.getTargetFinder();
            targetFinder.clearTrackables();
            targetFinder.startRecognition();
        }
    }

    // Stops the cloud recognition and closes the pending analytics
    public void stopFinderIfStarted() {
        // Stops the cloud search. The step and target records are closed and sent only when the
        // target record has been open for more than 500 ms; one opened 300 ms earlier stays open.
        if (this.mFinderStarted) {
            this.mFinderStarted = false;

            TrackerManager trackerManager = TrackerManager.getInstance();
            ObjectTracker imageTracker = (ObjectTracker) trackerManager
                    .getTracker(ObjectTracker.getClassType());

            TargetFinder targetFinder = imageTracker.getTargetFinder();
            targetFinder.stop();

            if (jsonStepAnalytics != null && jsonTargetAnalytics.get("duration") != null
                    && new Date().getTime() - jsonTargetAnalytics.get("duration").getAsLong() > 500) {
                jsonStepAnalytics.addProperty(
                        "duration",
                        new Date().getTime()
                                - jsonStepAnalytics.get("duration")
                                .getAsLong());
                Analytics.putAnalytics(activity, jsonStepAnalytics);
                jsonTargetAnalytics.addProperty(
                        "duration",
                        new Date().getTime()
                                - jsonTargetAnalytics.get("duration")
                                .getAsLong());
                Analytics.putAnalytics(activity, jsonTargetAnalytics);
            }
        }
    }

    // Loads the offline dataset when needed and initializes the target finder
    @Override
    public boolean doLoadTrackersData() {
        // For an offline value of 2, or in demo mode, it loads "<filesDir>/app_<id>" plus the last
        // segment of the dataset URL plus ".xml" as an absolute path and activates it; dataset URL
        // ".../ds/proj" with id 7 gives ".../app_7/proj.xml". The cloud finder is then initialized
        // with the app's client keys.
        Log.d(LOGTAG, "initCloudReco");

        // Get the image tracker:
        TrackerManager trackerManager = TrackerManager.getInstance();
        ObjectTracker imageTracker = (ObjectTracker) trackerManager
                .getTracker(ObjectTracker.getClassType());
        if (Integer.parseInt(app.getOffline()) == 2 || ((ARActivity) activity).demoMode) {
            this.offlineProjectDataset = imageTracker.createDataSet();
            this.offlineProjectDataset.load(activity.getFilesDir() + "/" + "app_" + this.app.getId() + app.getDataset_url().substring(app.getDataset_url().lastIndexOf('/')) + ".xml", DataSet.STORAGE_TYPE.STORAGE_ABSOLUTE);
            imageTracker.activateDataSet(this.offlineProjectDataset);

        }

        // Initialize target finder:
        TargetFinder targetFinder = imageTracker.getTargetFinder();
        // waitUntilInitFinished blocks only when startInit reports that initialization began;
        // getInitState is read either way.
        if (targetFinder.startInit(this.app.getClientAccessKey(),
                this.app.getClientSecretKey())) {
            targetFinder.waitUntilInitFinished();
        }

        int resultCode = targetFinder.getInitState();
        // Stores the mapped error so onInitARDone can show it, and returns false so the session
        // reports the failure.
        if (resultCode != INIT_SUCCESS) {
            if (resultCode == INIT_ERROR_NO_NETWORK_CONNECTION) {
                this.mInitErrorCode = UPDATE_ERROR_NO_NETWORK_CONNECTION;
            } else {
                this.mInitErrorCode = UPDATE_ERROR_SERVICE_NOT_AVAILABLE;
            }

            Log.e(LOGTAG, "Failed to initialize target finder.");
            return false;
        }

        // Customize the color of the scan UI
        targetFinder.setUIScanlineColor(0.16470589f, 0.8235294f, 0.7882353f);
        targetFinder.setUIPointColor(0.16470589f, 0.8235294f, 0.7882353f);

        return true;
    }

    // Unloads the Online Tracker data
    @Override
    public boolean doUnloadTrackersData() {

        // Nothing is unloaded here; the dataset and finder are released in deinitCloudReco.
        return true;
    }

    // Starts the camera and the GL view once Vuforia is initialized;
    // offline projects go on even without network
    @Override
    public void onInitARDone(SampleApplicationException exception) {
        // An init error is ignored only when it is no network and the offline value is 2, so a
        // local-dataset app still starts without network. Otherwise the mapped code, if any, is
        // shown with time 10.0 and asks to finish on error; a zero code is only logged.
        if (exception != null && (this.mInitErrorCode != UPDATE_ERROR_NO_NETWORK_CONNECTION
                || Integer.parseInt(app.getOffline()) != 2)) {
            Log.e(LOGTAG, exception.getString());
            if (this.mInitErrorCode != 0)
                showErrorMessage(this.mInitErrorCode, 10.0, true);

        } else {
            initApplicationAR();

            // The GL view is added only now, after initApplicationAR, so the camera frame stays
            // empty behind the loading layout until init succeeds.
            frameCamera.addView(this.mGlView);
            progress.setVisibility(View.GONE);
            if (!((ARActivity)activity).demoMode &&this.uiVisible) {
                tapToScan.setVisibility(View.VISIBLE);
            }

            try {
                vuforiaAppSession.startAR(0);
            } catch (SampleApplicationException e) {
                Log.e(LOGTAG, e.getString());
            }


            // Continuous autofocus is tried after the camera starts; if it is refused, the tap
            // handler's one-shot autofocus is the only focusing.
            boolean result = CameraDevice.getInstance().setFocusMode(
                    CameraDevice.FOCUS_MODE.FOCUS_MODE_CONTINUOUSAUTO);
            if (result)
                this.mContAutofocus = true;
            else {
                Log.e(LOGTAG, "Unable to enable continuous autofocus");
            }
        }
    }

    /**
     * Linear search for the first target whose offline name equals the given name; returns null
     * when none matches.
     */
    public Targets searchOfflineTarget(String targetname) {
        Targets target = null;
        for (int i = 0; i < this.app.getTargets().size(); i++) {
            target = this.app.getTargets().get(i);
            if (target.getOffline_name().equals(targetname)) {
                return target;
            }
        }
        return null;
    }


    /**
     * Searches on the calling thread and returns the result at once. Setting target and calling
     * augmentTarget happen later on the UI thread, and only for a non-null match.
     */
    public Targets detectOfflineTarget(final String targetName) {

        final Targets target = searchOfflineTarget(targetName);
        activity.runOnUiThread(new Runnable() {
                                   @Override
                                   public void run() {
                                       if (target != null) {
                                           CloudRecoFragment.this.target = target;
                                           CloudRecoFragment.this.mRenderer.renderAugmentation = false;
                                           augmentTarget();
                                       }
                                   }
                               }
        );
        return target;

    }

    // Handles the search results received from the cloud finder
    @Override
    public void onQCARUpdate(State state) {
        // Called for each Vuforia update. It polls the finder for new results, shows errors, and
        // starts tracking the first valid result.
        boolean closeAppAfterError = false;

        TrackerManager trackerManager = TrackerManager.getInstance();
        ObjectTracker imageTracker = (ObjectTracker) trackerManager.getTracker(ObjectTracker.getClassType());

        TargetFinder finder = imageTracker.getTargetFinder();

        // Check if there are new results available:
        int statusCode = finder.updateSearchResults();

        if (statusCode < 0) {
            // Finder errors are ignored when the offline value is 2. Otherwise no network and
            // service unavailable are flagged to finish on error, and every error goes through the
            // throttled dialog with the frame timestamp as its time.
            if (Integer.parseInt(app.getOffline()) != 2) {
                if ((statusCode == UPDATE_ERROR_NO_NETWORK_CONNECTION) || (statusCode == UPDATE_ERROR_SERVICE_NOT_AVAILABLE)) {
                    closeAppAfterError = true;
                }
                showErrorMessage(statusCode, state.getFrame().getTimeStamp(),
                        closeAppAfterError);
            }
        } else if (statusCode == TargetFinder.UPDATE_RESULTS_AVAILABLE) {

            // All results are logged, but only result 0 is used.
            for (int i = 0; i < finder.getResultCount(); i++)
                Log.d("result", "result[" + i + "] = " + finder.getResult(i).getTargetName());
            // Process latest search results:
            if (finder.getResultCount() > 0) {
                TargetSearchResult result = finder.getResult(0);
                Log.d("result", result.getTargetName());
                this.target = this.hashTargets.get(result.getUniqueTargetId());


                // Tracking is enabled only for a non-negative tracking rating and an id found in
                // hashTargets, and augmentTarget then runs on the UI thread.
                if (result.getTrackingRating() >= 0 && this.target != null) {
                    Trackable trackable = finder.enableTracking(result);
                    activity.runOnUiThread(new Runnable() {
                                               @Override
                                               public void run() {
                                                   augmentTarget();
                                               }
                                           }
                    );
                    if (this.mExtendedTracking)
                        trackable.startExtendedTracking();
                }
            }
        }
    }


    public void print() {
        if (mTourGuideHandler != null) {
            mTourGuideHandler.cleanUp();
        }
        GenericSharedPreferences.save(activity, "wearc3_shared_preferences", "tooltip_demo", true);
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name) + ": " + activity.getString(R.string.app_description));
        emailIntent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.ar_vision_mail_text));
        // the attachment
        File file = null;
        try {
            file = new File(activity.getExternalFilesDir(null), "targets.pdf");
            FileUtils.copyInputStreamToFile(activity.getAssets().open("targets.pdf"), file);
        } catch (
                IOException e
                )

        {
            e.printStackTrace();
        }
        if (file != null)

        {
            Uri uri = Uri.parse("file://" + file.getAbsolutePath());
            emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
            // send the mail
            startActivity(Intent.createChooser(emailIntent, "Send..."));
        }
    }


    /**
     * Index of the matched target in app.getTargets(). It starts at -1, and indexOf also returns
     * -1 for a target not in that list.
     */
    private int lastShowedTarget = -1;

    /**
     * Must run on the UI thread because it rebuilds views. It hands the target to the renderer,
     * sends match analytics, opens a target record, builds one badge per step, starts autoplay
     * audio, prepares the video and loads the first step's textures, leaving stepIndex at 0.
     */
    public void augmentTarget() {
        this.mRenderer.setTarget(this.target);
        this.lastShowedTarget = this.app.getTargets().indexOf(this.target);
        if (!((ARActivity) activity).demoMode) {
            this.lockButton.setVisibility(View.VISIBLE);
        } else {
            if (mTourGuideHandler != null) {
                mTourGuideHandler.cleanUp();
                GenericSharedPreferences.save(activity, "wearc3_shared_preferences", "tooltip_demo", true);
            }
        }
        this.nextButton.setVisibility(View.VISIBLE);


        jsonTargetAnalytics = new JsonObject();
        jsonTargetAnalytics.addProperty("event", "target");
        jsonTargetAnalytics.addProperty("target_id", target.getId());
        jsonTargetAnalytics.addProperty("app_id", app.getId());
        jsonTargetAnalytics.addProperty("view", "ar");
        if (!((ARActivity) activity).demoMode) {
            jsonTargetAnalytics.addProperty("user_id", response.getUser_id());
        }
        // Start time in ms; stopFinderIfStarted and onDestroy replace it with the elapsed time.
        jsonTargetAnalytics.addProperty("duration", new Date().getTime());

        JsonObject json = new JsonObject();
        json.addProperty("event", "match");

        json.addProperty("target_id", target.getId());
        json.addProperty("app_id", app.getId());
        json.addProperty("view", "ar");
        if (!((ARActivity) activity).demoMode) {
            json.addProperty("user_id", response.getUser_id());
        }
        Analytics.putAnalytics(activity, json);

        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("target")
                .setAction("match")
                .setLabel(target.getTitle())
                .setValue(Long.parseLong(target.getId())).build());

        // A target without steps gets analytics and buttons but no badges, textures or step
        // record.
        if (target.getSteps().size() > 0) {
            stepIndex = 0;
            Steps tempStep = target.getSteps().get(stepIndex);
            this.stepContainer.removeAllViews();
            for (int i = 0; i < this.target.getSteps().size(); i++) {

                LayoutInflater inflater = LayoutInflater.from(activity);
                // With attachToRoot true, inflate returns stepContainer itself, so getChildAt(i)
                // is the badge just added; for i = 2 it is the third child.
                ViewGroup v = (ViewGroup) inflater.inflate(R.layout.step_button, stepContainer, true);
                ImageView image = (ImageView) v.getChildAt(i);

                TextDrawable drawable =
                        TextDrawable.builder()
                                .beginConfig()
                                .useFont(i == 0 ? tfBold : tf)
                                .endConfig()
                                .buildRound("" + (i + 1), getResources().getColor(i == 0 ? R.color.active_step : R.color.inactive_step));
                image.setImageDrawable(drawable);

                //Add the tag
                v.getChildAt(i).setTag(new Integer(i));
                //Add Listener
                v.getChildAt(i).setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        stepIndex = (Integer) v.getTag();
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                changeStep(true);
                                mTracker.send(new HitBuilders.EventBuilder()
                                        .setCategory("button")
                                        .setAction("click")
                                        .setLabel("change step")
                                        .setValue(stepIndex)
                                        .build());
                            }
                        });

                    }
                });
            }
            if (this.target.getSteps().size() > 1) {
                this.stepContainer.setVisibility(View.VISIBLE);
                this.nextButton.setVisibility(View.VISIBLE);
            } else {
                this.stepContainer.setVisibility(View.GONE);
                this.nextButton.setVisibility(View.GONE);
            }
            if (mediaPlayer != null) {
                this.stopAudioPlayer();
            }
            // Each autoplay audio with value "1" calls startAudioPlayer, which releases the
            // previous player, so with several only the last one keeps playing.
            for (int i = 0; i < tempStep.getContents().size(); i++) {

                if (tempStep.getContents().get(i).isAudio()) {
                    // Audio
                    if (tempStep.getContents().get(i).getMediaFile()
                            .getAutoplay().equals("1")) {
                        // Autoplay enabled: start the audio right away
                        playingAudioFile = tempStep.getContents().get(i).getMediaFile().getUrlPreview();
                        startAudioPlayer(getLocalPath(playingAudioFile));
                    }

                }
            }
            // Rendering of contents stays off until the queued GL event has installed the new
            // textures.
            this.mRenderer.renderAugmentation = false;

            // Must come before the texture load so isTextureDownloaded reflects which files are
            // present; missing files start downloads that add their textures when done.
            refreshTexturesHashStatus(tempStep);
            this.mRenderer.setStep(tempStep);
            prepareVideoHelper();
            // Bitmaps are read off the UI thread, and queueEvent moves the GL texture creation
            // onto the GL thread before rendering is enabled again.
            new Thread(
                    new Runnable() {

                        @Override
                        public void run() {

                            loadTexturesAtRuntime();
                            CloudRecoFragment.this.mGlView.queueEvent(new Runnable() {
                                public void run() {
                                    mRenderer.setHashTextures(hashContents);
                                    mRenderer.setTextures(mTextures);
                                    mRenderer.setStandardTextures(mStandardTextures);
                                    mRenderer.prepareSurfaceTexture();
                                    mRenderer.createGlTextures();
                                    CloudRecoFragment.this.mRenderer.renderAugmentation = true;

                                }
                            });
                        }
                    }
            ).start();

            // Step matched analytics
            jsonStepAnalytics = new JsonObject();
            jsonStepAnalytics.addProperty("event", "step");

            jsonStepAnalytics.addProperty("target_id", target.getId());
            jsonStepAnalytics.addProperty("step_id", this.target.getSteps().get(stepIndex).getId());
            jsonStepAnalytics.addProperty("app_id", app.getId());
            jsonStepAnalytics.addProperty("view", "ar");
            if (!((ARActivity) activity).demoMode) {
                jsonStepAnalytics.addProperty("user_id", response.getUser_id());
            }
            jsonStepAnalytics.addProperty("duration", new Date().getTime());

            // Change step analytics
            JsonObject json1 = new JsonObject();
            json1.addProperty("event", "path");
            json1.addProperty("target_id", target.getId());
            json1.addProperty("step_id", this.target.getSteps().get(stepIndex).getId());
            json1.addProperty("app_id", app.getId());
            json1.addProperty("view", "ar");
            // The first step of a match has no previous step, which is recorded as -1.
            json1.addProperty("previous_step_id", -1);
            if (!((ARActivity) activity).demoMode) {
                json1.addProperty("user_id", response.getUser_id());
            }
            Analytics.putAnalytics(activity, json1);
        }
    }


    /**
     * Loads the first content of the step that has a media file, autoplay other than -1 and a
     * preview URL ending in ".mp4". The local copy is used when it exists and no tracked download
     * is running, otherwise the remote URL; autoplay 1 asks the renderer to start playback. break
     * limits each step to one video.
     */
    private void prepareVideoHelper() {
        if (mRenderer != null) {
            for (int cc = 0; cc < this.target.getSteps().get(this.stepIndex).getContents().size(); cc++) {
                Contents content = this.target.getSteps().get(this.stepIndex).getContents().get(cc);
                if (content.getMediaFile() != null && Integer.parseInt(content.getMediaFile().getAutoplay()) != -1 && content.getMediaFile().getUrlPreview().endsWith(".mp4")) {

                    if (mVideoPlayerHelper[0] != null) mVideoPlayerHelper[0].unload();

                    mRenderer.setVideoPlayerHelper(mVideoPlayerHelper[0]);

                    File appDir = new File(activity.getFilesDir(), "app_" + app.getId());
                    File file = new File(appDir, content.getMediaFile().getUrlPreview().substring(content.getMediaFile().getUrlPreview().lastIndexOf('/')));

                    // Play the local copy if it is fully downloaded, otherwise the remote url
                    if(file.exists() && (downloading == null || downloading.getStatus() != AsyncTask.Status.RUNNING)){

                        mRenderer.requestLoad(file.getAbsolutePath(), 0, Integer.parseInt(content.getMediaFile().getAutoplay()) == 1);
                    }else{
                        mRenderer.requestLoad(content.getMediaFile().getUrlPreview(),
                                0,  Integer.parseInt(content.getMediaFile().getAutoplay()) == 1);
                    }
                    break;
                }
            }
        }
    }


    /**
     * Redraws the step held in stepIndex, which the caller has already set within range. With
     * analytics true it closes the old step record, sends a path event and opens a new step
     * record. Going from step 0 to 1 sends path with step 1 and previous step 0.
     */
    private void changeStep(boolean analytics) {
        if (target != null) {
            Steps tempStep = target.getSteps().get(stepIndex);
            this.mRenderer.renderAugmentation = false;

            refreshTexturesHashStatus(tempStep);
            if (mVideoPlayerHelper != null) {
                // The old video is unloaded before prepareVideoHelper may load the new step's one.
                this.mVideoPlayerHelper[0].unload();
            }

            prepareVideoHelper();
            new Thread(
                    new Runnable() {

                        @Override
                        public void run() {

                            loadTexturesAtRuntime();
                            CloudRecoFragment.this.mGlView.queueEvent(new Runnable() {
                                public void run() {
                                    mRenderer.setHashTextures(hashContents);
                                    mRenderer.setTextures(mTextures);
                                    mRenderer.setStandardTextures(mStandardTextures);
                                    mRenderer.prepareSurfaceTexture();
                                    mRenderer.createGlTextures();
                                    CloudRecoFragment.this.mRenderer.renderAugmentation = true;


                                }
                            });
                        }
                    }
            ).start();

            // Badges are restyled in place: the active step gets the bold face and active color,
            // and the others the light face and inactive color.
            for (int i = 0; i < this.stepContainer.getChildCount(); i++) {
                ImageView image = (ImageView) this.stepContainer.getChildAt(i);

                TextDrawable drawable =
                        TextDrawable.builder()
                                .beginConfig()
                                .useFont(i == stepIndex ? tfBold : tf)
                                .endConfig()
                                .buildRound("" + (i + 1), getResources().getColor(i == stepIndex ? R.color.active_step : R.color.inactive_step));
                image.setImageDrawable(drawable);
            }
            if (stepIndex < this.target.getSteps().size() - 1) {
                this.nextButton.setVisibility(View.VISIBLE);
            } else {
                this.nextButton.setVisibility(View.GONE);
            }
            // The action panel of the previous step's content is closed without animation.
            this.slidingAction.closeLayer(false);

            if (mediaPlayer != null) {
                this.stopAudioPlayer();
            }
            for (int i = 0; i < tempStep.getContents().size(); i++) {

                if (tempStep.getContents().get(i).isAudio()) {
                    // Audio
                    if (tempStep.getContents().get(i).getMediaFile()
                            .getAutoplay().equals("1")) {
                        // Autoplay enabled: start the audio right away
                        playingAudioFile = tempStep.getContents().get(i).getMediaFile().getUrlPreview();
                        startAudioPlayer(getLocalPath(playingAudioFile));
                    }

                }
            }

            this.mRenderer.setStep(tempStep);
            if (analytics) {
                // Step closed analytics
                jsonStepAnalytics
                        .addProperty(
                                "duration",
                                new Date()
                                        .getTime()
                                        - jsonStepAnalytics
                                        .get(
                                                "duration")
                                        .getAsLong());
                Analytics.putAnalytics(activity, jsonStepAnalytics);
                // Change step analytics
                JsonObject json1 = new JsonObject();
                json1.addProperty("event", "path");
                json1.addProperty("target_id", target.getId());
                json1.addProperty("step_id", target.getSteps().get(stepIndex).getId());
                json1.addProperty("app_id", app.getId());
                json1.addProperty("view", "ar");
                // The previous step id is read from the old record before it is replaced below.
                json1.addProperty("previous_step_id", jsonStepAnalytics.get("step_id").getAsLong());
                if (!((ARActivity) activity).demoMode) {
                    json1.addProperty("user_id", response.getUser_id());
                }
                Analytics.putAnalytics(activity, json1);

                // Step matched analytics
                jsonStepAnalytics = new JsonObject();
                jsonStepAnalytics.addProperty("event", "step");

                jsonStepAnalytics.addProperty("target_id", target.getId());
                jsonStepAnalytics.addProperty("step_id", target.getSteps().get(stepIndex).getId());
                jsonStepAnalytics.addProperty("app_id", app.getId());
                jsonStepAnalytics.addProperty("view", "ar");
                if (!((ARActivity) activity).demoMode) {
                    jsonStepAnalytics.addProperty("user_id", response.getUser_id());
                }
                jsonStepAnalytics.addProperty("duration", new Date().getTime());
            }
        }
    }

    /**
     * Clears the step UI when scanning restarts. isAdded guards the posted call, which may run
     * after the fragment has left its activity.
     */
    public void targetLost() {
        if (isAdded()) {
            this.slidingAction.closeLayer(false);
            this.stepContainer.removeAllViews();
            this.nextButton.setVisibility(View.GONE);

            this.lockButton.setVisibility(View.GONE);
        }
    }

    /**
     * Initializes the object tracker. A null result means it was already initialized or the camera
     * is running, and the failure is reported to the session.
     */
    @Override
    public boolean doInitTrackers() {
        // Indicate if the trackers were initialized correctly
        boolean result = true;
        // Initialize the image tracker:
        TrackerManager tManager = TrackerManager.getInstance();
        com.qualcomm.vuforia.Tracker tracker = tManager
                .initTracker(ObjectTracker.getClassType());
        if (tracker == null) {
            Log.e(
                    LOGTAG,
                    "Tracker not initialized. Tracker already initialized or the camera is already started");
            result = false;
        } else {
            Log.i(LOGTAG, "Tracker successfully initialized");
        }

        return result;
    }

    /**
     * Checks visibility on the calling thread and changes it on the UI thread. The text is the
     * tap-to-scan hint only outside demo mode and when the offline value is not 2.
     */
    public void showTapToScan() {
        if (tapToScan.getVisibility() != View.VISIBLE && !((ARActivity) activity).demoMode && this.uiVisible) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    tapToScan.setVisibility(View.VISIBLE);
                    if (!((ARActivity) activity).demoMode && Integer.parseInt(app.getOffline()) != 2) {
                        tapToScan.setText(getString(R.string.tap_to_scan_or_point_at_target));
                    } else {
                        tapToScan.setText(getString(R.string.point_at_target));
                    }
                }
            });
        }
    }

    /**
     * May be called from any thread; the change itself is posted to the UI thread.
     */
    public void hideTapToScan() {
        if (tapToScan.getVisibility() != View.GONE) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    tapToScan.setVisibility(View.GONE);
                }
            });
        }
    }

    // Starts the object tracker
    @Override
    public boolean doStartTrackers() {
        // Indicate if the trackers were started correctly
        boolean result = true;

        // Select the image tracker:
        TrackerManager trackerManager = TrackerManager.getInstance();
        // Starts the object tracker and always reports success to the session.
        ObjectTracker imageTracker = (ObjectTracker) trackerManager
                .getTracker(ObjectTracker.getClassType());

        // Start the image tracker:
        imageTracker.start();

        return result;
    }

    // Stops the object tracker and the target finder
    @Override
    public boolean doStopTrackers() {
        // Indicate if the trackers were stopped correctly
        boolean result = true;

        // Select the image tracker:
        TrackerManager trackerManager = TrackerManager.getInstance();
        // Stops tracking and the cloud search and clears the finder's results. mFinderStarted is
        // reset so startFinderIfStopped can start the finder again; with no tracker it returns
        // false.
        ObjectTracker imageTracker = (ObjectTracker) trackerManager
                .getTracker(ObjectTracker.getClassType());

        if (imageTracker != null) {

            // Stop the image tracker:
            imageTracker.stop();

            // Stop searching and clear search results:
            TargetFinder targetFinder = imageTracker.getTargetFinder();
            targetFinder.stop();
            this.mFinderStarted = false;
            targetFinder.clearTrackables();

        } else
            result = false;

        return result;
    }

    // Deinitializes the object tracker
    @Override
    public boolean doDeinitTrackers() {
        // Indicate if the trackers were deinitialized correctly
        boolean result = true;

        TrackerManager tManager = TrackerManager.getInstance();
        // Releases the object tracker and always reports success.
        tManager.deinitTracker(ObjectTracker.getClassType());

        return result;
    }

    /**
     * Records for each content whether its image exists locally and starts a DownloadTask for each
     * one that is missing, creating the app folder first. Downloads run on their own, and each one
     * adds its texture when it completes.
     */
    private void refreshTexturesHashStatus(Steps step) {
        List<Contents> mContents = step.getContents();
        for (int i = 0; i < mContents.size(); i++) {
            boolean exist = false;
            Contents mContent = mContents.get(i);
            String path = getLocalPath(mContent.getObject());
            File imgFile = new File(path);
            exist = imgFile.exists();
            updateBooleanStatus(mContent, exist);
            if (!exist) {
                File appDir = new File(activity.getFilesDir(), "app_"
                        + app.getId());
                if (!appDir.exists()) {
                    appDir.mkdirs();
                }

                DownloadTask d = new DownloadTask(appDir, mContent,
                        Long.parseLong(mContent.getSize()));
                d.execute();

            }
        }
    }

    /**
     * Acts like a plain put: an existing key with a different value is replaced, the same value is
     * left alone, and a missing key is added.
     */
    private void updateBooleanStatus(Contents key, boolean value) {

        if (this.readyTextures.containsKey(key)
                && this.readyTextures.get(key) != value) {
            this.readyTextures.remove(key);
            this.readyTextures.put(key, value);
        } else if (!this.readyTextures.containsKey(key)) {
            this.readyTextures.put(key, value);
        }

    }

    /**
     * Contents never seen by updateBooleanStatus count as not downloaded.
     */
    public boolean isTextureDownloaded(Contents key) {
        return this.readyTextures.containsKey(key) && this.readyTextures.get(key);
    }

    /**
     * Downloads one content image into the app folder. Data goes to a ".part" file that is renamed
     * only after the whole stream is written, so getLocalPath never sees a partial image.
     * doInBackground returns true only when it downloaded the file now, and an existing file gives
     * false, so no duplicate texture is added.
     */
    private class DownloadTask extends AsyncTask<Void, Integer, Boolean> {

        private File dir;
        private long size;
        private Contents mContent;

        public DownloadTask(File dir, Contents mContent, long size) {
            this.dir = dir;
            this.mContent = mContent;
            this.size = size;
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            File file = new File(this.dir, this.mContent.getObject().substring(
                    this.mContent.getObject().lastIndexOf('/')));
            if (!file.exists()) {
                File fileTemp = new File(file.getAbsolutePath() + ".part");

                try {
                    URL url = new URL(this.mContent.getObject());
                    // The connection is opened and connected before the stream is read, so an
                    // unreachable URL fails here and goes to the catch.
                    URLConnection conexion = url.openConnection();
                    conexion.connect();

                    // download the file
                    try (InputStream input = new BufferedInputStream(url.openStream());
                         OutputStream output = new FileOutputStream(fileTemp)) {

                        byte data[] = new byte[1024];
                        long total = 0;
                        int count;
                        while ((count = input.read(data)) != -1) {
                            total += count;
                            // publishing the progress....
                            publishProgress(count);
                            output.write(data, 0, count);
                        }
                        output.flush();
                    }
                    fileTemp.renameTo(file);

                } catch (Exception e) {
                    Log.e("errore", e.toString());
                    // -1 marks a failed download; onProgressUpdate skips it and onPostExecute does
                    // nothing for false.
                    publishProgress(-1);
                    return false;
                }

                return true;

            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean ok) {
            Log.d("postexecute", ok + "");
            if (ok) {
                Log.d("postexecute", "update");
                // After a successful download the content is flagged ready, its texture is
                // appended on a worker thread, and the renderer gets the enlarged set on the GL
                // thread. Standard textures are left as they are.
                updateBooleanStatus(this.mContent, true);
                new Thread(
                        new Runnable() {
                            @Override
                            public void run() {
                                addTextureAtRuntime(mContent);
                                CloudRecoFragment.this.mGlView.queueEvent(new Runnable() {
                                    public void run() {
                                        mRenderer.setHashTextures(hashContents);
                                        mRenderer.setTextures(mTextures);
                                        mRenderer.prepareSurfaceTexture();
                                        mRenderer.createGlTextures();

                                    }
                                });
                            }
                        }
                ).start();
            }
        }

        @Override
        public void onProgressUpdate(Integer... values) {

            // With 512 of 2048 bytes downloaded, the bar shows 25.
            if (values[0] != -1) {

                actualDownloaded += values[0];

                mProgressBar.setProgress((int) (((double) actualDownloaded / totalFileSize) * 100));
            }
        }

    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem aItem) {
        return super.onOptionsItemSelected(aItem);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the auth request code is handled. On RESULT_OK the token flag comes from the
        // returned data, and with a token the SCM app is launched for currentAction.
        switch (requestCode) {
            case ENEL_MOBAUTH_ACTIVITY:
                // Only RESULT_OK is handled. The token flag is set only when a token came back, and
                // currentAction must still be the action that asked for auth.
                if (resultCode == Activity.RESULT_OK) {
                    this.hasEnelToken = EnelUtils.manageMobauthActivityResult(activity, data);
                    if (this.hasEnelToken) {

                        if (EnelUtils.isScmInstalled(activity)) {
                            Intent iscm = EnelUtils.generateScmIntent(EnelUtils
                                    .getScmId(this.currentAction));
                            startActivity(iscm);
                        } else {
                            Toast.makeText(activity, "App SCM non installata", Toast.LENGTH_SHORT).show();
                        }

                    } else {
                        Toast.makeText(activity, "Token non ricevuto", Toast.LENGTH_SHORT).show();
                    }

                }
                break;
            default:
                break;
        }
    }


    /**
     * Downloads a video that needs an external player into dir under a progress dialog, then opens
     * the file with ACTION_VIEW using the MIME type of its extension.
     */
    private class DownloadCustomVideo extends AsyncTask<Void, Integer, String> {

        private File dir;
        private ProgressDialog downloadProgress;
        private String name;

        public DownloadCustomVideo(File dir, String name) {
            this.dir = dir;
            this.name = name;
        }

        @Override
        protected void onPreExecute() {
            // The folder is created on the UI thread before doInBackground writes into it.
            if (!this.dir.exists())
                this.dir.mkdirs();
            downloadProgress = ProgressDialog.show(activity, null,
                    "Downloading video...", true);
            downloadProgress.setIndeterminate(false);
        }

        @Override
        protected String doInBackground(Void... params) {

            // file is the ".part" download target, and videoFile is the final name it is renamed
            // to.
            File file = new File(this.dir, this.name.substring(this.name
                    .lastIndexOf('/'))
                    + ".part");
            File videoFile = new File(dir, this.name.substring(this.name.lastIndexOf('/')));
            Log.d("file", file.getAbsolutePath());
            try {
                URL url = new URL(this.name);
                URLConnection conexion = url.openConnection();
                conexion.connect();

                int lenghtOfFile = conexion.getContentLength();
                // Downloads when the part file is missing, or when the server gives a length that
                // differs from the part's size. An unknown length (-1) triggers a download only
                // when the part is missing.
                if (!file.exists() || (lenghtOfFile != -1 && file.length() != lenghtOfFile)) {
                    // download the file
                    try (InputStream input = new BufferedInputStream(url.openStream());
                         OutputStream output = new FileOutputStream(file)) {

                        byte data[] = new byte[1024];
                        long total = 0;
                        int count;
                        while ((count = input.read(data)) != -1) {
                            total += count;
                            // publishing the progress....
                            publishProgress(count);
                            output.write(data, 0, count);
                        }
                        output.flush();
                    }
                }
                // Only a complete ".part" becomes the video.
                file.renameTo(videoFile);

            } catch (Exception e) {
                Log.d("errore", e.toString());
                publishProgress(-1);
            }

            // Returns the final path even after a failure; onPostExecute checks whether the file
            // exists before opening it.
            return videoFile.getAbsolutePath();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            downloadProgress.setProgress(values[0] * 100);
        }

        @Override
        protected void onPostExecute(String nome) {
            downloadProgress.dismiss();
            if (!new File(nome).exists()) { // the download failed and no earlier copy is there
                Toast.makeText(activity, R.string.UPDATE_ERROR_NO_NETWORK_CONNECTION_DESC, Toast.LENGTH_SHORT).show();
                return;
            }
            MimeTypeMap myMime = MimeTypeMap.getSingleton();
            Intent newIntent = new Intent(Intent.ACTION_VIEW);
            // fileExt returns the extension with its dot, so substring(1) turns ".avi" into "avi"
            // before the MIME lookup; a name without an extension gets no type.
            String ext = fileExt(nome);
            String mimeType = ext != null ? myMime.getMimeTypeFromExtension(ext.substring(1)) : null;
            newIntent.setDataAndType(Uri.fromFile(new File(nome)),
                    mimeType);
            // NEW_TASK lets the external player run in its own task.
            newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                startActivity(newIntent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(activity,
                        "No handler for this type of file.", Toast.LENGTH_SHORT)
                        .show();
            }

        }

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();


    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Stored here because onCreate and every listener read this field instead of getActivity.
        this.activity = activity;
    }


    @Override
    public void onDetach() {
        super.onDetach();
    }

}
