/*
 * Builds a multipart/form-data POST by hand over HttpURLConnection: one part per text param, then
 * one file part streamed from disk, then the closing boundary. It then reads the whole response
 * body back as UTF-8 text. Any IOException along the way is logged and turns into a null result.
 */
package com.telvato.marko.utils;

import android.util.Log;

import org.apache.commons.io.IOUtils;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * HTTP requests the other network libraries of the app don't make.
 */
public class HttpUtils {

    /**
     * Posts the params and the file (as fileField, of the mime type) as multipart/form-data and
     * returns the response body: the error body on an HTTP error, null when nothing came back.
     */
    public static String multipartRequest(String urlTo, Map<String, String> params, String filePath, String fileField,
                                          String mimeType) {
        // The boundary includes the current time, so it differs between requests. It must not
        // occur inside any part's content, or the server would split the body there.
        String boundary = "*****" + System.currentTimeMillis() + "*****";
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(urlTo).openConnection();
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            DataOutputStream out = new DataOutputStream(connection.getOutputStream());
            for (Map.Entry<String, String> param : params.entrySet()) {
                // Each text part is the boundary line, a Content-Disposition header with the key
                // as its name, a blank line, then the value and CRLF.
                out.writeBytes("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + param.getKey()
                        + "\"\r\n\r\n" + param.getValue() + "\r\n");
            }
            // A missing file throws FileNotFoundException, an IOException, so the method returns
            // null after the text parts were already written.
            File file = new File(filePath);
            out.writeBytes("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fileField + "\"; filename=\""
                    + file.getName() + "\"\r\nContent-Type: " + mimeType + "\r\n\r\n");
            try (FileInputStream in = new FileInputStream(file)) {
                IOUtils.copy(in, out);
            }
            // The CRLF ends the file's bytes, and the boundary with two trailing dashes closes the
            // body.
            out.writeBytes("\r\n--" + boundary + "--\r\n");
            out.close();
            // Status codes of 400 and above deliver their body on getErrorStream. That stream can
            // be null when the server sent no body, which is the null result case.
            InputStream body = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            return body != null ? IOUtils.toString(body, "UTF-8") : null;
        } catch (IOException e) {
            Log.e("upload", e.toString());
            return null;
        }
    }
}
