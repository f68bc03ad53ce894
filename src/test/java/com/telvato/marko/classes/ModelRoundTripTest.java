/*
 * Checks under Robolectric that the server's account data survives the app's caching path. Gson
 * parses the data into ServerResponse, which is stored as a JSONObject in shared preferences. It
 * is read back through the ServerResponse constructor that takes a JSONObject, then passed through
 * Gson once more. A second test pins the values the preference helpers return for keys that were
 * never written, and that a saved 0 reads back as 0.
 */
package com.telvato.marko.classes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.telvato.marko.utils.GenericSharedPreferences;
import com.telvato.marko.utils.JSONSharedPreferences;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ModelRoundTripTest {

    /**
     * Every number arrives as a string. The nesting runs through apps, targets, steps and contents
     * down to transform, mediaFile and actions, so a field lost at any level fails an assertion
     * below. The second target carries an empty steps list, which must come back as a list of size
     * 0.
     */
    static final String SERVER_JSON = "{\"status\":\"success\",\"message\":\"ok\",\"user_id\":\"7\","
            + "\"user_obj\":{\"user_id\":\"7\",\"first_name\":\"Ada\",\"last_name\":\"Byron\",\"company\":\"AE\","
            + "\"country\":\"3\",\"profile_picture\":\"http://h/p.jpg\"},"
            + "\"apps\":[{\"id\":\"12\",\"title\":\"Engine\",\"description\":\"d\",\"icon\":\"http://h/i.png\","
            + "\"offline\":\"2\",\"active\":\"2\",\"dataset_url\":\"http://h/ds\",\"new_license_key\":\"L\","
            + "\"clientAccessKey\":\"A\",\"clientSecretKey\":\"S\",\"targets\":["
            + "{\"id\":\"1\",\"targetId\":\"t1\",\"title\":\"Front\",\"image\":\"http://h/f.jpg\",\"size\":\"10\","
            + "\"width\":\"400\",\"height\":\"300\",\"active\":\"2\",\"offline_name\":\"front\",\"steps\":["
            + "{\"id\":\"5\",\"contents\":[{\"id\":\"9\",\"name\":\"Valve\",\"description\":\"Open it\","
            + "\"object\":\"http://h/v.png\",\"size\":\"20\",\"overlay_type\":\"2\","
            + "\"transform\":{\"scale\":{\"x\":\"50\",\"y\":\"40\"},\"translation\":{\"x\":\"10\",\"y\":\"20\",\"z\":\"0\"},"
            + "\"rotation\":{\"z\":\"90\"}},\"mediaFile\":{\"urlPreview\":\"http://h/v.mp4\",\"autoplay\":\"1\",\"size\":\"30\"},"
            + "\"actions\":[{\"url\":\"http://h/m.pdf\",\"name\":\"Manual\",\"size\":\"40\",\"type\":{\"mime\":\"application/pdf\"}}]}]},"
            + "{\"id\":\"6\",\"contents\":[]}]},"
            + "{\"id\":\"2\",\"targetId\":\"t2\",\"title\":\"Back\",\"image\":\"http://h/b.jpg\",\"size\":\"11\","
            + "\"width\":\"400\",\"height\":\"300\",\"active\":\"1\",\"offline_name\":\"back\",\"steps\":[]}]}]}";

    /**
     * Both passes go through the same assertions, so each conversion is held to the same set of
     * fields.
     */
    @Test
    public void serverResponseSurvivesGsonCacheAndJsonObjectAndBack() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ServerResponse fromServer = new Gson().fromJson(SERVER_JSON, new TypeToken<ServerResponse>() {
        }.getType());
        // The cached copy is built from Gson's output, not from SERVER_JSON. Its keys are
        // therefore whatever the model fields serialize to, and the JSONObject constructor of
        // ServerResponse has to read exactly those names.
        JSONSharedPreferences.saveJSONObject(context, "wearc3_shared_preferences", "response",
                new JSONObject(new Gson().toJson(fromServer)));
        ServerResponse cached = new ServerResponse(
                JSONSharedPreferences.loadJSONObject(context, "wearc3_shared_preferences", "response"));
        assertEverythingRead(cached);
        // and back: the JSONObject side written again through Gson, as the screens re-save it
        assertEverythingRead(new ServerResponse(new JSONObject(new Gson().toJson(cached))));
    }

    /**
     * Samples one or two fields per nesting level rather than every field. Each getter chain
     * throws NullPointerException, and so fails the test, if an object on the way was lost.
     */
    private void assertEverythingRead(ServerResponse r) {
        assertEquals("success", r.getStatus());
        assertEquals("7", r.getUser_id());
        assertEquals("Byron", r.getUser_obj().getLast_name());
        assertEquals("3", r.getUser_obj().getCountry());
        Apps app = r.getApps().get(0);
        assertEquals("12", app.getId());
        assertEquals("http://h/ds", app.getDataset_url());
        assertEquals("S", app.getClientSecretKey());
        // Both targets must be kept, including the second one, whose steps list is empty.
        assertEquals(2, app.getTargets().size());
        Targets t = app.getTargets().get(0);
        assertEquals("front", t.getOffline_name());
        assertEquals("t1", t.getTargetId());
        // The second step has an empty contents list, so only step 0 is read for content below.
        assertEquals(2, t.getSteps().size());
        Contents c = t.getSteps().get(0).getContents().get(0);
        assertEquals("10", c.getTransform().getTranslation().getX());
        assertEquals("40", c.getTransform().getScale().getY());
        assertEquals("90", c.getTransform().getRotation().getZ());
        assertEquals("http://h/v.mp4", c.getMediaFile().getUrlPreview());
        assertEquals("application/pdf", c.getActions().get(0).getType().getMime());
        // All four flags sit in one assertTrue, so a failure here does not say which flag was
        // wrong.
        assertTrue(c.isVideo() && c.hasInfos() && c.hasActions() && !c.isAudio());
        assertEquals(0, app.getTargets().get(1).getSteps().size());
    }

    @Test
    public void absentPreferencesReadAsTheDefaultsTheCodeBranchesOn() throws Exception {
        // Robolectric gives each test fresh, empty shared preferences, so every key below is
        // absent even when the other test has written "response".
        Context context = RuntimeEnvironment.getApplication();
        // -1 is the default for an absent int. It differs from the 0 saved below, so an app id of
        // 0 stays distinguishable from no saved app.
        assertEquals(-1, GenericSharedPreferences.loadInt(context, "wearc3_shared_preferences", "saved_app_id"));
        assertNull(GenericSharedPreferences.loadString(context, "wearc3_shared_preferences", "register_number"));
        assertFalse(GenericSharedPreferences.loadBoolean(context, "wearc3_shared_preferences", "remember_me"));
        // A missing "response" still yields a JSONObject here, since opt is called on it without a
        // null check. opt then gives null for the absent "apps" key instead of throwing, as get
        // would.
        assertNull(JSONSharedPreferences.loadJSONObject(context, "wearc3_shared_preferences", "response").opt("apps"));
        // Saving 0 shows that a real 0 is stored and read back as 0, not replaced by the -1
        // default.
        GenericSharedPreferences.save(context, "wearc3_shared_preferences", "saved_app_id", 0);
        assertEquals(0, GenericSharedPreferences.loadInt(context, "wearc3_shared_preferences", "saved_app_id"));
    }
}
