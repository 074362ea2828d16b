/*
 * Reads the installed package's version name through the package manager; a failed lookup yields
 * an empty string instead of an exception.
 */
package com.dorsaro.asmaul.husna.lengkap;

import android.content.Context;
import android.content.pm.PackageManager;

final class AppUtils {

    private AppUtils() {
    }

    /** The installed package's version name, or an empty string when it cannot be read. */
    static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
