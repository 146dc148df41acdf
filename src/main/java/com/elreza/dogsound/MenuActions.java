package com.elreza.dogsound;

import android.app.Activity;
import android.view.MenuItem;

final class MenuActions
{
    private MenuActions() {
    }

    /**
     * Handles the items of R.menu.dashboard_options_menu; false lets the caller handle the rest.
     */
    static boolean handleMenuItem(Activity activity, MenuItem item) {
        if (item.getItemId() == R.id.exit) {
            activity.finish();
            return true;
        }
        return false;
    }
}
