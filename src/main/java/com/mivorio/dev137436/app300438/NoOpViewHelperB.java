/*
 * View helper with no behaviour: isAvailable, attachToGroup and attachView all return false
 * without touching their arguments, and getType returns the literal 0.
 */
package com.mivorio.dev137436.app300438;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public final class NoOpViewHelperB extends ViewHelperBase {
    @Override
    protected final boolean isAvailable() {
        return false;
    }

    @Override
    public final boolean attachToGroup(Activity activity, ViewGroup viewGroup, int i) {
        return false;
    }

    @Override
    protected final boolean attachView(Activity activity, View view) {
        return false;
    }

    @Override
    protected final int getType() {
        // Returns a bare 0 rather than a named AdType constant.
        return 0;
    }
}
