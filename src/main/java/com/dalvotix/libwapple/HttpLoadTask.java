/*
 * Performs one HTTP call per task off the main thread and reports the result on the main thread. A
 * JSON object with a status below 400 goes to onReceiveResponse and then onDataReceived; anything
 * else goes to onError with the status and a text. The cookie and language headers come from
 * static state shared by all tasks.
 */
package com.dalvotix.libwapple;

import android.content.Context;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * execute(url) sends a GET; execute(url, body, method) sends the JSON body (if not empty) with
 * method. The session cookie that the server sets is sent again on every later request.
 */
public class HttpLoadTask extends AsyncTask<String, Void, Object>
{
    /**
     * Keeps only the name=value part before the first ";", so "sid=abc; Path=/" becomes "sid=abc".
     * It is replaced whenever a response sets a new one, and it is shared by all tasks.
     */
    private static String sCookie = null;
    private final ResponseCallback mCallback;
    /**
     * Stays -1 when the call fails before a status is read, and that is the code onError then
     * gets.
     */
    private int mCode = -1;

    public HttpLoadTask(Context context, ResponseCallback callback) {
        mCallback = callback;
    }

    @Override
    protected Object doInBackground(String... params) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(params[0]).openConnection();
            conn.setRequestMethod(params.length > 2 ? params[2] : "GET");
            if (APIWrapperBase.locale != null)
                conn.setRequestProperty("Accept-Language", APIWrapperBase.locale);
            if (sCookie != null)
                conn.setRequestProperty("Cookie", sCookie);
            if (params.length > 1 && params[1].length() > 0) {
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                conn.setDoOutput(true);
                OutputStream out = conn.getOutputStream();
                out.write(params[1].getBytes("UTF-8"));
                out.close();
            }
            mCode = conn.getResponseCode();
            String cookie = conn.getHeaderField("Set-Cookie");
            if (cookie != null)
                sCookie = cookie.split(";")[0];
            InputStream in = mCode < 400 ? conn.getInputStream() : conn.getErrorStream();
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            for (int n; in != null && (n = in.read(b)) > 0; )
                text.write(b, 0, n);
            // A body that is not a JSON object, including an empty one, throws here and reaches
            // onError with the real status.
            return mCode < 400 ? new JSONObject(text.toString("UTF-8")) : text.toString("UTF-8");
        } catch (Exception e) {
            // String.valueOf turns a null message into "null", so onError never gets a null text.
            return String.valueOf(e.getMessage());
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        if (result instanceof JSONObject) {
            mCallback.onReceiveResponse();
            mCallback.onDataReceived((JSONObject) result);
        } else {
            mCallback.onError(mCode, (String) result);
        }
    }
}
