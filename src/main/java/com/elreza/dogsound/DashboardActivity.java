/*
 * Abstract base for dashboard screens, where subclasses decide whether to show a banner ad and
 * whether to hide the action bar. On create it hides the action bar, or, when the bar stays
 * visible, finds this activity's position in getActivityClassNames and stores it in matchedIndex.
 * It then adds the ad if one is wanted and notifies AdManager. It also builds an options menu with
 * an always-visible share item and routes item clicks.
 */
package com.elreza.dogsound;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.LinearLayout;

public abstract class DashboardActivity extends AndromoRecyclerActivity
{

    private ImageView backgroundImageView;

    /**
     * Stays -1 when the action bar is hidden, because the search runs only when the bar is shown.
     */
    int matchedIndex = -1;


    protected abstract boolean shouldShowAd();
    protected abstract boolean shouldHideActionBar();


    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // adjust the action bar if required, otherwise calculate matchedIndex
        if(shouldHideActionBar()) {
            ActionBar actionBar = getSupportActionBar();
            if(actionBar != null) {
                actionBar.hide();
            }
        } else if(matchedIndex == -1) {
            // Find the index of this activity's class name
            // Names are relative to the package, so with package p an entry "Foo" matches p.Foo.
            // The index stays -1 if nothing matches.
            String[] activityClassNames = getActivityClassNames();
            String activityClassName = getClass().getName();
            String packagePrefix = getPackageName() + ".";
            for (int c = 0, size = activityClassNames.length; c < size; c++) {
                String targetClassName = packagePrefix + activityClassNames[c];
                if (activityClassName.equals(targetClassName)) {
                    matchedIndex = c;
                    break;
                }
            }
        }

        if(shouldShowAd()) {
            LinearLayout adLayout = findViewById(R.id.contentAdLayout);
            AdManager.addBannerAd(this, adLayout);
        }

        // Called whether or not a banner was added.
        AdManager.onActivityCreated();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // clear out field references
        if(backgroundImageView != null) {
            backgroundImageView.setImageDrawable(null);
            backgroundImageView.setBackgroundDrawable(null);
            backgroundImageView = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // A null inflater only skips the XML items; the share item is still added.
        MenuInflater menuInflater = getMenuInflater();
        if(menuInflater != null) {
            menuInflater.inflate(R.menu.dashboard_options_menu, menu);
        }

        // Append share button
        MenuItem shareItem = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);
        if(shareItem != null) {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int id = item.getItemId();
        // Share is handled here. Any other item goes to MenuActions first and falls back to the
        // superclass only when MenuActions returns false.
        switch(id) {
            case R.id.share:
                startActivity(ShareIntents.createShareIntent(this));
                return true;

            default:
                // Handle menu option
                return MenuActions.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
        }
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


}
