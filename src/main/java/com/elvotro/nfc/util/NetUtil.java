package com.elvotro.nfc.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Posts JSON to the backend and returns the answer's text ("" when the call fails). The backend's
 * address is one setting: the system property nfc.server, by default the maker's host.
 */
public class NetUtil {
    public static final String HOST = "https://api.nfc-service.example";

    private static String server() {
        // Read on every call, so setting the property after the class has loaded still takes
        // effect.
        return System.getProperty("nfc.server", HOST);
    }

    public static String postHttps(String path, String token, String body) {
        return post(server() + path, token, null, body);
    }

    public static String postHttps(String url, String token, String dtoName, String body) {
        // Only URLs built on the default host are rewritten, and any other address is used as
        // given. Example: HOST + "/a" becomes server() + "/a".
        if (url.startsWith(HOST)) {
            url = server() + url.substring(HOST.length());
        }
        return post(url, token, dtoName, body);
    }

    private static String post(String url, String token, String dtoName, String body) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            // Each header is sent only when given, so a null token or dto name leaves it out.
            if (token != null) {
                connection.setRequestProperty("token", token);
            }
            if (dtoName != null) {
                connection.setRequestProperty("dto", dtoName);
            }
            // The body is written before the response is read. For HTTP error statuses
            // getInputStream throws, which lands in the catch and yields "".
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream answer = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    answer.write(buffer, 0, n);
                }
                return answer.toString("UTF-8");
            }
        } catch (Exception e) {
            // Timeouts, connection errors and error statuses all end here, and callers receive
            // them as an empty answer.
            e.printStackTrace();
            return "";
        } finally {
            // Runs on both the return path and the failure path.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
