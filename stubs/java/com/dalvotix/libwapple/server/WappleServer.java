// Stand-in for the Wapple app server that APIWrapper and APIWrapperBase call. It runs in memory on
// 127.0.0.1 (port 0): users, sessions (cookie sid), coins, points, message-send log, push tokens,
// phone codes; characters, packages, notices and promotion codes come from wapple_data.json.
// Bodies are {"d":{...}}; errors answer a status and a plain text message. Lists take
// skip, limit, sortby (a field), order ("desc" reverses) and op ("field:value" keeps equal ones).
package com.dalvotix.libwapple.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.*;

import org.json.JSONArray;
import org.json.JSONObject;

public class WappleServer {
    static class Fail extends RuntimeException {
        final int code;
        Fail(int code, String msg) { super(msg); this.code = code; }
    }

    final HttpServer http;
    final JSONObject data;
    final Map<String, JSONObject> users = new HashMap<>();
    final Map<String, String> passwords = new HashMap<>(), sessions = new HashMap<>(), tokens = new HashMap<>();
    final Set<String> usedCodes = new HashSet<>();
    final JSONArray msgLog = new JSONArray();
    /** Codes sent by SMS, by phone number (what the phone would receive). */
    public final Map<String, String> phoneCodes = new HashMap<>();
    /** The last request's path and query, as sent. */
    public String lastUri;

    public WappleServer() throws Exception {
        data = new JSONObject(new String(getClass().getResourceAsStream("wapple_data.json").readAllBytes(), "UTF-8"));
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public String url() { return "http://127.0.0.1:" + http.getAddress().getPort() + "/"; }

    public void stop() { http.stop(0); }

    void handle(HttpExchange x) throws java.io.IOException {
        int code = 200;
        String out;
        try {
            out = route(x).toString();
        } catch (Fail f) {
            code = f.code;
            out = f.getMessage();
        } catch (Exception e) {
            code = 400;
            out = "bad request: " + e.getMessage();
        }
        byte[] b = out.getBytes("UTF-8");
        x.sendResponseHeaders(code, b.length);
        x.getResponseBody().write(b);
        x.close();
    }

    static JSONObject need(JSONObject me) {
        if (me == null) throw new Fail(401, "not logged in");
        return me;
    }

    static JSONObject find(JSONArray a, String key, String value) throws Exception {
        for (int i = 0; i < a.length(); i++)
            if (a.getJSONObject(i).optString(key).equals(value)) return a.getJSONObject(i);
        throw new Fail(404, "not found: " + value);
    }

    @SuppressWarnings("unchecked")
    static JSONObject list(JSONArray a, Map<String, String> q) throws Exception {
        List<JSONObject> l = new ArrayList<>();
        String[] op = q.containsKey("op") ? q.get("op").split(":", 2) : null;
        for (int i = 0; i < a.length(); i++)
            if (op == null || a.getJSONObject(i).optString(op[0]).equals(op[1])) l.add(a.getJSONObject(i));
        String k = q.get("sortby");
        if (k != null) l.sort((x, y) -> ((Comparable<Object>) x.opt(k)).compareTo(y.opt(k)));
        if ("desc".equals(q.get("order"))) Collections.reverse(l);
        int skip = Math.min(Integer.parseInt(q.getOrDefault("skip", "0")), l.size());
        int end = Math.min(skip + Integer.parseInt(q.getOrDefault("limit", "" + l.size())), l.size());
        return new JSONObject().put("count", l.size()).put("results", new JSONArray(l.subList(skip, end)));
    }

    /** Notices with the title in the request's language (en-us when it has none). */
    JSONArray notices(String lang) throws Exception {
        JSONArray a = new JSONArray(data.getJSONArray("notices").toString());
        for (int i = 0; i < a.length(); i++) {
            JSONObject n = a.getJSONObject(i), t = n.getJSONObject("title");
            n.put("title", t.optString(lang, t.getString("en-us")));
        }
        return a;
    }

    Object route(HttpExchange x) throws Exception {
        lastUri = x.getRequestURI().getRawPath() + "?" + x.getRequestURI().getRawQuery();
        String m = x.getRequestMethod(), lang = x.getRequestHeaders().getFirst("Accept-Language");
        String[] s = x.getRequestURI().getPath().substring(1).split("/");
        Map<String, String> q = new HashMap<>();
        for (String kv : String.valueOf(x.getRequestURI().getQuery()).split("&"))
            if (kv.contains("=")) q.put(kv.substring(0, kv.indexOf('=')), kv.substring(kv.indexOf('=') + 1));
        String body = new String(x.getRequestBody().readAllBytes(), "UTF-8");
        JSONObject d = body.isEmpty() ? new JSONObject() : new JSONObject(body).getJSONObject("d");
        String cookie = x.getRequestHeaders().getFirst("Cookie"), sid = cookie == null ? "" : cookie.substring(4);
        JSONObject me = users.get(sessions.get(sid));
        String f = s[0] + "s", id = d.optString("id"), phone = d.optString("phone");
        switch (m + " " + s[0]) {
            case "POST user":
                if (s.length > 1) { // user/password
                    if (!users.containsKey(id)) throw new Fail(404, "no such user: " + id);
                    String to = users.get(id).getString("email");
                    System.out.println("[server] would mail a password reset for " + id + " to " + (to.isEmpty() ? id : to));
                    return new JSONObject().put("id", id).put("sent", true);
                }
                if (users.containsKey(id)) throw new Fail(409, "user exists: " + id);
                passwords.put(id, d.getString("password"));
                users.put(id, new JSONObject().put("id", id).put("email", d.optString("email")).put("coins", 0).put("points", 0));
                return users.get(id);
            case "GET user":
                return need(me);
            case "PUT user":
                need(me);
                for (String k : new String[] {"email", "nickname", "birthday", "gender"})
                    if (d.has(k)) me.put(k, d.get(k));
                return me;
            case "POST phoneconfirm":
                phoneCodes.put(phone, String.format("%04d", new Random().nextInt(10000)));
                System.out.println("[server] would text code " + phoneCodes.get(phone) + " to " + phone);
                return new JSONObject().put("phone", phone).put("sent", true);
            case "PUT phoneconfirm":
                if (!d.getString("code").equals(phoneCodes.get(phone))) throw new Fail(400, "wrong code");
                phoneCodes.remove(phone);
                if (me != null) me.put("phone", phone);
                return new JSONObject().put("phone", phone).put("confirmed", true);
            case "POST login":
                if (!d.getString("password").equals(passwords.get(id))) throw new Fail(401, "wrong id or password");
                sid = UUID.randomUUID().toString();
                sessions.put(sid, id);
                x.getResponseHeaders().add("Set-Cookie", "sid=" + sid + (d.optBoolean("autoLogin") ? "; Max-Age=2592000" : ""));
                return users.get(id);
            case "POST logout":
                need(me);
                sessions.remove(sid);
                x.getResponseHeaders().add("Set-Cookie", "sid=; Max-Age=0");
                return new JSONObject().put("id", me.get("id"));
            case "GET coin": case "GET point":
                return new JSONObject().put(f, need(me).getInt(f));
            case "PUT coin": case "PUT point": // add or use
                int n = d.getInt(f) * (s[1].equals("use") ? -1 : 1);
                if (need(me).getInt(f) + n < 0) throw new Fail(400, "not enough " + f);
                return new JSONObject().put(f, me.put(f, me.getInt(f) + n).getInt(f));
            case "GET character":
                return find(data.getJSONArray("characters"), s.length > 1 ? "id" : "name", s.length > 1 ? s[1] : q.get("name"));
            case "POST msglog":
                find(data.getJSONArray("characters"), "id", d.getString("character"));
                msgLog.put(d.put("user", me == null ? null : me.get("id")));
                return new JSONObject(d.toString()).put("count", msgLog.length());
            case "GET package":
                return find(data.getJSONArray("packages"), "id", s[1]);
            case "GET packages":
                return list(data.getJSONArray("packages"), q);
            case "GET notice":
                return find(notices(lang), "id", s[1]);
            case "GET notices":
                return list(notices(lang), q);
            case "POST purchase": // purchase/PACKAGE/<id> costs its price in coins; purchase/PROMO/<code> once a user
                need(me);
                if (s[1].equals("PROMO")) {
                    int c = find(data.getJSONArray("codes"), "code", s[2]).getInt("coins");
                    if (!usedCodes.add(me.get("id") + "|" + s[2])) throw new Fail(409, "code already used");
                    return new JSONObject().put("code", s[2]).put("coins", me.put("coins", me.getInt("coins") + c).getInt("coins"));
                }
                int price = find(data.getJSONArray("packages"), "id", s[2]).getInt("price");
                if (me.getInt("coins") < price) throw new Fail(400, "not enough coins");
                me.put("coins", me.getInt("coins") - price).append("packages", s[2]);
                return new JSONObject().put("package", s[2]).put("coins", me.getInt("coins"));
            case "POST pushdevice":
                tokens.put(s[1] + "/" + s[2], need(me).getString("id"));
                return new JSONObject().put("platform", s[1]).put("token", s[2]).put("registered", true);
            case "DELETE pushdevice":
                if (tokens.remove(s[1] + "/" + s[2]) == null) throw new Fail(404, "no such token");
                return new JSONObject().put("platform", s[1]).put("token", s[2]).put("registered", false);
        }
        throw new Fail(404, "no such path");
    }
}
