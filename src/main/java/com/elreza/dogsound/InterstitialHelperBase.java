package com.elreza.dogsound;

import android.app.Activity;

/**
 * Stand-in base of the interstitial ad helpers: no helper shows an ad.
 */
public abstract class InterstitialHelperBase {

    public String getProviderName() {
        return "none";
    }

    protected abstract boolean isLoaded(Activity activity);

    protected abstract boolean isSupported();

    protected abstract boolean isAdAvailable(Activity activity);

    protected abstract int getPriority();

    protected abstract boolean requiresNetwork();

    protected abstract void reset();
}
