/*
 * Static SDK settings. init stores the application context rather than the one passed in, so an
 * activity given here is not kept.
 */
package com.galvera.Galvera;

import android.content.Context;

/**
 * Settings the app gives the SDK once: its context and the API server's base URL.
 */
public final class Galvera {
    public static Context context;
    public static String apiUrl;

    public static void init(Context context, String apiUrl) {
        Galvera.context = context.getApplicationContext();
        Galvera.apiUrl = apiUrl;
    }
}
