package com.veldeto.threealerts.threealerts;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends the backend's GET requests. The system property "threealerts.server" (e.g.
 * http://127.0.0.1:8080), when set, replaces the scheme, host and port of every request.
 * Base64 values can hold "+", which a server reads as a space, so it is sent escaped as "%2B".
 */
class HttpHandler {
    String makeServiceCall(String reqUrl) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(reqUrl.replace("+", "%2B"));
            String server = System.getProperty("threealerts.server");
            if (server != null) {
                url = new URL(new URL(server), url.getFile());
            }
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                body.write(buffer, 0, read);
            }
            in.close();
            return body.toString("UTF-8");
        } catch (IOException e) {
            Log.e(HttpHandler.class.getSimpleName(), "Request failed: " + e.getMessage());
            return "FAILED";
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
