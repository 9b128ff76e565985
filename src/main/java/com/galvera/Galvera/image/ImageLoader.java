/*
 * Fetches an image from a URL and decodes it off the main thread, then hands the result to a
 * Callback. Each load call starts its own AsyncTask on the thread pool executor, so several loads
 * run side by side, and the callback runs in onPostExecute on the main thread.
 */
package com.galvera.Galvera.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.InputStream;
import java.net.URL;

/**
 * Downloads and decodes an image in the background.
 */
public final class ImageLoader {
    public interface Callback {
        /** Gets the image, or null when it could not be loaded. */
        void onImageLoaded(Bitmap bitmap);
    }

    public static void load(final String url, final BitmapFactory.Options options, final Callback callback) {
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                try (InputStream in = new URL(url).openStream()) {
                    return BitmapFactory.decodeStream(in, null, options);
                } catch (Exception e) {
                    // Any failure, from a malformed URL to a network or read error, becomes a null
                    // bitmap for the callback.
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                callback.onImageLoaded(bitmap);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
