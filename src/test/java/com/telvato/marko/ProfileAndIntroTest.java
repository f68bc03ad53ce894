/*
 * Exercises the profile screen and the app intro against the test backend and the cached login
 * response. After signIn, the user is read back from shared preferences (PREFS, key "response",
 * object "user_obj"), and server state is checked by posting a fresh login to /services/login.
 * Saves and picture uploads run asynchronously, so each test waits for a toast, a cache change or
 * a dialog fragment before asserting. GalleryProvider, registered under both the media documents
 * and the media authorities, answers picture lookups for the gallery test through one shared
 * static path. Each test relies on the cache being written by signIn before the activity is built.
 */
package com.telvato.marko;

import static com.telvato.marko.TestSupport.PREFS;
import static com.telvato.marko.TestSupport.signIn;
import static com.telvato.marko.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import com.desmond.squarecamera.CameraActivity;
import com.telvato.marko.utils.GenericSharedPreferences;
import com.telvato.marko.utils.JSONSharedPreferences;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ProfileAndIntroTest {

    /**
     * The Robolectric application, used as the context for reading shared preferences in every
     * test.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    private ProfileActivity openProfile(String email, String password) throws Exception {
        signIn(email, password);
        return Robolectric.buildActivity(ProfileActivity.class).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Reads the preferences again on each call, so a later call sees whatever the activity wrote
     * after the earlier one.
     */
    private JSONObject cachedUser() throws Exception {
        return JSONSharedPreferences.loadJSONObject(context, PREFS, "response").getJSONObject("user_obj");
    }

    @Test
    public void profileShowsTheCachedUser() throws Exception {
        ProfileActivity activity = openProfile("ada@example.com", "secret1");
        assertEquals("Ada", text(activity, R.id.userFirstName));
        assertEquals("Byron", text(activity, R.id.userLastName));
        assertEquals("Analytical Engines", text(activity, R.id.company));
        assertEquals("Denmark", text(activity, R.id.country));
    }

    @Test
    public void saveMarksTheFirstEmptyRequiredFieldAndSendsNothing() throws Exception {
        ProfileActivity activity = openProfile("ada@example.com", "secret1");
        String cached = cachedUser().toString();
        // First name, last name and country are the required fields; each is emptied alone, then
        // restored and its error cleared, so every save attempt fails on just that one field.
        int[] fields = {R.id.userFirstName, R.id.userLastName, R.id.country};
        for (int field : fields) {
            TextView view = (TextView) activity.findViewById(field);
            String before = view.getText().toString();
            view.setText("");
            shadowOf(activity).clickMenuItem(R.id.action_save);
            assertNotNull(view.getError());
            view.setText(before);
            view.setError(null);
        }
        // Runs any work queued on the main looper, so a save that did start would have reached the
        // cache before the comparison.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(cached, cachedUser().toString());
    }

    @Test
    public void savePostsTheFieldsAndTheChosenCountryAndRewritesTheCache() throws Exception {
        ProfileActivity activity = openProfile("empty@example.com", "secret2");
        ((EditText) activity.findViewById(R.id.userFirstName)).setText("Evelyn");
        activity.findViewById(R.id.country).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The item at index 4 is checked, and the cached and server values below expect country
        // "5", one more than the list index.
        dialog.getListView().setItemChecked(4, true); // Germany
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("Germany", text(activity, R.id.country));

        shadowOf(activity).clickMenuItem(R.id.action_save);
        // The toast text is matched exactly as the app spells it, including "succesfully".
        waitFor(() -> "Data updated succesfully".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Evelyn", cachedUser().getString("first_name"));
        assertEquals("5", cachedUser().getString("country"));
        // Logging in again returns the user as the server now holds it, so the save is checked on
        // both sides.
        JSONObject server = TestSupport.post("/services/login", "{\"username\":\"empty@example.com\",\"password\":\"secret2\"}");
        assertEquals("Evelyn", server.getJSONObject("user_obj").getString("first_name"));
        assertEquals("5", server.getJSONObject("user_obj").getString("country"));
    }

    @Test
    public void aCameraPictureIsUploadedSavedWithTheProfileAndDeleted() throws Exception {
        ProfileActivity activity = openProfile("empty@example.com", "secret2");
        activity.findViewById(R.id.profileImage).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1); // From camera
        Intent camera = shadowOf(activity).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), camera.getComponent().getClassName());
        // Builds the camera activity from the exact intent the profile started; its result intent
        // carries the picture's file URI.
        CameraActivity cameraActivity = Robolectric.buildActivity(CameraActivity.class, camera).setup().get();
        Intent picture = shadowOf(cameraActivity).getResultIntent();
        File file = new File(picture.getData().getPath());
        assertTrue(file.isFile());
        final String before = cachedUser().optString("profile_picture");
        // Handing the same request intent back delivers the result as if the camera had returned
        // it.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, picture);
        waitFor(() -> !cachedUser().optString("profile_picture").equals(before));
        assertTrue(cachedUser().getString("profile_picture").contains("/uploads/user_8_"));
        // After a successful upload and save, the local picture file is gone.
        assertFalse(file.exists());
        JSONObject server = TestSupport.post("/services/login", "{\"username\":\"empty@example.com\",\"password\":\"secret2\"}");
        assertEquals(cachedUser().getString("profile_picture"), server.getJSONObject("user_obj").getString("profile_picture"));
    }

    /** The gallery's document and media providers, answering for one picture. */
    public static class GalleryProvider extends ContentProvider {
        /**
         * Static so that the two provider instances, one per authority, share the same picture
         * path; it must be set before the providers are queried.
         */
        static String path;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            if (uri.getAuthority().equals("media")) {
                MatrixCursor media = new MatrixCursor(new String[]{"_data"});
                if ("42".equals(args[0])) {
                    media.addRow(new Object[]{path});
                }
                return media;
            }
            MatrixCursor document = new MatrixCursor(new String[]{"document_id"});
            document.addRow(new Object[]{uri.getLastPathSegment()}); // "image:42"
            return document;
        }

        @Override
        public boolean onCreate() {
            // Returning true tells the framework the provider loaded; it holds no state to set up.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            // Every URI is reported as JPEG whatever it names.
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void aGalleryPictureIsUploadedAndARefusedUploadShowsTheServerMessageAndKeepsThePicture() throws Exception {
        File gallery = new File(context.getCacheDir(), "gallery.jpg");
        FileUtils.copyFile(new File("stubs/backend/files/avatar.png"), gallery);
        GalleryProvider.path = gallery.getAbsolutePath();
        // Registering the same class under both authorities lets one picture path answer both the
        // document lookup and the media lookup.
        Robolectric.setupContentProvider(GalleryProvider.class, "com.android.providers.media.documents");
        Robolectric.setupContentProvider(GalleryProvider.class, "media");
        Intent picked = new Intent().setData(Uri.parse("content://com.android.providers.media.documents/document/image%3A42"));

        ProfileActivity activity = openProfile("empty@example.com", "secret2");
        activity.findViewById(R.id.profileImage).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0); // From gallery
        final String before = cachedUser().optString("profile_picture");
        // A picture with id 43 finds no row in the media query, so no file path is found and the
        // profile picture in the cache stays as it was.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, // one the media store lacks
                new Intent().setData(Uri.parse("content://com.android.providers.media.documents/document/image%3A43")));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(before, cachedUser().optString("profile_picture")); // dropped, nothing sent

        activity.findViewById(R.id.profileImage).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, picked);
        waitFor(() -> !cachedUser().optString("profile_picture").equals(before));
        assertTrue(cachedUser().getString("profile_picture").contains("/uploads/user_8_"));
        // Unlike the camera picture, a gallery file is left in place after upload.
        assertTrue(gallery.exists());

        String uploaded = cachedUser().getString("profile_picture");
        // Emptying the file makes the next upload fail while the picked URI stays the same.
        FileUtils.write(gallery, "", "UTF-8"); // the server refuses an empty picture
        activity.findViewById(R.id.profileImage).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, picked);
        final ProfileActivity refused = activity;
        // The refusal is shown through a dialog fragment tagged "simple_dialog", whose "message"
        // argument carries the server's text.
        waitFor(() -> refused.getSupportFragmentManager().findFragmentByTag("simple_dialog") != null);
        assertEquals("The picture could not be stored", refused.getSupportFragmentManager()
                .findFragmentByTag("simple_dialog").getArguments().getCharSequence("message").toString());

        final int toasts = ShadowToast.shownToastCount(); // Save then sends the picture it had
        shadowOf(activity).clickMenuItem(R.id.action_save);
        // Waits only for any new toast, since the test counts toasts and does not check the text.
        waitFor(() -> ShadowToast.shownToastCount() > toasts);
        JSONObject server = TestSupport.post("/services/login", "{\"username\":\"empty@example.com\",\"password\":\"secret2\"}");
        // The server still holds the picture from the earlier successful upload, not the refused
        // one.
        assertEquals(uploaded, server.getJSONObject("user_obj").getString("profile_picture"));

        FileUtils.copyFile(new File("stubs/backend/files/avatar.png"), gallery); // a success that names no path
        // Overrides the upload endpoint for the length of the try block; closing it at the end of
        // the block removes the override.
        try (AutoCloseable noPath = TestSupport.answer("/services/upload_profilepic", exchange -> {
            // A 200 reply with success true but no path field.
            byte[] body = "{\"success\":true}".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        })) {
            final int saved = ShadowToast.shownToastCount();
            activity.findViewById(R.id.profileImage).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
            shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, picked);
            waitFor(() -> ShadowToast.shownToastCount() > saved);
        }
        // With no path in the reply, the cached picture keeps the earlier upload's value.
        assertEquals(uploaded, cachedUser().getString("profile_picture"));
    }

    @Test
    public void introHasAPagePerHelpElementAndDoneOpensTheNextClassWithItsExtras() {
        AppIntroActivity activity = Robolectric.buildActivity(AppIntroActivity.class, new Intent()
                .putExtra("next_class", "com.telvato.marko.ProfileActivity").putExtra("demo_mode", true)).setup().get();
        // The intro sets "intro_viewed" as soon as it is built, before any page is viewed or Done
        // is clicked.
        assertTrue(GenericSharedPreferences.loadBoolean(context, PREFS, "intro_viewed"));
        ViewPager pager = (ViewPager) activity.findViewById(com.github.paolorotolo.appintro.R.id.view_pager);
        // One pager page per entry in the help_elements string array.
        assertEquals(context.getResources().getStringArray(R.array.help_elements).length, pager.getAdapter().getCount());

        activity.findViewById(com.github.paolorotolo.appintro.R.id.done).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        // "next_class" gives the fully qualified name of the activity started on Done, and the
        // "demo_mode" extra is passed on to it.
        assertEquals(ProfileActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("demo_mode", false));
        assertTrue(activity.isFinishing());
    }
}
