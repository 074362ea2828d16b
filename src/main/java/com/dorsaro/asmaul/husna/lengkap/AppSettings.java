/*
 * Static lookups of theme colour and app name through a caller's context; the private constructor
 * keeps the class from being instantiated.
 */
package com.dorsaro.asmaul.husna.lengkap;

import android.content.Context;

final class AppSettings {

    private AppSettings() {
    }

    /** The theme's accent colour. */
    static int getAccentColor(Context context) {
        return ThemeUtils.getAttributeColor(context, R.attr.colorAccent);
    }

    /** The app's name; the accent colour is the caller's, the name is plain text. */
    static String getAppName(Context context, int accentColor) {
        return context.getString(R.string.app_name);
    }
}
