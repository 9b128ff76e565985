/*
 * Builds a main/launcher intent limited to one package, so the system resolves it to that app's
 * entry activity; the new-task flag lets it start from a context that is not an Activity.
 */
package com.galvera.Galvera.view;

import android.content.Intent;

import com.galvera.Galvera.Galvera;

/**
 * Starts an installed game at its launcher activity.
 */
public final class GameLauncher {
    public static void launch(String packageName) {
        Galvera.context.startActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(packageName).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
