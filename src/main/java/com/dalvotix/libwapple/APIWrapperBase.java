/*
 * Builds the account requests of a web API and hands each one to HttpLoadTask on the thread pool,
 * so several can run at once and each answer reaches its own callback. Bodies are JSON of the form
 * {"d":{...}}, sent to base_url plus a path. base_url and locale are static fields shared by every
 * instance and every task. setServerUrl must be called before the first request,
 * createPhoneConfirm comes before updatePhoneConfirm, and login comes before the calls that need a
 * session.
 */
package com.dalvotix.libwapple;

import android.content.Context;
import android.os.AsyncTask;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class APIWrapperBase
{
    protected static String base_url = null;
    /** Sent by HttpLoadTask as Accept-Language on every request. */
    static String locale = null;
    /**
     * Passed on to every HttpLoadTask.
     */
    protected Context mContext;

    public APIWrapperBase(Context context) {
        mContext = context;
    }

    public static void setServerUrl(String url) {
        base_url = url;
    }

    /**
     * A fixed value that does not depend on the server.
     */
    public String version() {
        return "1.0";
    }

    public void setLocale(String locale) {
        // Static, so the language changes for every instance, and for queued requests that have
        // not started yet.
        APIWrapperBase.locale = locale;
    }

    /** Sends {"d":data} to base_url + path with method. */
    private void send(String path, Map<String, Object> data, String method, ResponseCallback callback) {
        HttpLoadTask task = new HttpLoadTask(mContext, callback);
        Map<String, Object> map = new HashMap<String, Object>();
        // The map is wrapped under "d". createUser, for example, sends
        // {"d":{"id":…,"password":…,"email":…}}, with key order following the HashMap.
        map.put("d", new JSONObject(data));
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, base_url + path, new JSONObject(map).toString(), method);
    }

    //////////////////////////////////////////////////////////////////
    // User
    //////////////////////////////////////////////////////////////////

    public void createUser(String id, String pw, String email, ResponseCallback callback) {
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("id", id);
        data.put("password", pw);
        data.put("email", email);
        send("user", data, "POST", callback);
    }

    /** A null email is left out and stays as it was. */
    public void updateUser(String email, String nickname, Date birthday, boolean isMale, ResponseCallback callback) {
        Map<String, Object> data = new HashMap<String, Object>();
        if (email != null) {
            data.put("email", email);
        }
        data.put("nickname", nickname);
        // Formatted in Locale.US so the digits stay ASCII whatever the device locale: April 20,
        // 1995 becomes "1995-04-20".
        data.put("birthday", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(birthday));
        data.put("gender", isMale ? "M" : "F");
        send("user/me", data, "PUT", callback);
    }

    public void retrieveUserMe(ResponseCallback callback) {
        HttpLoadTask task = new HttpLoadTask(mContext, callback);
        // With a single parameter, HttpLoadTask sends a GET with no body.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, base_url + "user/me");
    }

    public void findPassword(String id, ResponseCallback callback) {
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("id", id);
        send("user/password", data, "POST", callback);
    }

    /** The server sends a code to the phone; updatePhoneConfirm sends it back. */
    public void createPhoneConfirm(String phone, ResponseCallback callback) {
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("phone", phone);
        send("phoneconfirm", data, "POST", callback);
    }

    public void updatePhoneConfirm(String phone, String code, ResponseCallback callback) {
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("phone", phone);
        data.put("code", code);
        send("phoneconfirm", data, "PUT", callback);
    }

    /** The session the server opens is kept by HttpLoadTask; autoLogin asks for a lasting one. */
    public void login(String id, String pw, boolean autoLogin, ResponseCallback callback) {
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("id", id);
        data.put("password", pw);
        data.put("autoLogin", autoLogin);
        send("login", data, "POST", callback);
    }

    public void logout(ResponseCallback callback) {
        HttpLoadTask task = new HttpLoadTask(mContext, callback);
        // The empty body makes HttpLoadTask skip both the body and Content-Type, while the method
        // stays POST.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, base_url + "logout", "", "POST");
    }
}
