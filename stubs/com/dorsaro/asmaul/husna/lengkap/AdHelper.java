/*
 * Every ad call here is empty and returns immediately.
 */
package com.dorsaro.asmaul.husna.lengkap;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: no ad network is part of this build, so no ad is shown and the
 * ad layout stays empty.
 */
final class AdHelper {

    private AdHelper() {
    }

    static void init() {
    }

    static void showAds(Activity activity, LinearLayout adLayout) {
    }

    static void refresh() {
    }
}
