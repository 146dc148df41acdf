/*
 * Reports the provider name "appbrain" but answers every support, load, availability and network
 * check with false at default priority, and keeps no state, so it never offers an ad.
 */
package com.elreza.dogsound;

import android.app.Activity;

public final class AppBrainInterstitialHelper extends InterstitialHelperBase {
    @Override
    public final String getProviderName() {
        return "appbrain";
    }

    @Override
    protected final boolean isLoaded(final Activity activity) {
        return false;
    }

    @Override
    protected final boolean isSupported() {
        return false;
    }

    @Override
    protected final boolean isAdAvailable(final Activity activity) {
        return false;
    }

    @Override
    protected final int getPriority() {
        return PriorityConstants.DEFAULT;
    }

    @Override
    protected final boolean requiresNetwork() {
        return false;
    }

    /**
     * Empty because the class holds no fields to clear.
     */
    @Override
    protected final void reset() {
    }
}
