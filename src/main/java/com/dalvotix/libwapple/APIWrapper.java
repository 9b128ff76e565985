/*
 * Wraps a set of REST endpoints behind one shared instance: createInstance stores the server root
 * in the inherited static base_url, and each request method appends its own path, and for searches
 * a query string, to that root. Every request builds a fresh HttpLoadTask holding the context and
 * the caller's ResponseCallback. It then starts the task on AsyncTask.THREAD_POOL_EXECUTOR with
 * the URL, plus a body string and method name for writes. Write bodies are JSON objects that wrap
 * the payload under a "d" key. Because tasks share a thread pool, requests started together may
 * finish in any order.
 */
package com.dalvotix.libwapple;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class APIWrapper extends APIWrapperBase
{
    /**
     * The single shared instance; createInstance_2 replaces it, while getInstance_2 only creates
     * it when none exists yet.
     */
    private static APIWrapper mInstance = null;

    /**
     * Delegates to createInstance_2; the result is typed as APIWrapperBase.
     */
    public static APIWrapperBase createInstance(Context context, String url) {
        return createInstance_2(context, url);
    }

    public static APIWrapperBase getInstance(Context context) {
        return getInstance_2(context);
    }

    public APIWrapper(Context context) {
        super(context);
    }

    /**
     * Builds the instance lazily, then requires base_url to be set, so createInstance must run
     * first. If it has not, the AssertionError is thrown after the new instance has already been
     * stored. Once an instance exists, the context passed on later calls is ignored.
     */
    public static APIWrapper getInstance_2(Context context) {
        if (mInstance == null) {
            mInstance = new APIWrapper(context);
        }

        if (base_url == null) {
            throw new AssertionError("base_url must not be null.");
        }

        return mInstance;
    }

    /**
     * Always builds a new instance and overwrites the shared base_url. Paths are appended with no
     * separator, so url must end in a slash: a root ending "/api/" plus "coin" gives
     * ".../api/coin".
     */
    public static APIWrapper createInstance_2(Context context, String url) {
        if (mInstance != null) {
            mInstance = null;
        }

        mInstance = new APIWrapper(context);
        base_url  = url;

        return mInstance;
    }

    //////////////////////////////////////////////////////////////////
    // Characters
    //////////////////////////////////////////////////////////////////

    public void retrieveHappyVoiceCharacterWithId(String id, ResponseCallback callback) {
        HttpLoadTask task = new HttpLoadTask(mContext, callback);
        // The id goes into the path as given, with no encoding.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, base_url + "character/" + id);
    }

    public void retrieveHappyVoiceCharacterWithName(String name, ResponseCallback callback) {
        HttpLoadTask task = new HttpLoadTask(mContext, callback);
        // Uri.encode percent-escapes the name, so spaces or '&' in it cannot split the query
        // string.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, base_url + "character?name=" + Uri.encode(name));
    }

    //////////////////////////////////////////////////////////////////
    // HappyVoice MsgSendLog 
    //////////////////////////////////////////////////////////////////

    public void createHappyVoiceMsgSendLogVia(String via, String id, ResponseCallback callback) { 
        // The body sent is {"d":{"via":via,"character":id}}; for example, via "share" and id "7"
        // give {"d":{"via":"share","character":"7"}}, with key order set by HashMap.
        HttpLoadTask     task = new HttpLoadTask(mContext, callback); 
        Map<String, Object> data = new HashMap<String, Object>(); 

        // A null via leaves the key out entirely rather than sending a null value.
        if (via != null) { 
            data.put("via",via); 
        } 

        data.put("character", id); 

        Map<String, Object> map = new HashMap<String, Object>(); 
        map.put("d", new JSONObject(data)); 

        JSONObject json = new JSONObject(map); 
        String j = json.toString(); 

        Log.d("createHappyVoiceMsgSendLogVia",j);

        // The JSON is logged at debug level above, then POSTed to msglog.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, base_url + "msglog", j, "POST");
    }

    //////////////////////////////////////////////////////////////////
    // Packages
    //////////////////////////////////////////////////////////////////

    public void retrievePackageWithId(String id, ResponseCallback callback) {
        HttpLoadTask task = new HttpLoadTask(mContext, callback);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, base_url + "package/" + id);
    }

    public void searchPackages(String order, int skip, int limit, String sortby, String op, ResponseCallback callback) {
        HttpLoadTask task = new HttpLoadTask(mContext, callback);

        // Each set parameter adds "name=value&": skip and limit only when above zero, strings only
        // when non-null, and none are URL-encoded. For example, skip 20, limit 10 and order "desc"
        // give "packages?skip=20&limit=10&order=desc&", while no parameters give "packages?". The
        // trailing '&' is kept.
        String query = "";

        if (skip > 0)
            query += "skip=" +skip + "&";

        if (limit > 0)
            query += "limit=" +limit + "&";

        if (order != null)
            query += "order=" +order + "&";

        if (sortby != null)
            query += "sortby=" +sortby + "&";

        if (op != null)
            query += "op=" +op + "&";

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, base_url + "packages?" + query);
    }

    //////////////////////////////////////////////////////////////////
    // Coin and Purchase
    //////////////////////////////////////////////////////////////////

    public void retrieveCoin(ResponseCallback callback) {
        HttpLoadTask task = new HttpLoadTask(mContext, callback);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, base_url + "coin");
    }

    public void createPurchaseWithId(String id, String option, ResponseCallback callback) {
        HttpLoadTask task = new HttpLoadTask(mContext, callback);
        // The path is purchase/option/id, sent as POST with an empty body.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, base_url + "purchase/" + option + "/" + id, "", "POST");
    }

    // Point System

    public void retrievePoint(ResponseCallback callback) {
        HttpLoadTask task = new HttpLoadTask(mContext, callback);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, base_url + "point");
    }
    
    /**
     * Sends {"d":{"points":point}} as PUT to point/add; for example, 5 gives {"d":{"points":5}}.
     * No sign or range check is made here.
     */
    public void addPoint(int point, ResponseCallback callback) {
        HttpLoadTask     task = new HttpLoadTask(mContext, callback);
        Map<String, Object> data = new HashMap<String, Object>();

         data.put("points", point);
         Map<String, Object> map = new HashMap<String, Object>();

         map.put("d", new JSONObject(data));
         JSONObject json = new JSONObject(map);
         String j = json.toString();

         task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, base_url + "point/add", j, "PUT");
    }

    public void usePoint(int point, ResponseCallback callback) {
        HttpLoadTask     task = new HttpLoadTask(mContext, callback);
        Map<String, Object> data = new HashMap<String, Object>();

         data.put("points", point);
         Map<String, Object> map = new HashMap<String, Object>();

         map.put("d", new JSONObject(data));
         JSONObject json = new JSONObject(map);
         String j = json.toString();

         // Same body shape as addPoint, sent to point/use.
         task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, base_url + "point/use", j, "PUT");
    }

    // Coin System

    public void addCoin(int coin, ResponseCallback callback) {
        // Like addPoint, but uses the key "coins" and the coin/add path; useCoin below differs
        // only in its coin/use path.
        HttpLoadTask     task = new HttpLoadTask(mContext, callback);
        Map<String, Object> data = new HashMap<String, Object>();

         data.put("coins", coin);
         Map<String, Object> map = new HashMap<String, Object>();

         map.put("d", new JSONObject(data));
         JSONObject json = new JSONObject(map);
         String j = json.toString();

         task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, base_url + "coin/add", j, "PUT");
    }

    public void useCoin(int coin, ResponseCallback callback) {
        HttpLoadTask     task = new HttpLoadTask(mContext, callback);
        Map<String, Object> data = new HashMap<String, Object>();

         data.put("coins", coin);
         Map<String, Object> map = new HashMap<String, Object>();

         map.put("d", new JSONObject(data));
         JSONObject json = new JSONObject(map);
         String j = json.toString();

         task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, base_url + "coin/use", j, "PUT");
    }

    //////////////////////////////////////////////////////////////////////////////////////
    // Notice
    //////////////////////////////////////////////////////////////////////////////////////

    public void retrieveNoticeWithId(String id, ResponseCallback callback) {
        HttpLoadTask task = new HttpLoadTask(mContext, callback);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, base_url + "notice/" + id);
    }

    public void searchNotices(String order, int skip, int limit, String sortby, String op, ResponseCallback callback) {
        HttpLoadTask task = new HttpLoadTask(mContext, callback);

        // Built exactly as in searchPackages, but against notices.
        String query = "";

        if (skip > 0)
            query += "skip=" +skip + "&";

        if (limit > 0)
            query += "limit=" +limit + "&";

        if (order != null)
            query += "order=" +order + "&";

        if (sortby != null)
            query += "sortby=" +sortby + "&";

        if (op != null)
            query += "op=" +op + "&";

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, base_url + "notices?" + query);
    }

    /////////////////////////////////////////////////////////////////////////////////////
    // User Push Device Token
    /////////////////////////////////////////////////////////////////////////////////////

    public void createUserPushDeviceToken(String token, ResponseCallback callback) {
        HttpLoadTask task = new HttpLoadTask(mContext, callback);
        // The platform segment is fixed to ANDROID and the token goes into the path unencoded;
        // sent as POST with an empty body.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, base_url + "pushdevice/" + "ANDROID" + "/" +token, "" ,"POST");
    }

    public void deleteUserPushDeviceToken(String token, ResponseCallback callback) {
        HttpLoadTask task = new HttpLoadTask(mContext, callback);
        // Same path as createUserPushDeviceToken, sent with DELETE instead.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, base_url + "pushdevice/" + "ANDROID" + "/" +token, "", "DELETE");
    }
}
