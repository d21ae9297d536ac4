package com.mivorio.dev137436.app300438;

import android.app.Activity;
import android.view.ViewGroup;

/**
 * The screens' ads: the banner goes into a screen's ad layout through the ad network's view
 * helper, and interstitials go through its interstitial helper. This app configures no ad network,
 * so both are the NoOp helpers: they refuse, and the ad layout stays empty.
 */
public final class AdManager {
    private static final ViewHelperBase viewHelper = new NoOpViewHelper();
    private static final InterstitialHelperBase interstitialHelper = new NoOpInterstitialHelper();

    private AdManager() {
    }

    /** Adds the banner at the end of layout when the view helper has one; else layout stays as it is. */
    public static void loadAd(Activity activity, ViewGroup layout) {
        if (activity != null && layout != null && viewHelper.isAvailable())
            viewHelper.attachToGroup(activity, layout, -1);
    }

    /** A screen comes back: the interstitial it may hold is dropped, so the next one is fresh. */
    public static void refresh() {
        interstitialHelper.clear();
    }

    /** Drops a loaded interstitial. */
    public static void reset() {
        interstitialHelper.reset();
    }

    /** The app asks no consent for personalized ads, so they are not allowed. */
    public static boolean isPersonalizedAdsAllowed() {
        return false;
    }
}
