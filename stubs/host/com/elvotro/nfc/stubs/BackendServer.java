/*
 * Serves an in-memory account and device store over a loopback HTTP server on a free port. start()
 * binds the server and loads the devices from the text file. handle() routes each exchange, and
 * answer() covers the account paths, passing every other path to deviceAnswer(). Logins create
 * random hex tokens held in a map. Device paths other than getClientId need such a token in the
 * token header. Requests run on a cached thread pool, so map access is serialized by synchronizing
 * on the server object.
 */
package com.elvotro.nfc.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Stand-in for the maker's backend (https://api.nfc-service.example), used by the tests and the start.
 * Every call is a POST of a JSON body; every answer is {"code", "msg", "data"} with HTTP status 200.
 * Device data comes from stubs/devices.txt (the project's folder is the working directory).
 */
public class BackendServer {

    private static final SecureRandom RANDOM = new SecureRandom();

    private final Map<String, String> users = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, Device> devices = new HashMap<>();
    private final HttpServer server;

    private static class Device {
        int status;
        int heatingLevel;
        int minPower;
        int maxPower;
        Integer usageTimes;
    }

    private BackendServer(HttpServer server) throws IOException {
        this.server = server;
        loadDevices();
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-stub");
            t.setDaemon(true);
            return t;
        }));
        server.start();
    }

    public static BackendServer start() throws IOException {
        return new BackendServer(HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0));
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized String codeFor(String mail) {
        return codes.get(mail);
    }

    public synchronized void addUser(String mail, String password) {
        users.put(mail, password);
    }

    public synchronized int status(String sn) {
        Device d = devices.get(sn);
        return d == null ? 0 : d.status;
    }

    public synchronized Integer usageTimes(String sn) {
        Device d = devices.get(sn);
        return d == null ? null : d.usageTimes;
    }

    private void loadDevices() throws IOException {
        try (BufferedReader r = Files.newBufferedReader(Paths.get("stubs/devices.txt"), StandardCharsets.UTF_8)) {
            String line;
            while ((line = r.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                String[] f = line.split("\\s+");
                Device d = new Device();
                d.status = Integer.parseInt(f[1]);
                d.heatingLevel = Integer.parseInt(f[2]);
                d.minPower = Integer.parseInt(f[3]);
                d.maxPower = Integer.parseInt(f[4]);
                devices.put(f[0], d);
            }
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if ("GET".equals(ex.getRequestMethod()) && path.startsWith("/device/")) {
                page(ex, path.substring("/device/".length()));
                return;
            }
            String text = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8).trim();
            JSONObject body = text.isEmpty() ? new JSONObject() : new JSONObject(text);
            String token = ex.getRequestHeaders().getFirst("token");
            JSONObject answer;
            synchronized (this) {
                answer = answer(path, body, token, ex.getRequestHeaders().getFirst("Host"));
            }
            send(ex, "application/json; charset=utf-8", answer.toString());
        } catch (JSONException e) {
            send(ex, "application/json; charset=utf-8", reply(400, "bad json: " + e.getMessage(), null).toString());
        } catch (RuntimeException e) {
            send(ex, "application/json; charset=utf-8", reply(500, "error: " + e, null).toString());
        }
    }

    private JSONObject answer(String path, JSONObject body, String token, String host) throws JSONException {
        switch (path) {
            case "/front/system/login": {
                String mail = body.optString("mail");
                String password = users.get(mail);
                if (password == null || !password.equals(body.optString("password"))) {
                    return reply(400, "wrong mail or password", null);
                }
                return reply(200, "ok", newToken(mail));
            }
            case "/front/verification/systemRegister": {
                String mail = body.optString("mail");
                if (mail.isEmpty()) {
                    return reply(400, "mail missing", null);
                }
                String code = String.format("%06d", RANDOM.nextInt(1000000));
                codes.put(mail, code);
                System.out.println("verification code for " + mail + ": " + code);
                return reply(200, "ok", null);
            }
            case "/front/systemUser/register": {
                String mail = body.optString("mail");
                String code = codes.get(mail);
                if (code == null || !code.equals(body.optString("code"))) {
                    return reply(400, "wrong verification code", null);
                }
                if (users.containsKey(mail)) {
                    return reply(400, "user exists", null);
                }
                users.put(mail, body.optString("password"));
                codes.remove(mail);
                return reply(200, "ok", null);
            }
            case "/front/systemUser/editPassword": {
                String mail = tokens.get(token);
                if (mail == null) {
                    return reply(403, "not logged in", null);
                }
                if (!body.optString("oldPassword").equals(users.get(mail))) {
                    return reply(400, "wrong old password", null);
                }
                users.put(mail, body.optString("newPassword"));
                return reply(200, "ok", null);
            }
            case "/front/system/logout":
                if (token == null || tokens.remove(token) == null) {
                    return reply(403, "not logged in", null);
                }
                return reply(200, "ok", null);
            case "/front/system/loginByGoogleUser":
                if (body.optString("idToken").isEmpty() || body.optString("userName").isEmpty()) {
                    return reply(400, "google login refused", null);
                }
                return reply(200, "ok", newToken(body.optString("userName")));
            case "/front/system/loginByFacebookUser":
                if (body.optString("token").isEmpty() || body.optString("email").isEmpty()) {
                    return reply(400, "facebook login refused", null);
                }
                return reply(200, "ok", newToken(body.optString("email")));
            default:
                return deviceAnswer(path, body, token, host);
        }
    }

    private JSONObject deviceAnswer(String path, JSONObject body, String token, String host) throws JSONException {
        if (!path.startsWith("/front/device/")) {
            return reply(404, "no such path: " + path, null);
        }
        String sn = body.optString("");
        Device d = devices.get(sn);
        if (path.equals("/front/device/getClientId")) {
            if (d == null) {
                return reply(500, "unknown device", null);
            }
            String base = host != null ? "http://" + host : url();
            return reply(200, "ok", new JSONObject().put("path", base + "/device/" + sn));
        }
        if (token == null || !tokens.containsKey(token)) {
            return reply(403, "not logged in", null);
        }
        if (d == null) {
            return reply(500, "unknown device", null);
        }
        switch (path) {
            case "/front/device/status":
                return reply(200, "ok", d.status);
            case "/front/device/heating/getBySn":
                return reply(200, "ok", new JSONObject().put("", d.heatingLevel)
                        .put("heatingLevel", d.heatingLevel).put("maxPower", d.maxPower)
                        .put("minPower", d.minPower));
            case "/front/device/activation":
                d.status = 2;
                return reply(200, "ok", null);
            case "/front/device/uploadDeviceUsedInfo":
                d.usageTimes = body.getInt("usageTimes");
                return reply(200, "ok", null);
            default:
                return reply(404, "no such path: " + path, null);
        }
    }

    private void page(HttpExchange ex, String sn) throws IOException {
        Device d;
        synchronized (this) {
            d = devices.get(sn);
        }
        String status = d == null ? "unknown device"
                : d.status == 1 ? "unactivated" : d.status == 2 ? "activated" : "other state";
        String safe = sn.replaceAll("[^A-Za-z0-9]", "");
        send(ex, "text/html; charset=utf-8", "<html><body><h1>Device " + safe + "</h1><p>Status: "
                + status + "</p></body></html>");
    }

    private String newToken(String mail) {
        String token = Long.toHexString(RANDOM.nextLong()) + Long.toHexString(RANDOM.nextLong());
        tokens.put(token, mail);
        return token;
    }

    private static JSONObject reply(int code, String msg, Object data) {
        try {
            JSONObject o = new JSONObject().put("code", code).put("msg", msg);
            return data == null ? o : o.put("data", data);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void send(HttpExchange ex, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
