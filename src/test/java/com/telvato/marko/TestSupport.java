/*
 * Helpers shared by the screen tests. They reach the backend server, which is started once per
 * run, and sign in while caching the answer in shared preferences where the screens read it. They
 * also route a backend path to a custom handler for a while and pump the main looper until a
 * condition holds. signIn must run before building any activity that reads "response", and tests
 * edit that cache between signIn and the build. answer() reads BackendServer's private "server"
 * field by reflection, so it depends on that field's name and type.
 */
package com.telvato.marko;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.telvato.marko.utils.GenericSharedPreferences;
import com.telvato.marko.utils.JSONSharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

import backend.BackendServer;

/** Shared steps of the screen tests: the backend replacement, a signed-in user, waiting. */
public class TestSupport {

    /**
     * The name of the preference file that both these helpers and the screens read and write.
     */
    public static final String PREFS = "wearc3_shared_preferences";

    public static String base() throws Exception {
        // startOnce returns the same running server on every call, so each test can build URLs
        // from this base.
        return BackendServer.startOnce().getBase();
    }

    /** Signs in at the backend and caches its answer as the login screen does. */
    public static JSONObject signIn(String email, String password) throws Exception {
        // The credentials are joined into the JSON text without escaping, so they must not contain
        // quotes or backslashes.
        JSONObject answer = post("/services/login", "{\"username\":\"" + email + "\",\"password\":\"" + password + "\"}");
        Context context = RuntimeEnvironment.getApplication();
        JSONSharedPreferences.saveJSONObject(context, PREFS, "response", answer);
        GenericSharedPreferences.save(context, PREFS, "username", email);
        GenericSharedPreferences.save(context, PREFS, "password", password);
        // Selects the first project of the answer; tests change "app" afterwards to work on
        // another project.
        GenericSharedPreferences.save(context, PREFS, "app", 0);
        return answer;
    }

    /**
     * Signs in as Ada with a copy of the control panel's two-action content put on the valve's
     * first step, beside its one-action "Manual".
     */
    public static void signInWithTwoActionsOnTheValve() throws Exception {
        JSONObject response = signIn("ada@example.com", "secret1");
        JSONArray targets = response.getJSONArray("apps").getJSONObject(0).getJSONArray("targets");
        // Copies through toString and a new parse, so changing the copy's id and translation
        // leaves target 1's content unchanged.
        JSONObject both = new JSONObject(targets.getJSONObject(1).getJSONArray("steps").getJSONObject(0)
                .getJSONArray("contents").getJSONObject(0).toString()).put("id", "97");
        // The translation values are stored as strings, in the same form as the rest of the
        // answer.
        both.getJSONObject("transform").getJSONObject("translation").put("x", "130").put("y", "100");
        // Appended, so it becomes content index 2 of the valve's first step.
        targets.getJSONObject(0).getJSONArray("steps").getJSONObject(0).getJSONArray("contents").put(both);
        JSONSharedPreferences.saveJSONObject(RuntimeEnvironment.getApplication(), PREFS, "response", response);
    }

    /** Makes the backend answer the path with the handler instead, until closed. */
    public static AutoCloseable answer(String path, com.sun.net.httpserver.HttpHandler handler) throws Exception {
        // The field is private, so setAccessible is needed before reading the running HttpServer.
        java.lang.reflect.Field field = BackendServer.class.getDeclaredField("server");
        field.setAccessible(true);
        com.sun.net.httpserver.HttpServer server = (com.sun.net.httpserver.HttpServer) field.get(BackendServer.startOnce());
        // HttpServer refuses a second context for a path that is already mapped, so each handler
        // must be closed before the same path is routed again.
        server.createContext(path, handler);
        // The returned closeable removes the context, so a try-with-resources block limits the
        // override to its body.
        return () -> server.removeContext(path);
    }

    /** An answer whose connection drops after its first kilobyte. */
    public static void cutShort(com.sun.net.httpserver.HttpExchange exchange) throws java.io.IOException {
        // A length of 0 selects chunked transfer, so the client does not know the full size; after
        // 1024 zero bytes the exception leaves the body unfinished.
        exchange.sendResponseHeaders(200, 0);
        exchange.getResponseBody().write(new byte[1024]);
        exchange.getResponseBody().flush();
        throw new java.io.IOException("connection dropped");
    }

    public static JSONObject post(String path, String json) throws Exception {
        // setDoOutput makes HttpURLConnection send a POST. An error status makes getInputStream
        // throw, so a refused sign-in fails the calling test.
        HttpURLConnection connection = (HttpURLConnection) new URL(base() + path).openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(json.getBytes("UTF-8"));
        }
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            in.transferTo(body);
            // The reply body must be a JSON object, or the JSONObject constructor throws.
            return new JSONObject(body.toString("UTF-8"));
        }
    }

    /** Runs the main looper until the condition holds, for at most 10 seconds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // The deadline is 10 seconds. The condition is checked after each idle of the looper, so
        // one that already holds returns after a single pass.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            // Sleeping 20 ms gives background threads time to post their results before the next
            // idle.
            Thread.sleep(20);
        }
    }
}
