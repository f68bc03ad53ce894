/*
 * Shows the selected app's details and, when the start button is pressed, downloads the app's
 * files into a per-app folder before opening the AR screen. onCreateView reads the cached server
 * response and the saved app index from shared preferences, then fills the header views and the
 * image slider from that app. downloadAll first walks targets, steps, contents, actions and media
 * files to count files and add up their declared sizes, then starts one DownloadTask per file
 * using the same filters. Each task streams its URL to disk and reports byte counts that become a
 * percentage on the loading overlay. When the number of finished tasks reaches the counted total,
 * the app index is saved and goToAR runs; with no active connection, goToAR runs right away
 * instead.
 */
package com.telvato.marko;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.ctrlplusz.anytextview.AnyTextView;
import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.SliderTypes.TextSliderView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.telvato.marko.classes.Actions;
import com.telvato.marko.classes.Apps;
import com.telvato.marko.classes.Contents;
import com.telvato.marko.classes.MediaFile;
import com.telvato.marko.classes.ServerResponse;
import com.telvato.marko.classes.Steps;
import com.telvato.marko.classes.Targets;
import com.telvato.marko.utils.GenericSharedPreferences;
import com.telvato.marko.utils.JSONSharedPreferences;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import mehdi.sakout.fancybuttons.FancyButton;

import org.json.JSONException;

public class ProjectDetailActivityFragment extends Fragment {

    private Activity activity;
    private SliderLayout mSlider;
    private Tracker mTracker;

    /**
     * Position of the app in the response's app list, read from the "app" preference and written
     * back once every counted download has finished.
     */
    private int selectedAppIndex;
    /**
     * Overlay holding the percentage text; it is hidden at creation, shown by downloadAll, and
     * hidden again by goToAR or on error.
     */
    private View loading;
    private CardView cardView;
    private Apps app;

    /**
     * Number of task completions downloadAll expects, compared with actualFile in onPostExecute to
     * decide when to open AR.
     */
    private int totalFileCount;
    private int actualFile;
    /**
     * Sum of the declared sizes of the counted files, used as the denominator of the progress
     * percentage.
     */
    private int totalFileSize;
    /**
     * Bytes read so far across all tasks, added up in onProgressUpdate.
     */
    private int actualDownloaded;
    private ServerResponse response;
    /**
     * Holds the most recently started content, action or media task; each new task replaces the
     * previous reference.
     */
    private DownloadTask downloading;

    public ProjectDetailActivityFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        // The host activity is kept for the context, preference and intent calls made later, all
        // of which run after attach.
        this.activity = activity;
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_project_detail, container, false);

        C3ClientApplication application = (C3ClientApplication) activity.getApplication();
        // Tracker used by goToAR to log the AR button event.
        mTracker = application.getTracker(C3ClientApplication.TrackerName.APP_TRACKER);

        cardView = (CardView)rootView.findViewById(R.id.cardView);

        // If the stored response does not parse as JSON, the trace is printed and the app views
        // stay unfilled, but the start button and overlay are still set up below.
        try {
            response = new ServerResponse(JSONSharedPreferences.loadJSONObject(activity, "wearc3_shared_preferences", "response"));
            // The saved index must fall within the app list; the handler below catches only
            // JSONException.
            app = response.getApps().get(GenericSharedPreferences.loadInt(activity, "wearc3_shared_preferences", "app"));
            selectedAppIndex =  GenericSharedPreferences.loadInt(activity, "wearc3_shared_preferences", "app");


            ImageView ivTarget = (ImageView)rootView.findViewById(R.id.projectLastTarget);
            // The header image is the last target in the list, the same target the slider shows
            // first; with no targets the view keeps its layout default.
            if(app.getTargets().size() > 0)
            {
                Glide.with(activity)
                        .load(app.getTargets().get(app.getTargets().size() - 1).getImage())
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .centerCrop()
                        .placeholder(R.drawable.placeholder)
                        .animate(R.anim.abc_fade_in)
                        .into(ivTarget);
            }

            ImageView ivStatus = (ImageView)rootView.findViewById(R.id.projectStatus);
            // Only an active value of "2" swaps in the published badge; any other value keeps the
            // default image.
            if(app.getActive().equals("2"))
                ivStatus.setImageResource(R.drawable.published);

            CircleImageView ivIcon = (CircleImageView)rootView.findViewById(R.id.projectIcon);
            Glide.with(activity)
                    .load(app.getIcon())
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .centerCrop()
                    .placeholder(R.drawable.project_placeholder)
                    .animate(R.anim.abc_fade_in)
                    .into(ivIcon);

            AnyTextView tvTitle = (AnyTextView)rootView.findViewById(R.id.projectTitle);
            tvTitle.setText(app.getTitle());

            AnyTextView tvSubtitle = (AnyTextView)rootView.findViewById(R.id.projectSubtitle);
            // Example: 1 target gives "1 target" and 3 give "3 targets"; the plural s is added
            // only for counts above 1.
            tvSubtitle.setText(app.getTargets().size()+" target"+(app.getTargets().size()>1?"s":""));

            AnyTextView tvDescription = (AnyTextView)rootView.findViewById(R.id.projectDescription);
            tvDescription.setText(app.getDescription());

            mSlider = (SliderLayout)rootView.findViewById(R.id.slider);

            // Slides are added from the last target to the first, so the slider opens on the same
            // target as the header image.
            for (int i=app.getTargets().size()-1; i >= 0; i--)
            {
                TextSliderView textSliderView = new TextSliderView(activity);
                Targets target = app.getTargets().get(i);

                textSliderView
                        .description(target.getTitle())
                        .image(target.getImage())
                        .setScaleType(BaseSliderView.ScaleType.CenterCrop);

                // Each slide carries its target title under the key "extra" in its own bundle.
                textSliderView.bundle(new Bundle());
                textSliderView.getBundle()
                        .putString("extra", target.getTitle());

                mSlider.addSlider(textSliderView);
            }

            mSlider.setPresetTransformer(SliderLayout.Transformer.Default);
            mSlider.setPresetIndicator(SliderLayout.PresetIndicators.Right_Bottom);
            // Auto cycling is stopped, so the slider does not advance on its own timer.
            mSlider.stopAutoCycle();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        FancyButton start = (FancyButton)rootView.findViewById(R.id.buttonStart);
        start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                downloadAll();
            }
        });

        loading = rootView.findViewById(R.id.loading);
        // View.setElevation exists only from Lollipop. Older devices show the overlay without a
        // shadow.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            loading.setElevation(7);

        loading.setVisibility(View.GONE);

        return rootView;
    }

    private void downloadAll(){
        // Counters are reset so a second press starts both the progress and the completion count
        // from zero.
        totalFileCount = 0;
        actualFile = 0;
        totalFileSize = 0;
        actualDownloaded = 0;

        // bringToFront keeps the overlay above the card and slider while files load.
        loading.bringToFront();
        loading.setVisibility(View.VISIBLE);

        try
        {
            // Files go to a folder named app_ plus the app id under internal storage; an id of 7
            // gives filesDir/app_7.
            File dir = new File(activity.getFilesDir(), "app_"+ app.getId());

            if(!dir.exists())
                dir.mkdirs();

            // An offline value of 2 adds the dataset's .xml and .dat files, which count toward the
            // total but add nothing to the size sum.
            if(Integer.parseInt(app.getOffline()) == 2)
                totalFileCount += 2;

            // First pass only counts and sums. A size that is not an integer string throws
            // NumberFormatException into the catch below before any download starts.
            for (int i=0; i<app.getTargets().size(); i++)
            {
                Targets t = app.getTargets().get(i);
                totalFileCount++;
                totalFileSize += Integer.parseInt(t.getSize());

                for (int j=0; j<t.getSteps().size(); j++)
                {
                    Steps s = t.getSteps().get(j);
                    for (int k=0; k<s.getContents().size(); k++)
                    {
                        Contents c = s.getContents().get(k);
                        totalFileSize += Integer.parseInt(c.getSize());
                        totalFileCount++;

                        for (int l = 0; l < c.getActions().size(); l++)
                        {
                            Actions as = c.getActions().get(l);
                            // An action counts only when its URL is not a local path starting with
                            // / and its MIME type is video/mp4, audio/mp3 or application/pdf,
                            // compared without case.
                            if((!as.getUrl().startsWith("/")) && (as.getType().getMime().equalsIgnoreCase("video/mp4") || as.getType().getMime().equalsIgnoreCase("audio/mp3") || as.getType().getMime().equalsIgnoreCase("application/pdf"))) {
                                totalFileCount++;
                                totalFileSize += Integer.parseInt(as.getSize());
                            }
                        }

                        // A media file is fetched only if autoplay is not -1 and its preview URL
                        // is a remote ".mp4" or ".mp3".
                        if(c.getMediaFile() != null && Integer.parseInt(c.getMediaFile().getAutoplay()) != -1)
                        {
                            MediaFile mf = c.getMediaFile();
                            if((!mf.getUrlPreview().startsWith("/"))&&(mf.getUrlPreview().toLowerCase().endsWith(".mp4") || mf.getUrlPreview().toLowerCase().endsWith(".mp3"))) {
                                totalFileCount++;
                                totalFileSize += Integer.parseInt(mf.getSize());
                            }
                        }
                    }
                }
            }

            if(Integer.parseInt(app.getOffline()) == 2)
            {
                // The two dataset tasks pass size 0, matching their absence from the size sum.
                new DownloadTask(dir, app.getDataset_url()+".xml", 0, selectedAppIndex).execute();
                new DownloadTask(dir, app.getDataset_url()+".dat", 0, selectedAppIndex).execute();
            }

            // Second pass starts downloads with the same filters as the first, so each started
            // task matches one counted file.
            for (int i=0; i<app.getTargets().size(); i++)
            {
                Targets t = app.getTargets().get(i);
                // Connectivity is checked once per target. With no active connection, AR opens
                // right away, and once, with whatever is already on disk.
                ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo net = cm.getActiveNetworkInfo();
                if (net != null && net.isConnected()) {
                    // Each target's image is started before the files of its steps and contents.
                    new DownloadTask(dir, t.getImage(),Long.parseLong(t.getSize()), selectedAppIndex).execute();
                    for (int j=0; j<t.getSteps().size(); j++)
                    {
                        Steps s = t.getSteps().get(j);
                        for (int k=0; k<s.getContents().size(); k++)
                        {
                            Contents c = s.getContents().get(k);
                            downloading = new DownloadTask(dir, c.getObject(), Long.parseLong(c.getSize()), selectedAppIndex);
                            // execute() queues the task; on Android 3.0 and later such tasks run
                            // one after another on AsyncTask's serial executor, and their
                            // completion callbacks arrive on the main thread.
                            downloading.execute();

                            for (int l = 0; l < c.getActions().size(); l++)
                            {
                                Actions as = c.getActions().get(l);
                                if((!as.getUrl().startsWith("/")) && (as.getType().getMime().equalsIgnoreCase("video/mp4") || as.getType().getMime().equalsIgnoreCase("audio/mp3") || as.getType().getMime().equalsIgnoreCase("application/pdf"))) {
                                    downloading = new DownloadTask(dir, as.getUrl(), Long.parseLong(as.getSize()), selectedAppIndex);
                                    downloading.execute();
                                }
                            }

                            if(c.getMediaFile() != null && Integer.parseInt(c.getMediaFile().getAutoplay()) != -1)
                            {
                                MediaFile mf = c.getMediaFile();
                                if((!mf.getUrlPreview().startsWith("/"))&&(mf.getUrlPreview().toLowerCase().endsWith(".mp4") || mf.getUrlPreview().toLowerCase().endsWith(".mp3"))) {
                                    downloading = new DownloadTask(dir, mf.getUrlPreview(), Long.parseLong(mf.getSize()), selectedAppIndex);
                                    downloading.execute();
                                }
                            }
                        }
                    }
                }else{
                    goToAR();
                    break;
                }
            }
        } catch (Exception e) {
            // Any parse, file or setup error is logged and the overlay is hidden; tasks that were
            // already started keep running in the background.
            Log.d("errore", e.toString());
            e.printStackTrace();
            loading.setVisibility(View.GONE);
        }
    }

    private void goToAR(){

        // If "intro_viewed" is false, the intro opens first with ARActivity's class name as
        // next_class; otherwise ARActivity opens directly with FLAG_ACTIVITY_CLEAR_TOP. The host
        // activity is then finished so that back does not return to this screen, and a button
        // click labelled "go to ar" is sent.
        loading.setVisibility(View.GONE);
        if(!GenericSharedPreferences.loadBoolean(activity, "wearc3_shared_preferences", "intro_viewed")) {
            Intent intent = new Intent(activity, AppIntroActivity.class);
            intent.putExtra("next_class", "com.telvato.marko.ARActivity");
            startActivity(intent);
        } else {
            Intent newIntent = new Intent(activity, ARActivity.class);
            newIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(newIntent);
        }

        activity.finish();

        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("button")
                .setAction("click")
                .setLabel("go to ar")
                .build());
    }

    /**
     * Downloads one URL into dir, named after the URL's last path segment, and skips the network
     * entirely when that file is already present.
     */
    private class DownloadTask extends AsyncTask<Void, Integer, Void> {
        private File dir;
        private String name;
        private long size;

        public DownloadTask(File dir, String name, long size, int appIndex)
        {
            this.dir = dir;
            this.name = name;
            this.size = size;
        }

        @Override
        protected Void doInBackground(Void... unused) {

            int count;
            // lastIndexOf keeps the leading slash, which File treats as a separator, so a URL
            // ending in /a/img.jpg becomes dir/img.jpg. The name must contain a slash, because
            // substring(-1) throws and this line sits outside the try.
            File file = new File(dir, name.substring(name.lastIndexOf('/')));
            Log.d("file", file.getAbsolutePath());
            // An existing file counts as done, so repeated presses fetch only what is missing; the
            // task still reaches onPostExecute and counts toward completion.
            if(!file.exists()) {
                File fileTemp = new File(file.getAbsolutePath() + ".part");
                try {
                    URL urlTarget = new URL(name);
                    URLConnection conexion = urlTarget.openConnection();
                    // A connection failure is thrown here, before the .part file is created.
                    conexion.connect();

                    try (InputStream input = new BufferedInputStream(urlTarget.openStream());
                         // write to the .part file so an interrupted download is not taken as complete
                         OutputStream output = new FileOutputStream(fileTemp)) {

                        byte data[] = new byte[1024];
                        long total = 0;

                        // Each chunk of up to 1024 bytes is reported through publishProgress, so
                        // the overlay percentage advances as bytes arrive.
                        while ((count = input.read(data)) != -1) {
                            total += count;
                            publishProgress(count);
                            output.write(data, 0, count);
                        }

                        output.flush();
                    }

                    // The .part file takes the final name only after both streams are closed, so
                    // the presence of a final file means the transfer ran to the end.
                    fileTemp.renameTo(file);
                } catch (Exception e) {
                    Log.d("errore", e.toString());
                    // A failure publishes -1, which onProgressUpdate ignores; the task still
                    // finishes and counts in onPostExecute, so a failed file does not stop the
                    // move to AR.
                    publishProgress(-1);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {

            // This runs on the main thread, so the shared counter needs no locking. The task whose
            // finish brings the count up to the total saves the app index and, if the fragment is
            // still attached, opens AR.
            actualFile++;
            if(actualFile == totalFileCount) {

                GenericSharedPreferences.save(activity, "wearc3_shared_preferences", "app", selectedAppIndex);
                if (isAdded())
                    goToAR();
            }
        }

        @Override
        public void onProgressUpdate(Integer... args) {
            int progress;
            if(args[0] != -1)
            {
                actualDownloaded += args[0];
                // Example: 512000 of 1024000 declared bytes gives 50%. The cap at 100 covers files
                // larger than their declared size; with a total size of 0 the division gives
                // infinity, which the cast and cap turn into 100%.
                progress = (int)((double)actualDownloaded/totalFileSize * 100d);
                if(progress > 100) progress = 100;

                AnyTextView tv = (AnyTextView)loading.findViewById(R.id.textViewLoad);
                tv.setText(progress + "%");
            }
        }
    }
}
