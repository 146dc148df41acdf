package com.elreza.dogsound;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad networks: it shows no ad and loads nothing, so the banner slot stays empty.
 */
final class AdManager
{
    private AdManager() {
    }

    static void addBannerAd(Activity activity, LinearLayout adLayout) {
    }

    static void onActivityCreated() {
    }
}
