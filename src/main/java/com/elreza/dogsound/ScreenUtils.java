package com.elreza.dogsound;

import android.content.Context;

final class ScreenUtils
{
    private ScreenUtils() {
    }

    static boolean isTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /**
     * Width of the current display in pixels (follows the orientation).
     */
    static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
