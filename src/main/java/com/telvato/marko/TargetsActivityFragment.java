/*
 * Shows the targets of one stored app as a grid of cards and refreshes them from the server. On
 * creation it reads the cached server response and the selected app index from shared preferences,
 * builds one card per target, and shows an error view when the list is empty. Swipe-to-refresh,
 * the error view's retry and the reload menu item all call checkNewTargets. That method posts the
 * stored credentials and app id, writes the returned targets back into the cached response, and
 * rebuilds the cards. The targets list and response object link the cache, the grid and the
 * network callback, and Analytics events record refreshes and card clicks.
 */
package com.telvato.marko;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.peldavan.materialList.cards.TargetCard;
import com.peldavan.materialList.view.IMaterialView;
import com.peldavan.materialList.view.MaterialStaggeredGridView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.telvato.marko.classes.Apps;
import com.telvato.marko.classes.ServerResponse;
import com.telvato.marko.classes.Targets;
import com.telvato.marko.classes.TargetsResponse;
import com.telvato.marko.utils.Device;
import com.telvato.marko.utils.GenericSharedPreferences;
import com.telvato.marko.utils.JSONSharedPreferences;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import tr.xip.errorview.ErrorView;

public class TargetsActivityFragment extends Fragment {

    /**
     * App picked by the index stored under "app"; its id names the local image folder and is sent
     * as project_id.
     */
    private Apps app;
    /**
     * Starts empty so the size checks in onCreateView still work when the cached response cannot
     * be read.
     */
    private ArrayList<Targets> targets = new ArrayList<Targets>();

    private Tracker mTracker;

    private MaterialStaggeredGridView mListView;

    /**
     * Host activity stored in onAttach; onCreateView and every listener and callback here depend
     * on it being set first.
     */
    private Activity activity;

    private ErrorView errorView;

    /**
     * Cached response kept whole so checkNewTargets can replace one app's targets and save the
     * full object back.
     */
    private ServerResponse response;

    private SwipeRefreshLayout refreshLayout;


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_targets2, container, false);

        C3ClientApplication application = (C3ClientApplication) activity.getApplication();
        mTracker = application.getTracker(C3ClientApplication.TrackerName.APP_TRACKER);

        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.refreshLayout);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                checkNewTargets();

                // [ANALYTICS:EVENT TRACKING]
                // Analytics: send info when drag to refresh targets list
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("layout")
                        .setAction("drag")
                        .setLabel("refresh")
                        .build());
            }
        });
        refreshLayout.setColorSchemeResources(R.color.apptheme_color);

        // putting the response object and targets array to local context variables for easier usage
        try {
            // The response and the app index come from the same preferences file; the index must
            // be a valid position in getApps(), or get throws.
            response = new ServerResponse(JSONSharedPreferences.loadJSONObject(activity, "wearc3_shared_preferences", "response"));
            app = response.getApps().get(GenericSharedPreferences.loadInt(activity, "wearc3_shared_preferences", "app"));
            targets = app.getTargets();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // init the error view shown when there are no targets
        errorView = (ErrorView) rootView.findViewById(R.id.error_view);
        // The same empty check is repeated after each successful refresh.
        if (targets.size() == 0)
            errorView.setVisibility(View.VISIBLE);
        else
            errorView.setVisibility(View.GONE);
        errorView.setOnRetryListener(new ErrorView.RetryListener() {
            @Override
            public void onRetry() {
                // Retry turns the spinner on itself because, unlike a swipe, nothing else has
                // started it.
                refreshLayout.setRefreshing(true);
                checkNewTargets();
            }
        });

        mListView = (MaterialStaggeredGridView) rootView.findViewById(R.id.material_listview);
        mListView.setCardAnimation(IMaterialView.CardAnimation.SWING_BOTTOM_IN);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Intent showTargetIntent = new Intent(activity, OverlayActivity.class);
                // Position i matches the index into targets because refreshTargets clears the grid
                // and then adds cards in list order.
                showTargetIntent.putExtra("targetIndex", i);
                startActivity(showTargetIntent);

                // [ANALYTICS:EVENT TRACKING]
                // Analytics: send info when a target card is clicked
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("list")
                        .setAction("click")
                        .setLabel("target card")
                        .setValue(i)
                        .build());
            }
        });

        // The first fill uses cached targets only; no request is made until the user refreshes.
        refreshTargets();
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // When the alert is not hidden, a JSON object with os 0 and the version name is built and
        // written to the log; this method does not send it anywhere.
        if (!((C3ClientApplication) getActivity().getApplication()).hideNewVersionAlert) {
            JsonObject jsonCheckNewVersion = new JsonObject();
            jsonCheckNewVersion.addProperty("os", 0);
            jsonCheckNewVersion.addProperty("version", Device.getAppVersionName(getActivity()));
            Log.d("json", jsonCheckNewVersion.toString());
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
            inflater.inflate(R.menu.applications, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_reload) {
            refreshLayout.setRefreshing(true);
            checkNewTargets();

            // [ANALYTICS:EVENT TRACKING]
            // Analytics: send info when the refresh menu item is clicked
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("menu item")
                    .setAction("click")
                    .setLabel("refresh")
                    .build());
        }
        // The superclass result is returned even after the reload item has been handled.
        return super.onOptionsItemSelected(item);
    }

    private void clearList() {
        // Clearing the adapter and notifying lets refreshTargets rebuild the grid without keeping
        // old cards.
        mListView.getAdapter().clear();
        mListView.notifyDataSetChanged();
    }

    private void refreshTargets() {
        this.clearList();
        for (int i = 0; i < targets.size(); i++) {
            Targets t = targets.get(i);
            TargetCard card = new TargetCard(activity);
            card.setTitle(t.getTitle());
            // The plural "s" is added only above one step: 1 gives "1 step", 3 gives "3 steps",
            // and 0 gives "0 step".
            card.setSubtitle(t.getSteps().size() + " step" + (t.getSteps().size() > 1 ? "s" : ""));
            // Only an active value of exactly "2" gets the published icon; null or any other value
            // passes -1 instead.
            if (t.getActive() != null && t.getActive().equals("2")) {
                card.setStatusIcon(R.drawable.published);
            }else
                card.setStatusIcon(-1);
            // Card images are read from local storage, not from the target's image path as given.
            card.setImage(getLocalPath(t.getImage()));
            mListView.add(card);
        }
    }

    /**
     * Returns the local path of the target image, composed with the internal storage path
     *
     * @param host the image path of the target
     * @return the local path of the target image
     */
    private String getLocalPath(String host) {
        // The kept part starts at the last '/', slash included, so "images/a.png" for app 7 gives
        // the files dir plus "/app_7//a.png". A path with no '/' makes substring(-1) throw.
        return activity.getFilesDir() + "/app_" + app.getId() + "/" + host.substring(host.lastIndexOf('/'));
    }

    /**
     * Posts the stored username, password and app id to the targets service and applies the reply.
     * Callers that want the spinner shown must turn it on first, since the callback only turns it
     * off.
     */
    public void checkNewTargets() {
        JsonObject json = new JsonObject();
        json.addProperty("username", GenericSharedPreferences.loadString(activity, "wearc3_shared_preferences", "username"));
        json.addProperty("password", GenericSharedPreferences.loadString(activity, "wearc3_shared_preferences", "password"));
        json.addProperty("project_id", app.getId());
        String url = getString(R.string.url_services_targets);
        if (((C3ClientApplication) activity.getApplication()).isDebuggable(activity)) {
        }

        // Ion sends json as the request body and parses the reply into a TargetsResponse through
        // the anonymous TypeToken.
        Ion.with(activity)
                .load(url)
                .setJsonObjectBody(json)
                .as(new TypeToken<TargetsResponse>() {
                })
                .setCallback(new FutureCallback<TargetsResponse>() {
                    @Override
                    public void onCompleted(Exception e, TargetsResponse result) {
                        // The spinner is stopped first so it ends on a request error, on a
                        // non-success status and on success alike.
                        refreshLayout.setRefreshing(false);
                        if (e != null) {
                            Log.d("error", e.getLocalizedMessage() + "");
                        } else {
                            // Status is compared ignoring case, so "SUCCESS" also counts; any
                            // other status leaves the cache and the grid untouched.
                            if (result.getStatus().equalsIgnoreCase("success")) {
                                // The app index is read again from preferences, so the new targets
                                // go to whichever app is selected at this moment.
                                response.getApps().get(GenericSharedPreferences.loadInt(activity, "wearc3_shared_preferences", "app"))
                                        .setTargets(result.getTargets());
                                try {
                                    // Gson serializes the updated response, which replaces the
                                    // cached "response", and the current time in milliseconds is
                                    // saved as last_update. A JSON failure only prints the stack
                                    // trace, and the grid is still rebuilt.
                                    JSONSharedPreferences.saveJSONObject(activity, "wearc3_shared_preferences", "response",
                                            new JSONObject(new Gson().toJson(response)));
                                    GenericSharedPreferences.save(activity, "wearc3_shared_preferences", "last_update",
                                            new Date().getTime());
                                } catch (JSONException e1) {
                                    e1.printStackTrace();
                                }
                                // The field is reassigned before refreshTargets because that
                                // method reads targets, not the result.
                                targets = result.getTargets();
                                refreshTargets();
                                // With no targets returned, the grid is disabled and the error
                                // view with its retry takes its place.
                                mListView.setEnabled(targets.size() != 0);
                                if (targets.size() == 0)
                                    errorView.setVisibility(View.VISIBLE);
                                else
                                    errorView.setVisibility(View.GONE);
                            } else
                                Log.d("apps", "nuove app disponibili...");
                        }
                    }
                });
    }
}
