/*
 * Shows and edits the user's profile: picture, first and last name, company and country, all held
 * in a ServerResponse that onAttach loads from shared preferences and that updateProfile saves
 * back under the same key. onCreateView binds the views, builds the country list from the host
 * activity and fills the fields through updateValues. A new picture comes from the gallery or a
 * camera activity by way of onActivityResult. It is uploaded on a worker thread, and on success
 * updateProfile sends the user object to the server with Ion. The Save menu item runs
 * validateProfile, which copies the fields into the user object and calls the same updateProfile.
 * While a request runs, the shared loadingBar is shown and saveMenuItem is disabled, and each
 * outcome restores both.
 */
package com.telvato.marko;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.avast.android.dialogs.fragment.SimpleDialogFragment;
import com.bumptech.glide.Glide;
import com.ctrlplusz.anytextview.AnyEditTextView;
import com.ctrlplusz.anytextview.AnyTextView;
import com.desmond.squarecamera.CameraActivity;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.telvato.marko.classes.GenericResponse;
import com.telvato.marko.classes.ServerResponse;
import com.telvato.marko.classes.countries.Countries;
import com.telvato.marko.utils.HttpUtils;
import com.telvato.marko.utils.JSONSharedPreferences;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host activity must be a ProfileActivity, because onCreateView and the error dialogs cast to
 * it.
 */
public class ProfileActivityFragment extends Fragment {

    private Activity activity;

    /**
     * Display names for the country dialog, in the same order and at the same indexes as
     * countries.
     */
    private CharSequence[] strCountries;

    /**
     * Request codes that let onActivityResult tell a camera result from a gallery pick.
     */
    private static final int REQUEST_CAMERA = 100,
            PICK_IMAGE = 101;

    /**
     * Set in onCreateOptionsMenu. It is disabled while an upload or update runs and re-enabled
     * when the request ends.
     */
    private MenuItem saveMenuItem;

    /**
     * The cached server response. Its user object is edited in place, sent by updateProfile and
     * saved whole on success.
     */
    private ServerResponse response;

    private Tracker mTracker;

    private RelativeLayout loadingBar;

    private ArrayList<Countries> countries;

    /**
     * Index into countries, or -1 when none matched. It is also the item checked when the dialog
     * opens, and validateProfile stores it plus one as the country value, so index 0 becomes "1".
     */
    private int selectedCountry;

    private CircleImageView profileImage;

    private AnyEditTextView userFirstnameTv, userLastnameTv, companyTv;

    private AnyTextView countryTv;

    public ProfileActivityFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;

        // Without this, onCreateOptionsMenu never runs and saveMenuItem stays unset.
        setHasOptionsMenu(true);

        // A parse failure is only logged, which leaves response as it was.
        try {
            response = new ServerResponse(JSONSharedPreferences.loadJSONObject(
                    activity, "wearc3_shared_preferences", "response"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        RelativeLayout rootView = (RelativeLayout) inflater.inflate(R.layout.fragment_profile, container, false);

        // Obtain the shared Tracker instance.
        C3ClientApplication application = (C3ClientApplication) activity.getApplication();
        // Analytics tracker that receives the click events sent below.
        mTracker = application.getTracker(C3ClientApplication.TrackerName.APP_TRACKER);

        profileImage = (CircleImageView) rootView.findViewById(R.id.profileImage);
        profileImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeProfilepic();
            }
        });

        userFirstnameTv = (AnyEditTextView) rootView.findViewById(R.id.userFirstName);
        userLastnameTv = (AnyEditTextView) rootView.findViewById(R.id.userLastName);
        companyTv = (AnyEditTextView) rootView.findViewById(R.id.company);
        countryTv = (AnyTextView) rootView.findViewById(R.id.country);

        LayoutInflater inflat = LayoutInflater.from(activity);
        // The overlay is added as the last child, so it draws above the form. It stays hidden
        // until a request starts.
        loadingBar = (RelativeLayout) inflat.inflate(R.layout.layout_loading, rootView, false);
        rootView.addView(loadingBar);
        loadingBar.setVisibility(View.GONE);

        countries = new ArrayList<>();
        // This replaces the empty list made on the line before with the list from the host
        // activity.
        countries = ((ProfileActivity) activity).loadJSONFromAsset();
        strCountries = new CharSequence[countries.size()];

        // With -1 and no matching id, the dialog opens with no item checked.
        selectedCountry = -1;
        for (int i=0; i < countries.size(); i++) {
            strCountries[i] = countries.get(i).getNicename();

            //get the country from the response
            if(countries.get(i).getId().equals(response.getUser_obj().getCountry())) {
                selectedCountry = i;
            }
        }

        countryTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The item listener is null, so a tap only checks an item, and the choice is read
                // when OK is pressed.
                new AlertDialog.Builder(activity)
                        .setSingleChoiceItems(strCountries, selectedCountry, null)
                        .setPositiveButton(R.string.button_OK, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                                // The position is -1 when nothing is checked, so pressing OK with
                                // no choice changes nothing.
                                int selectedPosition = ((AlertDialog)dialog).getListView().getCheckedItemPosition();
                                if(selectedPosition >= 0) {
                                    selectedCountry = selectedPosition;
                                    countryTv.setText(countries.get(selectedPosition).getNicename());

                                    mTracker.send(new HitBuilders.EventBuilder()
                                                    .setCategory("list")
                                                    .setAction("click")
                                                    .setLabel("country")
                                                    .setValue(selectedPosition)
                                                    .build()
                                    );
                                }
                            }
                        })
                        .show();
            }
        });

        // Runs only after the views and the country list exist, because updateValues reads both.
        updateValues();
        return rootView;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result code other than RESULT_CANCELED is handled.
        if (resultCode != Activity.RESULT_CANCELED) {

            if (requestCode == REQUEST_CAMERA) {
                // The camera result carries a URI whose path is used directly as the file path.
                // toDelete is true, so that photo file is removed after the upload.
                Uri photoUri = data.getData();
                Log.d("uri", photoUri.toString());

                uploadProfilePic(photoUri.getPath(), true);

                mTracker.send(new HitBuilders.EventBuilder()
                                .setCategory("button")
                                .setAction("click")
                                .setLabel("profile from camera")
                                .build()
                );
            }
            else if (requestCode == PICK_IMAGE) {
                // The gallery content URI is resolved to a file path, and the pick is dropped
                // unless that path names an existing file.
                String path = getDocumentImagePath(data.getData());

                if(path != null && !path.isEmpty() && new File(path).exists()) {
                    uploadProfilePic(path, false);

                    mTracker.send(new HitBuilders.EventBuilder()
                                    .setCategory("button")
                                    .setAction("click")
                                    .setLabel("profile from gallery")
                                    .build()
                    );
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Resolves a picked content URI in two queries. The first reads column 0 of the URI's first
     * row as a document id and keeps the text after the last colon, so "image:42" gives "42"; with
     * no colon, lastIndexOf gives -1 and the whole string is kept. The second looks up that id in
     * the external image store and reads its DATA column.
     */
    private String getDocumentImagePath(Uri uri) {
        Cursor cursor = activity.getContentResolver().query(uri, null, null, null, null);
        String document_id = cursor.moveToFirst() ? cursor.getString(0) : "";
        document_id = document_id.substring(document_id.lastIndexOf(":") + 1);
        cursor.close();

        cursor = activity.getContentResolver().query(
                android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null,
                android.provider.MediaStore.Images.Media._ID + " = ? ", new String[]{document_id}, null);
        // No row or no DATA column gives no path, and the caller drops the pick.
        String path = null;
        if (cursor.moveToFirst() && cursor.getColumnIndex(MediaStore.Images.Media.DATA) != -1) {
            path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
        }
        cursor.close();

        return path;
    }

    /**
     * Offers two list entries. Position 0 opens the gallery chooser and any other position opens
     * the camera activity, each with its own request code.
     */
    public void changeProfilepic() {
        final AlertDialog.Builder builderSingle = new AlertDialog.Builder(activity);
        builderSingle.setTitle("Change picture:");

        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_selectable_list_item);
        arrayAdapter.add("From gallery");
        arrayAdapter.add("From camera");

        builderSingle.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builderSingle.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            Intent intent = new Intent();
                            // Limits the pick to JPEG images stored on the device, which matches
                            // the image/jpeg type used for the upload.
                            intent.setType("image/jpeg");
                            intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
                            intent.setAction(Intent.ACTION_GET_CONTENT);

                            startActivityForResult(Intent.createChooser(intent, "Select Picture"), PICK_IMAGE);
                        } else {
                            Intent startCustomCameraIntent = new Intent(activity, CameraActivity.class);
                            startActivityForResult(startCustomCameraIntent, REQUEST_CAMERA);
                        }
                    }
                });

        builderSingle.show();
    }

    /**
     * The multipart request runs on a new thread because it is made synchronously. When toDelete
     * is true, the file is deleted after the request whatever the outcome, so a camera photo is
     * not left behind.
     */
    public void uploadProfilePic(final String path, final boolean toDelete) {
        final Map<String, String> params = new HashMap<>();
        params.put("user_id", response.getUser_obj().getUser_id());

        // Blocks a second save while the upload runs. Each path below either re-enables the item
        // itself or hands over to updateProfile, whose callback does.
        saveMenuItem.setEnabled(false);
        loadingBar.setVisibility(View.VISIBLE);

        new Thread(new Runnable() {
            public void run() {
                final String uploadResponse = HttpUtils.multipartRequest(getString(R.string.url_services_upload_profilepic),
                        params, path, "file", "image/jpeg");
                if(toDelete) {
                    FileUtils.deleteQuietly(new File(path));
                }

                try {
                    // A reply that is not JSON throws here, and the catch block only restores the
                    // loading bar and the save item.
                    final JSONObject json = new JSONObject(uploadResponse);

                    // Only an upload that succeeded and names its path replaces the picture.
                    if(json.optBoolean("success") && json.has("path")) {
                        response.getUser_obj().setProfile_picture(json.optString("path"));
                    }

                    // View and dialog work must run on the main thread, so the result is posted
                    // there.
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            if(json.optBoolean("success")) {
                                // On success, the new picture path is sent along with the other
                                // stored fields. If the reply had no path, the old picture is sent
                                // again. The loading bar stays visible until updateProfile's
                                // callback hides it.
                                updateProfile();

                                Glide.with(activity)
                                        .load(response.getUser_obj().getProfile_picture())
                                        .centerCrop()
                                        .into(profileImage);
                            }
                            else {
                                loadingBar.setVisibility(View.GONE);
                                saveMenuItem.setEnabled(true);

                                // Shows the server's own message from the upload reply.
                                SimpleDialogFragment.createBuilder(activity, ((ProfileActivity)activity).getSupportFragmentManager())
                                        .setTitle(R.string.action_error)
                                        .setMessage(json.optString("message"))
                                        .setPositiveButtonText(R.string.button_OK)
                                        .show();
                            }
                        }
                    });
                } catch (JSONException e) {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            loadingBar.setVisibility(View.GONE);
                            saveMenuItem.setEnabled(true);
                        }
                    });
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Checks the fields in order and marks only the first empty one, so a second missing field is
     * flagged on the next save. Company may be empty. Country is stored as index plus one, so
     * index 4 becomes "5".
     */
    private void validateProfile () {
        if(userFirstnameTv.getText().toString().isEmpty()) {
            userFirstnameTv.setError("First name field is required");
        }
        else if(userLastnameTv.getText().toString().isEmpty()) {
            userLastnameTv.setError("Last name field is required");
        }
        else if(countryTv.getText().toString().isEmpty()) {
            countryTv.setError("Country is required");
        }
        else {
            response.getUser_obj().setFirst_name(userFirstnameTv.getText().toString());
            response.getUser_obj().setLast_name(userLastnameTv.getText().toString());
            response.getUser_obj().setCompany(companyTv.getText().toString());
            response.getUser_obj().setCountry("" + (selectedCountry+1));

            updateProfile();
        }
    }

    /**
     * Sends the six fields from the user object rather than from the edit fields. When called
     * after an upload, any unsaved typing in the form is not included.
     */
    public void updateProfile() {
        loadingBar.setVisibility(View.VISIBLE);

        JsonObject json = new JsonObject();

        json.addProperty("user_id", response.getUser_obj().getUser_id());
        json.addProperty("first_name", response.getUser_obj().getFirst_name());
        json.addProperty("last_name", response.getUser_obj().getLast_name());
        json.addProperty("company", response.getUser_obj().getCompany());
        json.addProperty("country", response.getUser_obj().getCountry());
        json.addProperty("profile_picture", response.getUser_obj().getProfile_picture());

        Log.d("json", json.toString());

        TypeToken<GenericResponse> token = new TypeToken<GenericResponse>() {};

        Ion.with(activity)
                .load(getString(R.string.url_services_user_update))
                .setLogging("MyLogs", Log.DEBUG)
                .setJsonObjectBody(json)
                .as(token)
                .setCallback(new FutureCallback<GenericResponse>() {
                    @Override
                    public void onCompleted(Exception e, GenericResponse result) {
                        // Hides the loading bar and re-enables Save before any branch, so every
                        // outcome unblocks the form.
                        loadingBar.setVisibility(View.GONE);
                        saveMenuItem.setEnabled(true);

                        // A non-null exception means the request or the parsing of its reply
                        // failed, and it is reported as a no-network error.
                        if (e != null) {
                            Log.d("error", "" + e.getLocalizedMessage());
                            SimpleDialogFragment.createBuilder(activity, ((ProfileActivity)activity).getSupportFragmentManager())
                                    .setTitle(R.string.action_error)
                                    .setMessage(R.string.UPDATE_ERROR_NO_NETWORK_CONNECTION_DESC)
                                    .setPositiveButtonText(R.string.button_OK)
                                    .show();
                        } else {
                            if (result.getSuccess()) {
                                Toast.makeText(activity, "Data updated succesfully", Toast.LENGTH_LONG).show();

                                //save the data in the shared preferences
                                Gson gson  = new Gson();
                                try {
                                    // Writes the whole response to the key that onAttach reads, so
                                    // the next attach loads the edited values. A failure here is
                                    // only logged.
                                    JSONSharedPreferences.saveJSONObject(activity, "wearc3_shared_preferences", "response", new JSONObject(gson.toJson(response)));
                                } catch (JSONException e1) {
                                    e1.printStackTrace();
                                }

                                mTracker.send(new HitBuilders.EventBuilder()
                                                .setCategory("button")
                                                .setAction("click")
                                                .setLabel("update profile")
                                                .build()
                                );
                            } else {
                                SimpleDialogFragment.createBuilder(activity, ((ProfileActivity)activity).getSupportFragmentManager())
                                        .setTitle(R.string.action_error)
                                        .setMessage(result.getMessage())
                                        .setPositiveButtonText(R.string.button_OK)
                                        .show();
                            }
                        }
                    }
                });
    }

    /**
     * Fills the views from the user object. The country text is set only when the list is
     * non-empty, the stored value is an optional minus followed by digits, and onCreateView found
     * a match. The index is then recomputed as value minus one, so "5" gives 4.
     */
    public void updateValues() {
        Glide.with(activity)
                .load(response.getUser_obj().getProfile_picture())
                .centerCrop()
                .into(profileImage);
        userFirstnameTv.setText(response.getUser_obj().getFirst_name());
        userLastnameTv.setText(response.getUser_obj().getLast_name());

        if(countries.size() > 0 && response.getUser_obj().getCountry().matches("-?\\d+?") && selectedCountry >= 0) {
            selectedCountry = Integer.parseInt(response.getUser_obj().getCountry()) - 1;
            countryTv.setText(countries.get(selectedCountry).getNicename());
        }

        companyTv.setText(response.getUser_obj().getCompany());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater ) {
        inflater.inflate(R.menu.menu_profile, menu);

        // This is the item that uploadProfilePic and updateProfile disable and re-enable.
        saveMenuItem = menu.findItem(R.id.action_save);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_save) {
            // Saving always goes through validation, which calls updateProfile only when the
            // required fields are filled.
            validateProfile();
        }

        return super.onOptionsItemSelected(item);
    }
}
