// Stands for the video server that the edit-video popup's tasks call: one user's videos (from videos.json
// beside this file) kept in memory; DELETE /videos/{id} deletes one, PUT /videos/{id}/privacy sets its privacy.
package com.norratia.videoserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads videos.json into an id-keyed map in file order, then serves all /videos/ requests through
 * one synchronized handler that videos() also locks.
 */
public final class VideoServer {
    private final Map<String, JSONObject> videos = new LinkedHashMap<>();
    private final HttpServer http;

    public VideoServer() throws IOException, JSONException {
        JSONArray a = new JSONArray(new String(getClass().getResourceAsStream("videos.json").readAllBytes(), StandardCharsets.UTF_8));
        for (int i = 0; i < a.length(); i++) videos.put(a.getJSONObject(i).getString("id"), a.getJSONObject(i));
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/videos/", this::handle);
        http.start();
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** The user's videos as JSON, as the app would list them. */
    public synchronized String videos() {
        return new JSONArray(videos.values()).toString();
    }

    private synchronized void handle(HttpExchange x) throws IOException {
        String[] p = x.getRequestURI().getPath().split("/"); // "", "videos", id[, "privacy"]
        String m = x.getRequestMethod(), id = p.length > 2 ? p[2] : "";
        JSONObject v = videos.get(id);
        int code = 200;
        String msg;
        try {
            // Every outcome, including an unknown id, an unserved method or a bad body, still
            // answers JSON with ok false and the message.
            if (v == null) { code = 404; msg = "unknown video " + id; }
            else if (p.length == 3 && m.equals("DELETE")) { videos.remove(id); msg = "deleted " + id; }
            else if (p.length == 4 && p[3].equals("privacy") && m.equals("PUT")) {
                boolean priv = new JSONObject(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getBoolean("user_private");
                v.put("user_private", priv);
                msg = id + " is now " + (priv ? "private" : "public");
            } else { code = 405; msg = m + " " + x.getRequestURI() + " not served"; }
        } catch (JSONException e) { code = 400; msg = e.getMessage(); }
        byte[] b;
        try { b = new JSONObject().put("ok", code == 200).put("message", msg).toString().getBytes(StandardCharsets.UTF_8); }
        catch (JSONException e) { throw new IOException(e); }
        x.getResponseHeaders().set("Content-Type", "application/json");
        x.sendResponseHeaders(code, b.length);
        x.getResponseBody().write(b);
        x.close();
    }
}
