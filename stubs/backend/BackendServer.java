package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Replacement for the app's backend (its server can't be had here): the url_* services the app
 * calls, on 127.0.0.1 at the port of the system property backend.port (8765, as the app's
 * url_* settings). Users and their projects come from stubs/backend/data.json, where "{base}"
 * stands for this server's address; the files the projects name are served from
 * stubs/backend/files, uploaded pictures from a temporary folder. Changes live in memory.
 *
 * Start: mvn -q compile exec:java -Dexec.mainClass=backend.BackendServer
 */
public class BackendServer {

    public static final int DEFAULT_PORT = 8765;

    private static BackendServer running;

    private final HttpServer server;
    private final String base;
    private final File files;
    private final File uploads;
    private final JsonArray users;
    private final JsonObject projects = new JsonObject();

    public BackendServer(int port, File dataDir) throws IOException {
        base = "http://127.0.0.1:" + port;
        files = new File(dataDir, "files");
        uploads = Files.createTempDirectory("backend-uploads").toFile();
        String data = new String(Files.readAllBytes(new File(dataDir, "data.json").toPath()), StandardCharsets.UTF_8);
        JsonObject json = JsonParser.parseString(data.replace("{base}", base)).getAsJsonObject();
        users = json.getAsJsonArray("users");
        for (JsonElement project : json.getAsJsonArray("projects")) {
            projects.add(project.getAsJsonObject().get("id").getAsString(), project);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The one server of this process, started on first use (tests and the app's start). */
    public static synchronized BackendServer startOnce() throws IOException {
        if (running == null) {
            running = new BackendServer(Integer.getInteger("backend.port", DEFAULT_PORT), new File("stubs/backend"));
        }
        return running;
    }

    public static void main(String[] args) throws IOException {
        startOnce();
        System.out.println("backend listening on " + running.base);
    }

    public String getBase() {
        return base;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.startsWith("/files/")) {
                sendFile(exchange, new File(files, path.substring(7)));
            } else if (path.startsWith("/uploads/")) {
                sendFile(exchange, new File(uploads, path.substring(9)));
            } else if (path.equals("/services/upload_profilepic")) {
                send(exchange, uploadPicture(exchange));
            } else if (path.startsWith("/services/")) {
                JsonObject request = JsonParser.parseString(
                        new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8)).getAsJsonObject();
                send(exchange, service(path.substring(10), request));
            } else if (path.equals("/")) {
                byte[] page = "<html><body><h1>Marko</h1><p>Augmented reality projects.</p></body></html>"
                        .getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "text/html");
                exchange.sendResponseHeaders(200, page.length);
                exchange.getResponseBody().write(page);
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
        } catch (RuntimeException e) {
            exchange.sendResponseHeaders(400, -1);
        } finally {
            exchange.close();
        }
    }

    private synchronized JsonObject service(String name, JsonObject request) {
        switch (name) {
            case "login":
                return login(find("email", str(request, "username")), str(request, "password"));
            case "check_device": {
                JsonObject user = find("email", str(request, "username"));
                return result(user != null && str(user, "password").equals(str(request, "password")), null);
            }
            case "registration": {
                String email = str(request, "email");
                if (email == null || find("email", email) != null) {
                    return result(false, "This e-mail address is already registered");
                }
                JsonObject user = new JsonObject();
                user.addProperty("email", email);
                user.addProperty("password", str(request, "password"));
                user.addProperty("user_id", String.valueOf(100 + users.size()));
                user.add("projects", new JsonArray());
                users.add(user);
                return result(true, "Welcome! You can sign in now");
            }
            case "forgot": {
                boolean known = find("email", str(request, "email")) != null;
                return result(known, known ? "We sent you an e-mail to reset your password"
                        : "No account has this e-mail address");
            }
            case "logout":
                return find("user_id", str(request, "user_id")) != null ? result(true, null)
                        : result(false, "Unknown user");
            case "targets": {
                JsonObject user = find("email", str(request, "username"));
                String projectId = str(request, "project_id");
                JsonObject answer = new JsonObject();
                if (user == null || !str(user, "password").equals(str(request, "password"))
                        || !user.getAsJsonArray("projects").contains(new JsonPrimitive(projectId))) {
                    answer.addProperty("status", "error");
                    answer.addProperty("message", "Project not available");
                } else {
                    answer.addProperty("status", "success");
                    answer.add("targets", projects.getAsJsonObject(projectId).get("targets"));
                }
                return answer;
            }
            case "user_update": {
                JsonObject user = find("user_id", str(request, "user_id"));
                if (user == null) {
                    return result(false, "Unknown user");
                }
                for (String field : Arrays.asList("first_name", "last_name", "company", "country", "profile_picture")) {
                    if (request.has(field) && !request.get(field).isJsonNull()) {
                        user.add(field, request.get(field));
                    }
                }
                return result(true, "Profile updated");
            }
            case "enel_login": {
                JsonObject user = find("register_number", str(request, "register_number"));
                if (user == null) {
                    return result(false, "Unknown register number");
                }
                JsonObject answer = login(user, str(user, "password")); // the user and apps, as login gives
                answer.addProperty("success", true);
                return answer;
            }
            case "mobauth_login": {
                JsonObject user = find("register_number", str(request, "register_number"));
                JsonObject answer = user != null ? login(user, str(user, "password"))
                        : login(null, null);
                answer.addProperty("success", user != null);
                return answer;
            }
            default:
                throw new IllegalArgumentException(name);
        }
    }

    private JsonObject login(JsonObject user, String password) {
        JsonObject answer = new JsonObject();
        if (user == null || !str(user, "password").equals(password)) {
            answer.addProperty("status", "error");
            answer.addProperty("message", "Wrong e-mail or password");
            return answer;
        }
        answer.addProperty("status", "success");
        answer.addProperty("message", "");
        answer.addProperty("user_id", str(user, "user_id"));
        JsonObject userObj = new JsonObject();
        for (String field : Arrays.asList("user_id", "first_name", "last_name", "company", "country", "profile_picture")) {
            userObj.addProperty(field, user.has(field) ? user.get(field).getAsString() : "");
        }
        answer.add("user_obj", userObj);
        answer.add("apps", apps(user));
        return answer;
    }

    private JsonArray apps(JsonObject user) {
        JsonArray apps = new JsonArray();
        for (JsonElement id : user.getAsJsonArray("projects")) {
            apps.add(projects.get(id.getAsString()).deepCopy());
        }
        return apps;
    }

    /** Stores the multipart "file" of user_id and answers with the URL it is served at. */
    private JsonObject uploadPicture(HttpExchange exchange) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
        byte[] body = readAll(exchange.getRequestBody());
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String userId = null;
        byte[] file = null;
        for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0) {
                continue;
            }
            String headers = part.substring(0, headerEnd);
            String content = part.substring(headerEnd + 4, part.length() - 2);
            if (headers.contains("name=\"user_id\"")) {
                userId = content;
            } else if (headers.contains("name=\"file\"")) {
                file = content.getBytes(StandardCharsets.ISO_8859_1);
            }
        }
        synchronized (this) {
            if (find("user_id", userId) == null || file == null || file.length == 0) {
                return result(false, "The picture could not be stored");
            }
        }
        String name = "user_" + userId + "_" + System.currentTimeMillis() + ".jpg";
        Files.write(new File(uploads, name).toPath(), file);
        JsonObject answer = result(true, null);
        answer.addProperty("path", base + "/uploads/" + name);
        return answer;
    }

    private JsonObject find(String key, String value) {
        for (JsonElement user : users) {
            JsonObject u = user.getAsJsonObject();
            if (value != null && u.has(key) && value.equals(u.get(key).getAsString())) {
                return u;
            }
        }
        return null;
    }

    private static String str(JsonObject json, String key) {
        return json.has(key) && !json.get(key).isJsonNull() ? json.get(key).getAsString() : null;
    }

    private static JsonObject result(boolean success, String message) {
        JsonObject answer = new JsonObject();
        answer.addProperty("success", success);
        if (message != null) {
            answer.addProperty("message", message);
        }
        return answer;
    }

    private static void send(HttpExchange exchange, JsonObject answer) throws IOException {
        byte[] bytes = new Gson().toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    private static void sendFile(HttpExchange exchange, File file) throws IOException {
        if (!file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        exchange.sendResponseHeaders(200, file.length());
        try (OutputStream out = exchange.getResponseBody()) {
            Files.copy(file.toPath(), out);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
