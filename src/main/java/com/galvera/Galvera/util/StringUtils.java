/*
 * Tells whether an app with the given package name is installed by asking the package manager for
 * its info and reading the not-found exception as no.
 */
package com.galvera.Galvera.util;

import android.content.pm.PackageManager;

import com.galvera.Galvera.Galvera;

public final class StringUtils {
    public static boolean isPackageInstalled(String packageName) {
        try {
            Galvera.context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
