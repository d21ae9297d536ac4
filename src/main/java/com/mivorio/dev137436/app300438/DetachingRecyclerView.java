/*
 * RecyclerView that drops its adapter once detached from the window; the three constructors pass
 * straight through.
 */
package com.mivorio.dev137436.app300438;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

@SuppressWarnings("unused")
public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(final Context context) {
        super(context);
    }

    public DetachingRecyclerView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // True asks RecyclerView to remove and recycle its current child views while the adapter
        // becomes null.
        swapAdapter(null, true);
    }
}
