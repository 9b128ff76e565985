/*
 * Runs each request as its own AsyncTask on the thread pool. The task returns either the body text
 * or the exception, and onPostExecute sorts that result into onSuccess or onFailure on the main
 * thread.
 */
package com.galvera.Galvera.communication.api;

import android.os.AsyncTask;

import com.galvera.Galvera.Galvera;

import org.apache.http.HttpEntity;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Sends requests to the API server at {@link Galvera#apiUrl} in the background.
 */
public final class ApiClient {
    public static void request(final HttpMethod method, final String path, final HttpEntity entity, final ApiCallback callback) {
        new AsyncTask<Void, Void, Object>() {
            @Override
            protected Object doInBackground(Void... params) {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(new URL(Galvera.apiUrl), path).openConnection();
                    connection.setRequestMethod(method.name());
                    if (entity != null) {
                        connection.setDoOutput(true);
                        connection.setRequestProperty("Content-Type", entity.getContentType().getValue());
                        entity.writeTo(connection.getOutputStream());
                    }
                    // A status of 400 or more becomes an IOException naming it, e.g. "HTTP 404",
                    // so error bodies are never read.
                    if (connection.getResponseCode() >= 400) {
                        throw new IOException("HTTP " + connection.getResponseCode());
                    }
                    try (InputStream in = connection.getInputStream()) {
                        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
                    }
                } catch (Exception e) {
                    return e;
                }
            }

            @Override
            protected void onPostExecute(Object result) {
                // With a null callback the result is dropped, even when it is a failure.
                if (callback == null) {
                    return;
                }
                if (result instanceof Exception) {
                    callback.onFailure((Exception) result);
                } else {
                    callback.onSuccess((String) result);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
