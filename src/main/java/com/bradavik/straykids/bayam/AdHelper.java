package com.bradavik.straykids.bayam;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: ads are not rebuilt here. It shows no ad, leaves the container
 * empty and uses no network.
 */
final class AdHelper {

    private AdHelper() {
    }

    static void loadContentAd(Activity activity, LinearLayout container) {
    }

    static void refresh() {
    }
}
