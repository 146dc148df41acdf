package com.elreza.dogsound;

/**
 * The launcher: the dashboard with its banner slot and the action bar shown.
 */
public class MainActivity extends DashboardActivity
{
    @Override
    protected boolean shouldShowAd() {
        return true;
    }

    @Override
    protected boolean shouldHideActionBar() {
        return false;
    }
}
