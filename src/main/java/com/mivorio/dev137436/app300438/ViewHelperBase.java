package com.mivorio.dev137436.app300438;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base of an ad network's banner and view helpers. A helper that is not available refuses every
 * attach call; getType() names its network with an AdType constant.
 */
public abstract class ViewHelperBase {
    protected abstract boolean isAvailable();

    /** Puts the ad into group at index (as ViewGroup.addView takes it); false when it can't. */
    public abstract boolean attachToGroup(Activity activity, ViewGroup group, int index);

    /** Shows the ad in view; false when it can't. */
    protected abstract boolean attachView(Activity activity, View view);

    protected abstract int getType();
}
