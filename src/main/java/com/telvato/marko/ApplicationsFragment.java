/*
 * Shows the user's projects as cards and downloads a chosen project's assets before opening the AR
 * screen. Cards are first built from the last server response cached in shared preferences, then
 * refreshed with an Ion request whose result is cached again. Tapping a card makes downloadAll
 * count every file the project needs, then start one DownloadTask per file into a per-project
 * folder. Each finished task bumps a shared counter, and the last one saves the selection and
 * calls goToAR. The counters, apps and selectedAppIndex are shared by all of these, and activity
 * must be set in onAttach before any of them run.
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
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.Fragment;
import android.support.v4.util.Pair;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RelativeLayout;

import com.ctrlplusz.anytextview.AnyTextView;
import com.peldavan.materialList.cards.ProjectCard;
import com.peldavan.materialList.cards.internal.ProjectCardItemView;
import com.peldavan.materialList.view.IMaterialView;
import com.peldavan.materialList.view.MaterialStaggeredGridView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.telvato.marko.classes.Actions;
import com.telvato.marko.classes.Apps;
import com.telvato.marko.classes.Contents;
import com.telvato.marko.classes.EnelServerResponse;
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
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import tr.xip.errorview.ErrorView;

/**
 * Implements the card info listener so each ProjectCard can route its info button to onInfoClick
 * with the card's position.
 */
public class ApplicationsFragment extends Fragment implements ProjectCardItemView.OnInfoClickListener {

    /**
     * Host activity saved in onAttach and used as the Context for preferences, requests and
     * intents; it is null until the fragment is attached.
     */
    private Activity activity;
    private MaterialStaggeredGridView mListView;
    private ErrorView errorView;
    /**
     * Project list whose indexes match card positions, because refreshProjects adds cards in list
     * order and tags each with its index.
     */
    private ArrayList<Apps> apps;
    private SwipeRefreshLayout refreshLayout;
    private ServerResponse response;
    /**
     * Number of DownloadTask completions to wait for; it must equal the number of tasks
     * downloadAll actually starts, or goToAR is never reached.
     */
    private int totalFileCount = 0;
    /**
     * Sum of the declared sizes in bytes, used as the denominator of the percentage in
     * onProgressUpdate.
     */
    private int totalFileSize = 0;
    /**
     * Bytes read so far across all running tasks, summed chunk by chunk in onProgressUpdate.
     */
    private int actualDownloaded = 0;
    /**
     * Finished tasks, counting skipped and failed downloads too, compared against totalFileCount
     * in onPostExecute.
     */
    private int actualFile = 0;
    private int selectedAppIndex;

    private View loading;
    /**
     * Holds a project id, not a list index, and gotoLastProject compares it with each parsed id;
     * -1 means nothing to open.
     */
    private int appToLaunch = -1; // no default project
    private Tracker mTracker;
    private View myFragmentView;
    /**
     * Only the most recently started task is kept here, and checkNewApps looks at this one alone
     * to decide whether a download is still running.
     */
    private DownloadTask downloading;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this flag the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
        // called.
        setHasOptionsMenu(true);

        // Builds a JSON with os 0 and the installed version name and logs it, only while the
        // application's hideNewVersionAlert flag is false.
        if (!((C3ClientApplication)this.getActivity().getApplication()).hideNewVersionAlert) {
            // versione dell'app
            JsonObject json = new JsonObject();
            json.addProperty("os", 0);
            json.addProperty("version", Device.getAppVersionName(getActivity()));
            Log.d("json", json.toString());
        }


        // ultimo progetto ricordato
        int lastPrj = GenericSharedPreferences.loadInt(activity, "wearc3_shared_preferences", "saved_app_id");
        // The remembered id is applied only when it is non-negative and the user turned on
        // remember_project; gotoLastProject consumes it later.
        if (lastPrj >= 0 && GenericSharedPreferences.loadBoolean(activity, "wearc3_shared_preferences", "remember_project")) {
            appToLaunch = lastPrj;
        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
        inflater.inflate(R.menu.applications,menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        // Turning the spinner on from code does not fire onRefresh, so the spinner is shown by
        // hand before checkNewApps, which turns it off in its callback.
        if(item.getItemId()==R.id.action_reload){
            refreshLayout.setRefreshing(true);
            checkNewApps();
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("menu item")
                    .setAction("click")
                    .setLabel("refresh")
                    .build());
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The root of this layout is later cast to RelativeLayout to hold the loading overlay, so
        // the layout must keep a RelativeLayout root.
        myFragmentView =  inflater.inflate(R.layout.activity_applications, container, false);

        C3ClientApplication application = (C3ClientApplication) activity.getApplication();
        mTracker = application.getTracker(C3ClientApplication.TrackerName.APP_TRACKER);

        refreshLayout = (SwipeRefreshLayout) myFragmentView.findViewById(R.id.refreshLayout);
        // A swipe already shows the spinner, so this only starts the request and records the
        // analytics event.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                checkNewApps();
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("layout")
                        .setAction("drag")
                        .setLabel("refresh")
                        .build());
            }
        });
        refreshLayout.setColorSchemeResources(R.color.apptheme_color);

        // Rebuilds the list from the JSON that checkNewApps stored under "response". If that JSON
        // cannot be parsed, an empty list is used so the screen still opens, for example when
        // offline.
        try {
            response = new ServerResponse(JSONSharedPreferences.loadJSONObject(activity, "wearc3_shared_preferences", "response"));
            apps = response.getApps();
        } catch (JSONException e) {
            e.printStackTrace();
            apps = new ArrayList<Apps>();
        }

        errorView = (ErrorView) myFragmentView.findViewById(R.id.error_view);
        errorView.setWhatisButtonText(getResources().getString(R.string.what_is_marko));
        errorView.setHowtoButtonText(getResources().getString(R.string.how_create_project));
        errorView.setHowtoButtonTextColor(getResources().getColor(R.color.apptheme_color));
        errorView.setWhatisButtonTextColor(getResources().getColor(R.color.apptheme_color));

        // An empty list shows the error view, whose retry, intro-video and tutorial-video buttons
        // are wired below.
        if (apps.size() == 0) {
            errorView.setVisibility(View.VISIBLE);
        } else {
            errorView.setVisibility(View.GONE);
        }
        errorView.setOnRetryListener(new ErrorView.RetryListener() {
            @Override
            public void onRetry() {
                refreshLayout.setRefreshing(true);
                checkNewApps();
            }
        });
        errorView.setOnWhatisListener(new ErrorView.WhatisListener() {

            @Override
            public void onWhatis() {
                Intent intent = new Intent(activity, VideoPlayerActivity.class);
                intent.putExtra("url_video", getResources().getString(R.string.url_marko_video));
                startActivity(intent);
            }
        });
        errorView.setOnHowtoListener(new ErrorView.HowtoListener() {

            @Override
            public void onHowto() {
                Intent intent = new Intent(activity, VideoPlayerActivity.class);
                intent.putExtra("url_video", getResources().getString(R.string.url_tutorial_video));
                startActivity(intent);
            }
        });

        // cards list
        mListView = (MaterialStaggeredGridView) myFragmentView.findViewById(R.id.material_listview);
        mListView.setCardAnimation(IMaterialView.CardAnimation.SWING_BOTTOM_IN);
        // The clicked position indexes straight into apps because the cards were added in list
        // order.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                loadProject(position);
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("list")
                        .setAction("click")
                        .setLabel("card")
                        .setValue(position)
                        .build());
            }
        });

        // loading element
        loading = inflater.inflate(R.layout.layout_loading, container, false);
        ((RelativeLayout) myFragmentView).addView(loading);

        // Fills the cards from the cached list at once, so something is shown before the network
        // answers.
        refreshProjects();

        // Online, the auto-open of the remembered project waits for fresh data in checkNewApps.
        // Offline, the overlay is hidden and the cached list is used for it instead.
        if (Device.isOnline(activity)) {
            checkNewApps();
        } else {
            // trying to go to last project when no connection available
            loading.setVisibility(View.GONE);
            gotoLastProject();
        }
        return myFragmentView;
    }

    /**
     * A project with targets must download its assets first. One without targets saves its index
     * under "app" and its id under "saved_app_id", the key onCreate reads on the next launch, and
     * opens AR at once.
     */
    private void loadProject(int position) {
        selectedAppIndex = position;
        // avvia app
        if (apps.get(selectedAppIndex).getTargets().size() > 0) {
            loading.setVisibility(View.VISIBLE);
            downloadAll();
        } else {
            GenericSharedPreferences.save(activity, "wearc3_shared_preferences", "app", selectedAppIndex);
            GenericSharedPreferences.save(activity, "wearc3_shared_preferences", "saved_app_id", Integer.parseInt(apps.get(selectedAppIndex).getId()));
            goToAR();
        }
    }

    private void clearList() {
        mListView.getAdapter().clear();
        mListView.notifyDataSetChanged();
    }

    /**
     * Rebuilds every card from apps. The subtitle adds "s" only above one, so 0 gives "0 target",
     * 1 gives "1 target" and 3 gives "3 targets". An offline value of "2" wins over an active
     * value of "2" for the status icon, and -1 means no icon. The card's picture is the last
     * target's image.
     */
    private void refreshProjects() {
        clearList();
        for (int i = 0; i < apps.size(); i++) {
            Apps app = apps.get(i);
            ProjectCard card = new ProjectCard(activity);
            card.setTitle(app.getTitle());
            card.setSubtitle(app.getTargets().size() + " target" + ((app.getTargets().size() > 1) ? "s" : ""));
            if (app.getOffline().equals("2")) {
                card.setStatusIcon(R.drawable.offline);
            } else if (app.getActive().equals("2")) {
                card.setStatusIcon(R.drawable.published);

            } else {
                card.setStatusIcon(-1);
            }
            card.setIcon(app.getIcon());
            card.setDescription(app.getDescription());
            if (app.getTargets().size() > 0) {
                card.setTarget(app.getTargets().get(app.getTargets().size() - 1).getImage());
            }
            card.setOnInfoClickListener(this);
            // The position stored here is the index handed back to onInfoClick.
            card.setPosition(i);
            mListView.add(card);
        }

    }


    /**
     * Works in two passes over the same tree: the first counts files and declared bytes, the
     * second starts the downloads. Both passes use the same filters and must stay in step.
     * Example: offline "2" adds 2 files, plus one target, one content, one mp4 action and one
     * autoplay mp3 preview, gives totalFileCount 6, and AR opens after the sixth onPostExecute.
     */
    private void downloadAll() {
        totalFileCount = 0;
        totalFileSize = 0;
        actualDownloaded = 0;
        actualFile = 0;
        // The list stays disabled while the shared counters are in use, so a second tap cannot
        // start a run that mixes counts; goToAR or the catch below enables it again.
        mListView.setEnabled(false);

        final Apps app = apps.get(selectedAppIndex);
        try {
            // Each project downloads into its own app_<id> folder under the app's files directory,
            // so files with the same name in different projects do not collide.
            File dir = new File(activity.getFilesDir(), "app_" + app.getId());

            if (!dir.exists()) {
                dir.mkdirs();
            }

            // The .xml and .dat dataset files are counted here but add nothing to totalFileSize,
            // because they are started with size 0.
            if (Integer.parseInt(app.getOffline()) == 2) {
                totalFileCount += 2;
            }

            for (int i = 0; i < app.getTargets().size(); i++) {
                Targets target = app.getTargets().get(i);

                totalFileCount++;
                totalFileSize += Integer.parseInt(target.getSize());

                for (int j = 0; j < target.getSteps().size(); j++) {
                    Steps step = target.getSteps().get(j);
                    for (int k = 0; k < step.getContents().size(); k++) {
                        Contents content = step.getContents().get(k);
                        totalFileSize += Integer.parseInt(content.getSize());
                        totalFileCount++;
                        for (int l = 0; l < content.getActions().size(); l++) {
                            Actions action = content.getActions().get(l);
                            // Action URLs starting with "/" are left out. Only mp4 video, mp3
                            // audio and pdf actions count, with the MIME type compared
                            // case-insensitively.
                            if (!action.getUrl().startsWith("/")) {
                                if (action.getType().getMime().equalsIgnoreCase("video/mp4")
                                        || action.getType().getMime().equalsIgnoreCase("audio/mp3")
                                        || action.getType().getMime().equalsIgnoreCase("application/pdf")) {
                                    totalFileCount++;
                                    totalFileSize += Integer.parseInt(action.getSize());
                                }
                            }
                        }

                        // A media preview counts only when a media file exists, its parsed
                        // autoplay value is not -1, and its URL ends in .mp4 or .mp3 in any letter
                        // case.
                        if (content.getMediaFile() != null && Integer.parseInt(content.getMediaFile().getAutoplay()) != -1) {
                            MediaFile media = content.getMediaFile();
                            if (!media.getUrlPreview().startsWith("/")) {
                                if (media.getUrlPreview().toLowerCase().endsWith(".mp4") || media.getUrlPreview().toLowerCase().endsWith(".mp3")) {
                                    totalFileCount++;
                                    totalFileSize += Integer.parseInt(media.getSize());
                                }
                            }
                        }

                    }
                }

            }

            if (Integer.parseInt(app.getOffline()) == 2) {
                new DownloadTask(dir, app.getDataset_url() + ".xml", 0, selectedAppIndex).execute();
                new DownloadTask(dir, app.getDataset_url() + ".dat", 0, selectedAppIndex).execute();
            }

            for (int i = 0; i < app.getTargets().size(); i++) {
                Targets target = app.getTargets().get(i);

                // Connectivity is checked again for each target. When it is lost, the selection is
                // saved, AR opens with what is already on disk, and the loop stops; tasks already
                // started keep running.
                ConnectivityManager cm = (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);

                NetworkInfo net = cm.getActiveNetworkInfo();
                if ( net!=null && net.isConnected()) {
                    new DownloadTask(dir, target.getImage(), Long.parseLong(target.getSize()), selectedAppIndex).execute();

                    for (int j = 0; j < target.getSteps().size(); j++) {
                        Steps step = target.getSteps().get(j);
                        for (int k = 0; k < step.getContents().size(); k++) {
                            Contents content = step.getContents().get(k);
                            // Each new content, action or media task replaces the reference, so it
                            // ends up holding the last task started.
                            downloading = new DownloadTask(dir, content.getObject(), Long.parseLong(content.getSize()), selectedAppIndex);
                            downloading.execute();

                            for (int l = 0; l < content.getActions().size(); l++) {
                                Actions action = content.getActions().get(l);

                                // evito il download di ulteriori risorse remote
                                if (!action.getUrl().startsWith("/")) {

                                    if (action.getType().getMime().equalsIgnoreCase("video/mp4")
                                            || action.getType().getMime().equalsIgnoreCase("audio/mp3")
                                            || action.getType().getMime().equalsIgnoreCase("application/pdf")) {

                                        downloading = new DownloadTask(dir, action.getUrl(), Long.parseLong(action.getSize()), selectedAppIndex);
                                        downloading.execute();
                                    }
                                }
                            }
                            if (content.getMediaFile() != null && Integer.parseInt(content.getMediaFile().getAutoplay()) != -1) {
                                MediaFile media = content.getMediaFile();
                                // evito il download di ulteriori risorse remote
                                if (!media.getUrlPreview().startsWith("/")) {
                                    if (media.getUrlPreview().toLowerCase().endsWith(".mp4") || media.getUrlPreview().toLowerCase().endsWith(".mp3")) {
                                        downloading = new DownloadTask(dir, media.getUrlPreview(), Long.parseLong(media.getSize()), selectedAppIndex);
                                        downloading.execute();
                                    }
                                }
                            }

                        }
                    }
                }
                else {
                    GenericSharedPreferences.save(activity, "wearc3_shared_preferences", "app", selectedAppIndex);
                    GenericSharedPreferences.save(activity, "wearc3_shared_preferences", "saved_app_id", Integer.parseInt(app.getId()));
                    goToAR();
                    break;
                }
            }
        } catch (Exception e) {
            Log.d("errore", e.toString());
            e.printStackTrace();
            mListView.setEnabled(true);
            loading.setVisibility(View.GONE);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Asynchronous tasks to download asset.
     */
    private class DownloadTask extends AsyncTask<Void, Integer, Void> {

        private File dir;
        private String name;
        private long size;

        public DownloadTask(File dir, String name, long size, int appIndex) {
            this.dir = dir;
            this.name = name;
            this.size = size;
        }

        @Override
        protected Void doInBackground(Void... params) {

            File file = new File(dir, name.substring(name.lastIndexOf('/')));

            // se file non esiste
            if (!file.exists()) {
                // Data is written to a ".part" file and renamed only after a complete read. A file
                // under the final name therefore means a finished earlier download, and the check
                // above skips it.
                File fileTemp = new File(file.getAbsolutePath() + ".part");

                try {
                    URL urlTarget = new URL(name);
                    URLConnection conexion = urlTarget.openConnection();

                    conexion.connect();
                    // Este es el flujo de donde se obtiene la información
                    try (InputStream input = new BufferedInputStream(urlTarget.openStream());
                         // Este es el flujo donde se escribe
                         OutputStream output = new FileOutputStream(fileTemp)) {
                        // Tasa de transferencia de lectura
                        byte data[] = new byte[1024];
                        long total = 0;
                        int count = 0;
                        // Reads up to 1024 bytes per loop and publishes each chunk's size rather
                        // than the running total, because onProgressUpdate does the summing across
                        // all tasks.
                        while ((count = input.read(data)) != -1) {
                            total += count;
                            // Envia progreso
                            publishProgress(count);
                            // Escribe el archivo
                            output.write(data, 0, count);
                        }
                        output.flush();
                    }

                    // The rename runs after the try-with-resources has closed both streams, so the
                    // renamed file is complete on disk.
                    fileTemp.renameTo(file);
                } catch (Exception e) {
                    Log.d("errore", e.toString());
                    // -1 tells onProgressUpdate to leave the percentage as it is. The task still
                    // reaches onPostExecute, so a failed file counts as finished.
                    publishProgress(-1);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // onPostExecute runs on the UI thread, so tasks finishing close together still
            // increment the counter one at a time. The selection is saved even when the fragment
            // is gone, but AR opens only while it is still added.
            actualFile++;
            if (actualFile == totalFileCount) {
                mListView.setEnabled(true);
                // salvo app in preferenze e apro attivita'
                GenericSharedPreferences.save(activity, "wearc3_shared_preferences", "app", selectedAppIndex);
                GenericSharedPreferences.save(activity, "wearc3_shared_preferences", "saved_app_id", Integer.parseInt(apps.get(selectedAppIndex).getId()));
                if (isAdded())
                    goToAR();
            }
        }

        @Override
        public void onProgressUpdate(Integer... values) {
            // Example: totalFileSize 2000 and actualDownloaded 500 give 25%. The clamp matters
            // because bytes read can exceed the declared sizes, for instance the dataset files
            // declared as 0. With totalFileSize 0 and a positive chunk, the double division gives
            // infinity, which the int cast turns into the largest int and the clamp into 100.
            int progress = 0;
            // se non mi dice -1 allora ho l'avanzamento
            if (values[0] != -1) {
                actualDownloaded += values[0];
                progress = (int) (((double) actualDownloaded / totalFileSize) * 100);
                if (progress > 100) {
                    progress = 100;
                }
                AnyTextView tv = (AnyTextView) loading.findViewById(R.id.textViewLoad);
                tv.setText(progress + "%");
            }
        }
    }


    /**
     * Uses the register-number login endpoint when a register number is stored and
     * EnelUtils.isMobAuthInstalled returns true; otherwise it posts the saved username and
     * password to the services URL. Both callbacks hide the overlay and stop the spinner. On
     * success they cache the response, replace apps and rebuild the cards.
     */
    public void checkNewApps() {
        // searching for login credentials
        String registerNumber = GenericSharedPreferences.loadString(activity, "wearc3_shared_preferences", "register_number");
        if (registerNumber!=null&& !registerNumber.isEmpty() && EnelUtils.isMobAuthInstalled(activity)) {

            JsonObject json = new JsonObject();
            json.addProperty("register_number", registerNumber);
            json.addProperty("password", "<PASSWORD_PLACEHOLDER>");


            Ion.with(activity)
                    .load(getString(R.string.url_enel_login))
                    .setJsonObjectBody(json)
                    .as(new TypeToken<EnelServerResponse>() {
                    })
                    .setCallback(new FutureCallback<EnelServerResponse>() {
                        @Override
                        public void onCompleted(Exception e, EnelServerResponse result) {
                            if (loading.getVisibility() == View.VISIBLE) {
                                loading.setVisibility(View.GONE);
                            }
                            refreshLayout.setRefreshing(false);
                            // This branch checks the boolean success flag, while the other branch
                            // compares its status string with "success", ignoring case.
                            if (e != null) {
                                Log.d("error", e.getLocalizedMessage() + "");
                            } else if (result.getSuccess()) {
                                // if any download process is running

                                if (downloading != null && downloading.getStatus() == AsyncTask.Status.RUNNING) {
                                    Log.d("apps", "nuove app disponibili...");
                                } else {
                                    // save result into shared preferences
                                    JSONObject jsonObj = null;
                                    try {
                                        // Gson turns the result into a JSON string, which is
                                        // parsed into a JSONObject and stored under "response",
                                        // the key onCreateView reads. last_update is stored in
                                        // milliseconds.
                                        jsonObj = new JSONObject(new Gson().toJson(result));
                                        JSONSharedPreferences.saveJSONObject(activity, "wearc3_shared_preferences", "response", jsonObj);
                                        GenericSharedPreferences.save(activity, "wearc3_shared_preferences", "last_update", new Date().getTime());
                                    } catch (JSONException e1) {
                                        e1.printStackTrace();
                                    }

                                    apps = result.getApps();
                                    refreshProjects();
                                    // The list is enabled only when there is something to tap, and
                                    // the remembered project is opened only from a non-empty list.
                                    mListView.setEnabled(apps.size() != 0);
                                    if (apps.size() == 0) {
                                        errorView.setVisibility(View.VISIBLE);
                                    } else {
                                        errorView.setVisibility(View.GONE);
                                        gotoLastProject();
                                    }

                                }
                            }
                        }
                    });

        } else {
            JsonObject json = new JsonObject();
            json.addProperty("username", GenericSharedPreferences.loadString(activity, "wearc3_shared_preferences", "username"));
            json.addProperty("password", GenericSharedPreferences.loadString(activity, "wearc3_shared_preferences", "password"));

            String url = getString(R.string.url_services);

            Ion.with(activity)
                    .load(url)
                    .setJsonObjectBody(json)
                    .as(new TypeToken<ServerResponse>() {
                    })
                    .setCallback(new FutureCallback<ServerResponse>() {
                        @Override
                        public void onCompleted(Exception e, ServerResponse result) {
                            if (loading.getVisibility() == View.VISIBLE) {
                                loading.setVisibility(View.GONE);
                            }
                            refreshLayout.setRefreshing(false);
                            if (e != null) {
                                Log.d("error", e.getLocalizedMessage() + "");
                            } else if (result.getStatus().equalsIgnoreCase("success")) {

                                // if any download process is running
                                if (downloading != null && downloading.getStatus() == AsyncTask.Status.RUNNING) {
                                    Log.d("apps", "nuove app disponibili...");
                                } else {
                                    // save result into shared preferences
                                    JSONObject jsonObj = null;
                                    try {
                                        jsonObj = new JSONObject(new Gson().toJson(result));
                                        JSONSharedPreferences.saveJSONObject(activity, "wearc3_shared_preferences", "response", jsonObj);
                                        GenericSharedPreferences.save(activity, "wearc3_shared_preferences", "last_update", new Date().getTime());
                                    } catch (JSONException e1) {
                                        e1.printStackTrace();
                                    }

                                    apps = result.getApps();
                                    refreshProjects();
                                    mListView.setEnabled(apps.size() != 0);
                                    if (apps.size() == 0) {
                                        errorView.setVisibility(View.VISIBLE);
                                    } else {
                                        errorView.setVisibility(View.GONE);
                                        gotoLastProject();
                                    }

                                }
                            }
                        }
                    });
        }
    }

    /**
     * Scans for the project whose parsed id equals appToLaunch and loads it. For example, with
     * appToLaunch 42 and ids "7" and "42", loadProject(1) runs. appToLaunch is then set to -1, so
     * later refreshes or the offline path do not open it again.
     */
    private void gotoLastProject() {
        // apre l'ultima app utilizzata
        if (apps != null) {
            for (int i = 0; i < apps.size(); i++) {
                Apps app = apps.get(i);
                if (Integer.parseInt(app.getId()) == appToLaunch) {
                    loadProject(i);
                    appToLaunch = -1; // no more applicable
                }
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Stores the activity before onCreate and onCreateView run, since both read preferences
        // through it.
        this.activity = activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Stores the card's position under the same "app" key loadProject uses, then opens the detail
     * screen. On API 16 and above the card view is paired with a transition name for a
     * shared-element animation. That start goes through the activity so the options bundle is
     * passed along.
     */
    @Override
    public void onInfoClick(ProjectCardItemView cardView, int position) {
        Intent intent = new Intent(activity, ProjectDetailActivity.class);
        GenericSharedPreferences.save(activity, "wearc3_shared_preferences", "app", position);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // Apply activity transition
            Pair<View, String> androidPair = Pair.create(cardView.findViewById(R.id.cardView), activity.getString(R.string.transition_project_card));
            ActivityOptionsCompat options = ActivityOptionsCompat
                    .makeSceneTransitionAnimation(activity, androidPair);
            activity.startActivity(intent, options.toBundle());
        } else {
            startActivity(intent);
        }
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("button")
                .setAction("click")
                .setLabel("info")
                .setValue(position)
                .build());
    }

    /**
     * Every path that ends a load comes through here, so the list is enabled and the overlay
     * hidden before leaving. Users who have not seen the intro get it first, with next_class
     * naming the AR activity to open after it.
     */
    private void goToAR() {
        mListView.setEnabled(true);
        loading.setVisibility(View.GONE);

        // If user has not seen the intro
        if (!GenericSharedPreferences.loadBoolean(activity, "wearc3_shared_preferences", "intro_viewed")) {
            Intent intent = new Intent(activity, AppIntroActivity.class);
            intent.putExtra("next_class", "com.telvato.marko.ARActivity");
            startActivity(intent);
        } else { // Otherwise go straight to app
            Intent newIntent = new Intent(activity, ARActivity.class);
            // With FLAG_ACTIVITY_CLEAR_TOP, an ARActivity already in the task is brought forward
            // and the activities above it are finished, instead of a second copy being stacked.
            newIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(newIntent);
        }
    }

}
