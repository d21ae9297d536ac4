/*
 * Interstitial helper that does nothing: it reports itself unavailable, refuses initialization,
 * never loads or shows, has an empty clear and reports AdType.NONE, so every boolean query returns
 * false.
 */
package com.mivorio.dev137436.app300438;

import android.app.Activity;

public final class NoOpInterstitialHelper extends InterstitialHelperBase {
    @Override
    protected final boolean isAvailable() {
        return false;
    }

    @Override
    protected final boolean initialize(Activity activity) {
        return false;
    }

    @Override
    protected final int getType() {
        return com.mivorio.dev137436.app300438.AdType.NONE;
    }

    @Override
    protected final void clear() {
    }

    @Override
    protected final boolean show(Activity activity) {
        return false;
    }

    @Override
    protected final boolean isLoaded() {
        return false;
    }
}
