/*
 * Shows a target image with tappable overlay images for each of its steps, and routes taps on
 * overlays to an info panel, external viewers, video playback or a download. setArguments must run
 * before onCreateView, which reads the saved server response and selected app index from shared
 * preferences, builds one numbered round button per step, records match and path analytics and
 * loads the target image with Glide. Only when that image is ready does changeStep run, because
 * loadStep sizes every overlay from the image view's width. Overlay taps fill the sliding layer
 * and its action buttons, and createActionIntent, performAction and onActivityResult turn a chosen
 * action into a started activity. Step and target durations are held as start timestamps in two
 * JSON objects and become elapsed times on a step change and in onDestroy.
 */
package com.telvato.marko;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amulyakhare.textdrawable.TextDrawable;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.ctrlplusz.anytextview.AnyTextView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.JsonObject;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.telvato.marko.app.CloudRecognition.FullscreenPlayback;
import com.telvato.marko.app.CloudRecognition.VideoPlayerHelper;
import com.telvato.marko.classes.Actions;
import com.telvato.marko.classes.Apps;
import com.telvato.marko.classes.Contents;
import com.telvato.marko.classes.Scale;
import com.telvato.marko.classes.ServerResponse;
import com.telvato.marko.classes.Steps;
import com.telvato.marko.classes.Targets;
import com.telvato.marko.classes.Translation;
import com.telvato.marko.ui.SlidingLayer;
import com.telvato.marko.utils.Analytics;
import com.telvato.marko.utils.EnelUtils;
import com.telvato.marko.utils.GenericSharedPreferences;
import com.telvato.marko.utils.JSONSharedPreferences;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import mehdi.sakout.fancybuttons.FancyButton;

import org.json.JSONException;

import uk.co.senab.photoview.PhotoViewAttacher;
import uk.co.senab.photoview.Transform;

public class OverlayImageFragment extends Fragment {

    /**
     * Light font for unselected step numbers; tfBold marks the selected step, both when the
     * buttons are first built and when changeStep redraws them.
     */
    private Typeface tf;

    private Typeface tfBold;
    /**
     * Captured in onAttach and used by onCreateView and every helper instead of getActivity(), so
     * it must be set before any view work happens.
     */
    private Activity activity;
    /**
     * Index into app.getTargets(), set in setArguments from the "targetIndex" key; a missing key
     * gives 0.
     */
    private int targetNumber;
    private ServerResponse response;
    private Apps app;
    private ImageView targetImageView;
    private RelativeLayout targetContainer;
    /**
     * Currently shown step, first set from "step_index" in setArguments, reset to 0 when out of
     * range, and overwritten by a step button tap before changeStep runs.
     */
    private int stepIndex;
    private LinearLayout stepContainer;
    private Targets target;
    /**
     * Rebuilt on every loadStep from the current overlay images, their transforms and their
     * labels.
     */
    private PhotoViewAttacher mAttacher;

    /**
     * Overlay views currently added to targetContainer, play icons included; kept so the next
     * loadStep can remove them.
     */
    private ArrayList<ImageView> images;

    /**
     * Name labels parallel to images: every image added in loadStep gets exactly one label, so the
     * removal loop can index both lists with the same i.
     */
    private ArrayList<TextView> labels;

    private boolean zooming;
    private ViewGroup contentDescrContainer;
    private String localFolder;
    protected boolean loading;
    private ProgressWheel wheel1;
    private ProgressWheel wheel2;
    private SlidingLayer slidingAction;
    private AnyTextView descriptionAction;
    private AnyTextView titleAction;
    /**
     * Current action associated to the content in open layer
     */
    private Actions currentAction;
    /**
     * Pending "step" event whose duration property holds the step's start time in milliseconds
     * until it is replaced by the elapsed time on a step change or in onDestroy.
     */
    private JsonObject jsonStepAnalytics;
    /**
     * Pending "target" event, sent only in onDestroy with the elapsed time since onCreateView.
     */
    private JsonObject jsonTargetAnalytics;

    private FancyButton buttonAction;

    /**
     * True only after onActivityResult receives a token from MobAuth; until then an SCM action
     * starts MobAuth instead of SCM.
     */
    private boolean hasEnelToken = false;
    /**
     * Request code that ties the MobAuth startActivityForResult call in createActionIntent to its
     * branch in onActivityResult.
     */
    private static final int ENEL_MOBAUTH_ACTIVITY = 1000;

    /**
     * Google Analytics tracker used for click events, separate from the JSON events stored through
     * Analytics.putAnalytics.
     */
    private Tracker mTracker;

    /**
     * Builds the layout, loads the stored server response and selected app, picks the target,
     * creates the step buttons and analytics, and starts the target image load; overlays appear
     * only later, in the image-ready callback. A JSONException leaves the layout without steps or
     * image.
     */
    @SuppressLint("NewApi")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_image_overlay, container, false);

        // Relies on the activity captured in onAttach; the tracker must exist before the click
        // listeners created below can fire.
        C3ClientApplication application = (C3ClientApplication) activity.getApplication();
        mTracker = application.getTracker(C3ClientApplication.TrackerName.APP_TRACKER);

        targetContainer = (RelativeLayout) rootView.findViewById(R.id.targetView);
        // Apro font per disegno label steps
        tf=Typeface.createFromAsset(getActivity().getAssets(), "fonts/Lato-Light.ttf");
        tfBold=Typeface.createFromAsset(getActivity().getAssets(), "fonts/Lato-Regular.ttf");

        stepContainer = (LinearLayout) rootView.findViewById(R.id.stepContainer);
        contentDescrContainer = (ViewGroup) rootView.findViewById(R.id.contentDescrContainer);
        wheel1 = (ProgressWheel) rootView.findViewById(R.id.progress_wheel);
        wheel2 = (ProgressWheel) rootView.findViewById(R.id.progress_wheel2);

        //region SlidingLayer view holder

        slidingAction = (SlidingLayer) rootView.findViewById(R.id.slidingLayerAction);
        // Tap gestures are off, so the layer opens and closes only through the openLayer and
        // closeLayer calls in the overlay click handler.
        slidingAction.setCloseOnTapEnabled(false);
        slidingAction.setOpenOnTapEnabled(false);

        titleAction = (AnyTextView) rootView.findViewById(R.id.titleAction);
        descriptionAction = (AnyTextView) rootView.findViewById(R.id.descriptionAction);
        buttonAction = (FancyButton) rootView.findViewById(R.id.buttonAction);

        //endregion

        try {
            // Carico la risposta del server
            response = new ServerResponse(JSONSharedPreferences.loadJSONObject(activity, "wearc3_shared_preferences", "response"));
            // Carico l'app selezionata
            app =  response.getApps().get(GenericSharedPreferences.loadInt(activity, "wearc3_shared_preferences", "app"));

            // Inizializzo il percorso locale in cui sono salvate le immagini
            localFolder = activity.getFilesDir()+"/app_"+app.getId()+"/";
            // Recupero il target dalla lista di target del server
            ArrayList<Targets> targets = app.getTargets();
            // Uses targetNumber from setArguments as is, with no range check of its own.
            target = targets.get(targetNumber);
            // A target with no steps gets no step buttons, no analytics and no image load, leaving
            // only the empty layout.
            if (target.getSteps().size() > 0) {

                // An out-of-range step from the arguments falls back to the first; for example
                // step_index 5 with 3 steps shows step 1.
                if (stepIndex < 0 || stepIndex > target.getSteps().size()-1) {
                    stepIndex = 0;
                }
                Steps steps = target.getSteps().get(stepIndex);

                stepContainer.removeAllViews();
                ViewGroup v;

                // A single step needs no selector, so the bar is hidden, although its one button
                // is still built below.
                if(target.getSteps().size() == 1)
                    stepContainer.setVisibility(View.GONE);

                for (int i = 0; i < target.getSteps().size(); i++) {
                    // With attachToRoot true, inflate returns stepContainer itself rather than the
                    // new button, so after i passes the container holds i+1 children and
                    // getChildAt(i) is the button just added; the removeAllViews call above keeps
                    // this index aligned.
                    v = (ViewGroup) inflater.inflate(R.layout.step_button, stepContainer, true);
                    ImageView image = (ImageView) v.getChildAt(i);

                    // Round badge shows the 1-based step number: with stepIndex 1, the second
                    // badge reads "2" in the regular font and active_step color, the others use
                    // the light font and inactive_step.
                    TextDrawable drawable = TextDrawable.builder()
                            .beginConfig()
                            .useFont(i == stepIndex ? tfBold : tf)
                            .endConfig()
                            .buildRound("" + (i + 1), getResources().getColor(i == stepIndex ? R.color.active_step : R.color.inactive_step));

                    image.setImageDrawable(drawable);

                    // The tag carries the step index so the shared listener knows which step was
                    // tapped.
                    v.getChildAt(i).setTag(new Integer(i));
                    v.getChildAt(i).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The field is set first because changeStep reads it; passing true
                            // closes the old step's analytics and opens new ones.
                            stepIndex = (Integer) v.getTag();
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

                // Aggiungiamo gli analytics legati al target (le informazioni relative a duration
                // potrebbero risultare sfalsate a causa della diversa inizializzazione dei widget)
                // Target
                jsonTargetAnalytics = new JsonObject();
                // Target analytics stay pending until onDestroy; for now duration holds the start
                // time.
                jsonTargetAnalytics.addProperty("event", "target");
                jsonTargetAnalytics.addProperty("target_id", target.getId());
                jsonTargetAnalytics.addProperty("app_id", app.getId());
                jsonTargetAnalytics.addProperty("view", "list");
                jsonTargetAnalytics.addProperty("user_id", response.getUser_id());
                // Start time in milliseconds; onDestroy replaces it by now minus this value.
                jsonTargetAnalytics.addProperty("duration", new java.util.Date().getTime());

                // Match
                JsonObject json = new JsonObject();
                // Match and path events are stored at once, unlike target and step events, which
                // wait for their durations.
                json.addProperty("event", "match");
                json.addProperty("target_id", target.getId());
                json.addProperty("app_id", app.getId());
                json.addProperty("view", "list");
                json.addProperty("user_id", response.getUser_id());
                Analytics.putAnalytics(activity, json);

                // Step
                jsonStepAnalytics = new JsonObject();
                jsonStepAnalytics.addProperty("event", "step");
                jsonStepAnalytics.addProperty("target_id", target.getId());
                // This step_id is read back by changeStep as previous_step_id when the user moves
                // to another step.
                jsonStepAnalytics.addProperty("step_id", target.getSteps().get(stepIndex).getId());
                jsonStepAnalytics.addProperty("app_id", app.getId());
                jsonStepAnalytics.addProperty("view", "list");
                jsonStepAnalytics.addProperty("user_id", response.getUser_id());
                jsonStepAnalytics.addProperty("duration", new java.util.Date().getTime());

                // Path
                json = new JsonObject();
                json.addProperty("event", "path");
                json.addProperty("target_id", target.getId());
                json.addProperty("step_id", target.getSteps().get(stepIndex).getId());
                json.addProperty("app_id", app.getId());
                json.addProperty("view", "list");
                // -1 marks the first step shown, which has no previous step.
                json.addProperty("previous_step_id", -1);
                json.addProperty("user_id", response.getUser_id());
                Analytics.putAnalytics(activity, json);

                targetImageView = (ImageView) rootView.findViewById(R.id.imageTarget);
                // The target image is loaded from the app's files folder, not from its URL;
                // getLocalPath keeps only the last path segment of the image name.
                Glide.with(activity)
                        .load(getLocalPath(target.getImage()))
                        .listener(new RequestListener<String, GlideDrawable>() {
                            @Override
                            public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                                // Returning false lets Glide handle the failure its own way; no
                                // overlays are built when the image does not load.
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {

                                // Overlays are laid out only here because loadStep scales them by
                                // targetImageView's width, which is known only once the image has
                                // been set and laid out.
                                if(OverlayImageFragment.this.target.getSteps().size() > 0) {
                                    // Both progress wheels stay visible until the target image is
                                    // ready.
                                    wheel1.setVisibility(View.GONE);
                                    wheel2.setVisibility(View.GONE);

                                    // Repeats the range check because a step button tap may have
                                    // changed stepIndex since onCreateView.
                                    if (stepIndex < 0 || stepIndex > OverlayImageFragment.this.target.getSteps().size() - 1) {
                                        stepIndex = 0;
                                    }
                                    // false marks the initial display, so no duration or path
                                    // events are sent.
                                    changeStep(false);
                                }

                                return false;
                            }
                        })
                        .into(targetImageView);

            }
        } catch (JSONException e) {
            e.printStackTrace();
            // On a bad stored response the method still returns the inflated layout, without steps
            // or image.
            localFolder = "";
        }

        return rootView;
    }

    private String getLocalPath(String filename){
        return activity.getFilesDir()+"/app_"+app.getId()+"/"+filename.substring(filename.lastIndexOf('/'));
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Runs before onCreateView in the fragment lifecycle, so the activity is ready for
        // everything that follows.
        this.activity = activity;
    }

    /**
     * Utility method to create common content interaction json object
     */
    private JsonObject createActionJson(Apps mApp, Targets mTarget, Steps mStep, Contents mContent, String type, String view) {
        // Unlike step and path events this carries content_id and no user_id; type becomes the
        // event name, and view tells which panel the click came from ("list" for the single
        // button, "ar" for the multi-action buttons).
        JsonObject json = new JsonObject();
        json.addProperty("event", type);
        json.addProperty("step_id", mStep.getId());
        json.addProperty("content_id", mContent.getId());
        json.addProperty("target_id", mTarget.getId());
        json.addProperty("app_id", mApp.getId());
        json.addProperty("view", view);

        return json;
    }

    /**
     * Creates an intent for an external action. Warning: could performs different action than expected.
     * @param action
     * @return generated intent, or null if the action is handled directly
     */
    private Intent createActionIntent(Actions action) {
        // Stays null in the download, SCM, MobAuth and local-file branches, which start their work
        // here; performAction then does nothing for them and records no analytics.
        Intent i = null;

        // URLs starting with "/" are treated as local files and SCM actions get their own
        // handling; every other action is routed by its type's MIME string, compared without
        // regard to case.
        if (!action.getUrl().startsWith("/") && !EnelUtils.isScmAction(action)) {
            if (action.getType().getMime().equalsIgnoreCase("text/html")) {
                // HTML opens in the in-app web view with demo mode off.
                i = new Intent(activity, MyWebViewActivity.class);
                i.putExtra("url", action.getUrl());
                i.putExtra("demo_mode", false);
            } else if (action.getType().getMime().equalsIgnoreCase("application/pdf")) {
                i = new Intent(activity, PDFActivity.class);
                // Passo alla attività dedicata l'url del file da valorizzare
                i.putExtra("url_pdf", action.getUrl());
                i.putExtra("demo_mode", false);
            } else if (action.getType().getMime().equalsIgnoreCase("video/mp4")) {
                i = new Intent(activity, VideoActivity.class);
                // Passo alla attività dedicata l'url del file da valorizzare
                i.putExtra("url_video", action.getUrl());
                i.putExtra("demo_mode", false);
            }
            else if (action.getType().getMime().equalsIgnoreCase("audio/mp3")) {
                // mp3 audio goes to any external player through ACTION_VIEW on the URL.
                i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(action.getUrl()));
            } else if (action.getType().getMime().equalsIgnoreCase("video/x-ms-wmv") || action.getType().getMime().equalsIgnoreCase("video/x-msvideo") || action.getType().getMime().equalsIgnoreCase("video/mpeg") ) {
                // creo oggetto AsyncTask per il download del file
                DownloadCustomVideo downloader = new OverlayImageFragment.DownloadCustomVideo(new File(Environment.getExternalStorageDirectory()+"/marko/video"), action.getUrl());
                downloader.execute();
            }
            else {
                // Any other MIME type is handed to the system as a plain view of the URL.
                i = new Intent(Intent.ACTION_VIEW, Uri.parse(action.getUrl()));
            }
        } else {
            if(EnelUtils.isScmAction(action)) {
                // Chiamo in causa Mobauth solo se non ha già restituito il token
                if (hasEnelToken) {
                    // Check su app installata
                    if (EnelUtils.isScmInstalled(activity)) {
                        // A token was already received, so SCM opens directly with the action's
                        // id.
                        Intent intent = EnelUtils.generateScmIntent(EnelUtils.getScmId(action));
                        startActivity(intent);
                    } else {
                        Toast.makeText(activity, "App SCM non installata", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // No token yet: MobAuth starts, and onActivityResult finishes the job using
                    // currentAction, so callers set currentAction before calling this method.
                    Intent mobAuthIntent = EnelUtils.generateMobAuthIntent(activity);
                    if(EnelUtils.isMobAuthInstalled(activity)) {
                        startActivityForResult(mobAuthIntent, ENEL_MOBAUTH_ACTIVITY);
                    } else {
                        Toast.makeText(activity, "No handler for this file type.", Toast.LENGTH_SHORT).show();
                    }
                }
            } else {
                // Local file: the MIME type is guessed from the extension without its dot, for
                // example "/x/a.PDF" gives ".pdf", then "pdf", then the map's type; with no
                // extension the type is null.
                MimeTypeMap myMime = MimeTypeMap.getSingleton();
                Intent newIntent = new Intent(Intent.ACTION_VIEW);
                String ext = fileExt(action.getUrl());
                String mimeType = ext != null ? myMime.getMimeTypeFromExtension(ext.substring(1)) : null;
                newIntent.setDataAndType(Uri.fromFile(new File(action.getUrl())), mimeType);
                // NEW_TASK makes the external viewer start in its own task.
                newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    startActivity(newIntent);
                } catch (android.content.ActivityNotFoundException e) {
                    Toast.makeText(activity, "No handler for this type of file.", Toast.LENGTH_SHORT).show();
                }
            }
        }

        return i;
    }

    /**
     * Carica tutte le immagini overlay nel container
     * @param index indice dello step da caricare
     */
    private void loadStep(int index) {
        // Rimuovo le vecchie immagini dal container
        if (images != null) {
            // Removes the previous step's overlays and labels by index; images and labels always
            // have the same length, so labels.get(i) is valid.
            for (int i = 0; i < images.size(); i++) {
                targetContainer.removeView(images.get(i));
                targetContainer.removeView(labels.get(i));
            }
        }

        // Carico il nuovo step selezionato
        Steps step = target.getSteps().get(index);

        // Fresh lists for the new step; transforms lines up one-to-one with images and labels when
        // they are handed to PhotoViewAttacher.
        images = new ArrayList<ImageView>();
        labels = new ArrayList<TextView>();
        ArrayList<Transform> transforms = new ArrayList<Transform>();

        for (int i = 0; i < step.getContents().size(); i++) {
            final Contents content = step.getContents().get(i);
            // Recupero le informazioni sulla scala ed eseguo le modifiche
            Scale scale = content.getTransform().getScale();
            Translation translate = content.getTransform().getTranslation();

            // Transform values arrive as strings; a non-numeric value throws NumberFormatException
            // out of loadStep.
            float rotate = Float.parseFloat(content.getTransform().getRotation().getZ());
            // Converts target units to pixels: both axes are multiplied by the view's width and
            // divided by the target's width or height. With scale.x 100, view width 1000 and
            // target width 500 the box is 200 px wide; scale.y 50 with target height 250 gives
            // 50*1000/250 = 200 px.
            float scaleX = (Float.parseFloat(scale.getX())*targetImageView.getWidth()/Float.parseFloat(target.getWidth()));
            float scaleY = (Float.parseFloat(scale.getY())*targetImageView.getWidth()/Float.parseFloat(target.getHeight()));
            // Offsets use the same conversion, so in that example translate.x 50 puts the overlay
            // 100 px from the left.
            float translateX = (Float.parseFloat(translate.getX())*targetImageView.getWidth()/Float.parseFloat(target.getWidth()));
            float translateY = (Float.parseFloat(translate.getY())*targetImageView.getWidth()/Float.parseFloat(target.getHeight()));

            // Measured size of the target view, used for the right and bottom margins and passed
            // to each Transform.
            float width = targetImageView.getMeasuredWidth();
            float height = targetImageView.getMeasuredHeight();

            Transform t = new Transform(scaleX, scaleY, translateX, translateY, rotate,width,height);

            ImageView iv = new ImageView(activity);
            // FIT_XY stretches the overlay bitmap to exactly the computed box.
            iv.setScaleType(ImageView.ScaleType.FIT_XY);

            // Overlay bitmaps also come from the app's files folder through getLocalPath.
            Glide.with(activity)
                    .load(getLocalPath(content.getObject()))
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(iv);

            // The content is stored on the view so the click handler reads it back from the tapped
            // view.
            iv.setTag(content);
            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Contents content = (Contents) v.getTag();

                    // Long.parseLong needs a numeric content id; any other id throws before the
                    // tap is handled.
                    mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("button")
                            .setAction("click")
                            .setLabel("overlay")
                            .setValue(Long.parseLong(content.getId()))
                            .build());

                    // Content with neither infos nor actions, or overlay type "2", skips the
                    // panel; only type "2" then plays video, so a plain overlay with nothing
                    // attached does nothing on tap.
                    if((!content.hasInfos() && !content.hasActions()) || content.getOverlay_type().equals("2")) {
                        if(content.getOverlay_type().equals("2")) {
                            // Streaming URLs open in the web view; other videos are played from
                            // their local copy.
                            if(VideoPlayerHelper.isStreaming(content.getMediaFile().getUrlPreview())) {
                                Intent intent = new Intent(activity, MyWebViewActivity.class);
                                intent.putExtra("url", content.getMediaFile().getUrlPreview());
                                intent.putExtra("demo_mode", false);
                                startActivity(intent);

                                mTracker.send(new HitBuilders.EventBuilder()
                                        .setCategory("button")
                                        .setAction("click")
                                        .setLabel("video")
                                        .build());
                            } else {
                                /**
                                 * FULLSCREEN
                                 */
                                Intent intent = new Intent(activity,
                                        FullscreenPlayback.class);
                                // The fullscreen player is asked for landscape and immediate
                                // playback of the file under the app folder named after the last
                                // segment of the preview URL.
                                intent.putExtra("requestedOrientation", ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

                                intent.putExtra("demo_mode", false);
                                intent.putExtra("shouldPlayImmediately", true);
                                intent.putExtra("movieName", activity.getFilesDir() + "/app_" + app.getId() + "/" + content.getMediaFile().getUrlPreview().substring(content.getMediaFile().getUrlPreview().lastIndexOf('/')));

                                mTracker.send(new HitBuilders.EventBuilder()
                                        .setCategory("button")
                                        .setAction("double click")
                                        .setLabel("fullscreen video")
                                        .build());

                                startActivity(intent);
                            }
                        }
                    } else {
                        // The layer is first closed without animation, posted so it runs after
                        // pending layout, and opened again below with the new content.
                        slidingAction.post(new Runnable() {
                            @Override
                            public void run() {
                                slidingAction.closeLayer(false);
                            }
                        });

                        titleAction.setText(content.getName());
                        descriptionAction.setText(content.getDescription());

                        // An empty title or description is hidden so the panel keeps no blank row.
                        if (content.getName().isEmpty())
                            titleAction.setVisibility(View.GONE);
                        else
                            titleAction.setVisibility(View.VISIBLE);

                        if (content.getDescription().isEmpty())
                            descriptionAction.setVisibility(View.GONE);
                        else
                            descriptionAction.setVisibility(View.VISIBLE);

                        ArrayList<Actions> actions = content.getActions();
                        // Children after the first three were added by the multi-action branch
                        // below for an earlier content and are removed so old buttons do not pile
                        // up.
                        if (contentDescrContainer.getChildCount() > 3)
                            contentDescrContainer.removeViews(3, contentDescrContainer.getChildCount() - 3);
                        if (content.hasActions()) {
                            // One action: the Open button runs it, and when there are no infos the
                            // action runs at once without waiting for a press.
                            if (actions.size() == 1) {
                                final Actions actionTemp = actions.get(0);
                                currentAction = actionTemp;
                                // Built once per tap with the step current at that moment and
                                // reused for every press of the button.
                                final JsonObject json =  createActionJson(app, target, target.getSteps().get(stepIndex), content, "content", "list");

                                buttonAction.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // performAction records the analytics only when
                                        // createActionIntent returned an intent.
                                        performAction(createActionIntent(actionTemp), json);

                                        mTracker.send(new HitBuilders.EventBuilder()
                                                .setCategory("button")
                                                .setAction("click")
                                                .setLabel("overlay detail")
                                                .setValue(Long.parseLong(content.getId()))
                                                .build());
                                    }
                                });

                                if (!content.hasInfos()) {
                                    performAction(createActionIntent(actionTemp), json);
                                } else {
                                    buttonAction.setVisibility(View.VISIBLE);
                                    buttonAction.setText("Open");
                                }
                            }
                            // Più azioni: un bottone per ciascuna nel panel laterale
                            else {
                                // Several actions: the single button is hidden and one FancyButton
                                // per action is added, labelled by the action's name or, when that
                                // is empty, by its URL.
                                buttonAction.setVisibility(View.GONE);

                                // Cleared here and set only when a button is pressed, so a later
                                // MobAuth result refers to the action actually chosen.
                                currentAction = null;

                                LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

                                for (int i = 0; i < actions.size(); i++) {
                                    final Actions action = actions.get(i);
                                    FancyButton fbi = (FancyButton) inflater.inflate(R.layout.fancy_button, contentDescrContainer, false);
                                    fbi.setText(actions.get(i).getName().isEmpty() ? actions.get(i).getUrl() : actions.get(i).getName());

                                    fbi.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            currentAction = action;

                                            final Intent actionIntent = createActionIntent(action);
                                            // Analytics are built at press time, so the step
                                            // current at that moment is recorded.
                                            JsonObject json =createActionJson(app, target, target.getSteps().get(stepIndex), content, "content", "ar");
                                            performAction(actionIntent, json);
                                        }
                                    });

                                    contentDescrContainer.addView(fbi);
                                }
                            }
                        } else {
                            // No actions: no button and no current action.
                            buttonAction.setVisibility(View.GONE);

                            currentAction = null;
                        }

                        slidingAction.post(new Runnable() {
                            @Override
                            public void run() {
                                // The layer opens only when the content has infos.
                                if (content.hasInfos()) {
                                    // Opens with WRAP_CONTENT height, then 100 ms later fixes the
                                    // height to the container's laid-out height plus 100 px, once
                                    // that height is known.
                                    slidingAction.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
                                    slidingAction.openLayer(true);
                                    slidingAction.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            slidingAction.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, contentDescrContainer.getHeight() + 100));
                                        }
                                    }, 100);
                                }
                            }
                        });
                    }
                }
            });

            // Box size in pixels from the scaled values; the left and top margins place its corner
            // at the translated point.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) scaleX, (int) scaleY);
            params.leftMargin = (int)translateX;
            params.topMargin = (int)translateY;

            // Bottom and right margins fill the rest of the measured view: height 800, scaleY 200
            // and translateY 100 give a bottom margin of 500.
            params.bottomMargin = (int)height-((int)scaleY+(int)translateY);
            params.rightMargin = (int)width-((int)scaleX+(int)translateX);

            // The view is rotated by the negated z rotation.
            iv.setRotation(-rotate);

            targetContainer.addView(iv, params);
            images.add(iv);

            // Aggiungo un TextView per il nome del contenuto
            TextView label = new TextView(activity);
            label.setText(content.getName());
            // Labels are shown only when the SCM app is installed, checked once per content.
            label.setVisibility(EnelUtils.isScmInstalled(activity) ? View.VISIBLE : View.GONE);
            label.setBackgroundResource(R.color.semi_transparent_white);
            label.setTextColor(getResources().getColor(R.color.black));
            label.setGravity(Gravity.AXIS_PULL_AFTER);
            RelativeLayout.LayoutParams labelParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            labelParams.leftMargin = (int)translateX;
            // The label sits right below the overlay box: its top margin is the box's top plus its
            // height.
            labelParams.topMargin = (int)translateY+(int)scaleY;
            label.setLayoutParams(labelParams);

            targetContainer.addView(label);
            labels.add(label);

            // The transform is added in the same order as the image so their indexes match.
            transforms.add(t);

            // Aggiungo un'immagine di default per determinare la posizione di un eventuale bottone di play
            if(content.getOverlay_type().equals("2")) {
                ImageView iv_preview = new ImageView(activity);

                iv_preview.setScaleType(ImageView.ScaleType.FIT_XY);

                Glide.with(activity)
                        .load(Uri.parse("file:///android_asset/play.png"))
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(iv_preview);

                float rotate_preview = Float.parseFloat(content.getTransform().getRotation().getZ());
                // For example a scale of 100 by 60 gives 30 target units.
                float scale_preview = Math.min(Float.parseFloat(scale.getX()),Float.parseFloat(scale.getY()))/2;
                float scaleX_preview = (scale_preview*targetImageView.getWidth()/Float.parseFloat(target.getWidth()));
                float scaleY_preview = (scale_preview*targetImageView.getWidth()/Float.parseFloat(target.getHeight()));
                // Traslo l'origine al centro del preview
                float translateX_preview = (Float.parseFloat(translate.getX())*targetImageView.getWidth()/Float.parseFloat(target.getWidth()))+scaleX/2 - scaleX_preview/2;
                // Moves the icon's corner so its centre meets the overlay's centre: overlay offset
                // plus half the overlay size minus half the icon size, for example 100 + 200/2 -
                // 60/2 = 170.
                float translateY_preview = (Float.parseFloat(translate.getY())*targetImageView.getWidth()/Float.parseFloat(target.getHeight()))+scaleY/2 - scaleY_preview/2;

                // Added without layout params, unlike the overlay; only t_preview carries its
                // computed box.
                targetContainer.addView(iv_preview);
                images.add(iv_preview);

                // Aggiungo un TextView per il nome del contenuto
                TextView label_preview = new TextView(activity);
                label_preview.setText(content.getName());
                label_preview.setVisibility(View.GONE);
                label_preview.setBackgroundResource(R.color.semi_transparent_white);
                label_preview.setTextColor(getResources().getColor(R.color.black));
                label_preview.setGravity(Gravity.AXIS_PULL_AFTER);
                RelativeLayout.LayoutParams labelParams_preview = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                labelParams_preview.leftMargin = (int)translateX;
                labelParams_preview.topMargin = (int)translateY+(int)scaleY;
                label_preview.setLayoutParams(labelParams_preview);

                targetContainer.addView(label_preview);
                labels.add(label_preview);

                iv_preview.setRotation(-rotate);
                Transform t_preview = new Transform(scaleX_preview, scaleY_preview, translateX_preview, translateY_preview,rotate_preview,width,height);
                transforms.add(t_preview);
            }
        }


        // The attacher gets the three parallel lists built above, plus whether the SCM app is
        // installed.
        mAttacher = new PhotoViewAttacher(targetImageView, images, transforms, labels, EnelUtils.isScmInstalled(activity));

        if(EnelUtils.isScmInstalled(activity)) {
            // With SCM installed the view starts zoomed to 1.5 with its focus at the top-left
            // corner.
            mAttacher.zoomTo(1.5f, 0, 0);
        }

    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Both pending events are finished only if onCreateView got far enough to create them;
        // duration becomes now minus the stored start, so a start of 10000 ms and now of 25000 ms
        // gives 15000.
        if(jsonStepAnalytics != null && jsonTargetAnalytics != null) {
            // Step
            jsonStepAnalytics.addProperty("duration", new java.util.Date().getTime() - jsonStepAnalytics.get("duration").getAsLong());
            Analytics.putAnalytics(activity, jsonStepAnalytics);

            jsonTargetAnalytics.addProperty("duration", new java.util.Date().getTime() - jsonTargetAnalytics.get("duration").getAsLong());
            Analytics.putAnalytics(activity, jsonTargetAnalytics);
        }
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        // Runs before the view is built, and both values are read in onCreateView; missing keys
        // give 0.
        targetNumber = args.getInt("targetIndex");
        stepIndex = args.getInt("step_index");
    }

    /**
     * Cambia lo step corrente
     * @param register true se il cambiamento step viene generato da un'azione dell'utente
     */
    private void changeStep(boolean register) {
        // Does nothing until onCreateView has set target.
        if (target != null){
            // Redraws every step badge so only stepIndex looks active; the badges are children of
            // stepContainer in step order.
            for (int j=0; j<stepContainer.getChildCount(); j++){
                ImageView v1 = (ImageView) stepContainer.getChildAt(j);
                TextDrawable drawable1 = TextDrawable.builder()
                        .beginConfig()
                        .useFont(j == stepIndex ? tfBold : tf)
                        .endConfig()
                        .buildRound("" + (j + 1), getResources().getColor(j == stepIndex ? R.color.active_step : R.color.inactive_step));

                v1.setImageDrawable(drawable1);
            }

            // Carico il nuovo step
            loadStep(stepIndex);

            // On a user change the old step event is closed with its elapsed time, a path event
            // links old and new step ids, and a new step event starts with the current time; the
            // initial call from the image callback passes false and skips all of this.
            if(register) {
                // Aggiorno la durata del vecchio step
                jsonStepAnalytics.addProperty("duration", new java.util.Date().getTime() - jsonStepAnalytics.get("duration").getAsLong());
                Analytics.putAnalytics(activity, jsonStepAnalytics);

                // Path (navigazione verso un nuovo step)
                JsonObject json = new JsonObject();
                json.addProperty("event", "path");
                json.addProperty("target_id", target.getId());
                json.addProperty("step_id", target.getSteps().get(stepIndex).getId());
                json.addProperty("app_id", app.getId());
                json.addProperty("view", "list");
                // The old event still holds the previous step_id, so it is read here before
                // jsonStepAnalytics is replaced below.
                json.addProperty("previous_step_id", jsonStepAnalytics.get("step_id").getAsLong());
                json.addProperty("user_id", response.getUser_id());
                Analytics.putAnalytics(activity, json);

                // Impostiamo l'analytics relativo al nuovo step corrente
                jsonStepAnalytics = new JsonObject();
                jsonStepAnalytics.addProperty("event", "step");
                jsonStepAnalytics.addProperty("target_id", target.getId());
                jsonStepAnalytics.addProperty("step_id", target.getSteps().get(stepIndex).getId());
                jsonStepAnalytics.addProperty("app_id", app.getId());
                jsonStepAnalytics.addProperty("view", "list");
                jsonStepAnalytics.addProperty("user_id", response.getUser_id());
                jsonStepAnalytics.addProperty("duration", new java.util.Date().getTime());
            }
        }
    }

    /**
     * Returns the extension with its dot, lower-cased, after dropping any query; a "%" or "/"
     * after the last dot cuts it there, so "/x/a%20b.PDF%3F" gives ".pdf". With no dot at all it
     * returns null, which callers turn into a null MIME type.
     */
    private String fileExt(String url) {
        if (url.contains("?")) {
            url = url.substring(0, url.indexOf("?"));
        }
        if (url.lastIndexOf(".") == -1) {
            return null;
        } else {
            String ext = url.substring(url.lastIndexOf("."));
            if (ext.contains("%")) {
                ext = ext.substring(0, ext.indexOf("%"));
            }
            if (ext.contains("/")) {
                ext = ext.substring(0, ext.indexOf("/"));
            }
            return ext.toLowerCase();
        }
    }

    /**
     * Analytics and launch happen only for a non-null intent; null means createActionIntent has
     * already handled the action itself.
     */
    private void performAction(Intent intent, JsonObject wearAnalytics) {
        if (intent != null) {
            Analytics.putAnalytics(activity, wearAnalytics);
            startActivity(intent);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the MobAuth request is handled; a result other than RESULT_OK is ignored and the
        // token flag keeps its value.
        switch(requestCode) {
            case ENEL_MOBAUTH_ACTIVITY:
                if(resultCode == Activity.RESULT_OK) {
                    // The helper decides whether data carried a token, and a true result is kept
                    // so later SCM actions skip MobAuth.
                    hasEnelToken = EnelUtils.manageMobauthActivityResult(activity, data);
                    if(hasEnelToken) {
                        if(EnelUtils.isScmInstalled(activity)) {
                            // Uses currentAction, the action whose tap started MobAuth.
                            Intent intent = EnelUtils.generateScmIntent(EnelUtils.getScmId(currentAction));
                            startActivity(intent);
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
     * Downloads a video URL into dir under the last segment of its path, showing a progress
     * dialog, then opens the saved file in an external player; name holds the full URL.
     */
    private class DownloadCustomVideo extends AsyncTask<Void, Integer, String>{
        // Progress Dialog
        private ProgressDialog downloadProgress;
        private File dir;
        private String name;

        public DownloadCustomVideo(File dir, String name) {
            this.dir = dir;
            this.name = name;
        }

        @Override
        protected void onPreExecute() {
            // The target folder is created on the UI thread before the download begins.
            if(!dir.exists())
                dir.mkdirs();

            // The dialog stays on screen until onPostExecute dismisses it.
            downloadProgress = ProgressDialog.show(activity, null, "Downloading video...", true);
            downloadProgress.setIndeterminate(false);
        }

        @Override
        protected String doInBackground(Void... params) {
            int count;
            // The child name keeps the leading "/" of the URL's last segment, and File(dir, child)
            // joins it under dir.
            File file = new File(dir, name.substring(name.lastIndexOf('/')));
            Log.d("file",file.getAbsolutePath());
            try {
                URL urlTarget = new URL(name);
                URLConnection conexion = urlTarget.openConnection();
                conexion.connect();

                // -1 when the server sends no length.
                int lenghtOfFile = conexion.getContentLength();
                // Scarico se il file manca, o se la lunghezza remota è nota e diversa da quella locale
                if((!file.exists() || lenghtOfFile != -1) && (!file.exists() || file.length() != lenghtOfFile)){

                    // try-with-resources closes both streams even when copying fails; the URL is
                    // opened a second time for the data.
                    try (InputStream input = new BufferedInputStream(urlTarget.openStream());
                         OutputStream output = new FileOutputStream(file)) {

                        byte data[] = new byte[1024];

                        long total = 0;

                        while ((count = input.read(data)) != -1) {
                            total += count;
                            // publishing the progress....
                            publishProgress(count);
                            output.write(data, 0, count);
                        }

                        output.flush();
                    }
                }

            } catch (Exception e) {
                // Any failure is logged and published as -1; the path is still returned and
                // onPostExecute opens whatever file is there.
                Log.d("errore",e.toString());
                publishProgress(-1);
            }
            return file.getAbsolutePath();
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            // The published value is multiplied by 100 before it reaches the dialog.
            downloadProgress.setProgress(progress[0] * 100);
        }

        @Override
        protected void onPostExecute(String nome) {
            // Dismisses the dialog, then opens the saved file with a MIME type guessed from its
            // extension, as in the local-file branch of createActionIntent.
            downloadProgress.dismiss();

            MimeTypeMap myMime = MimeTypeMap.getSingleton();
            Intent newIntent = new Intent(Intent.ACTION_VIEW);
            String ext = fileExt(nome);
            String mimeType = ext != null ? myMime.getMimeTypeFromExtension(ext.substring(1)) : null;
            newIntent.setDataAndType(Uri.fromFile(new File(nome)), mimeType);
            newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                startActivity(newIntent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(activity, "No handler for this type of file.", Toast.LENGTH_SHORT).show();
            }
        }

    }

}
