/*
 * Answers every support, load, availability and network check with false at default priority and
 * keeps no state, so it never offers an ad.
 */
package com.elreza.dogsound;

import android.app.Activity;

public final class NullInterstitialHelper extends InterstitialHelperBase {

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
        // Null helper never has ads available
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
     * Nothing to reset, since the class holds no fields.
     */
    @Override
    protected final void reset() {
    }
}
