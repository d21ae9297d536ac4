/*
 * Linear layout that stores the system window insets and paints a scrim drawable over the four
 * inset bands on top of its children. It reads the styleable declared for ScrimInsetsFrameLayout,
 * so the same XML attribute sets its scrim. Drawing stays off until fitSystemWindows receives
 * insets, after which draw() fills each band using one reused Rect.
 */
package com.mivorio.dev137436.app300438;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ScrimInsetsLinearLayout extends LinearLayout {
    private Drawable scrim;
    private Rect insets;
    private Rect tempRect = new Rect();
    private InsetsCallback insetsCallback;

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs, defStyleAttr);
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyleAttr, 0);
        if (attributes == null) {
            return;
        }

        scrim = attributes.getDrawable(0);
        attributes.recycle();

        // Keeps draw() from running until fitSystemWindows has insets, which then turns drawing on
        // only when a scrim exists.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (insets != null && scrim != null) {
            // Translating by the scroll offset keeps the bands at the visible edges. With insets
            // of left 0 and right 84 on a 1080-wide view, the right band spans x 996–1080, between
            // the top and bottom bands.
            int sc = canvas.save();
            canvas.translate(getScrollX(), getScrollY());

            // Top
            tempRect.set(0, 0, width, insets.top);
            scrim.setBounds(tempRect);
            scrim.draw(canvas);

            // Bottom
            tempRect.set(0, height - insets.bottom, width, height);
            scrim.setBounds(tempRect);
            scrim.draw(canvas);

            // Left
            tempRect.set(0, insets.top, insets.left, height - insets.bottom);
            scrim.setBounds(tempRect);
            scrim.draw(canvas);

            // Right
            tempRect.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrim.setBounds(tempRect);
            scrim.draw(canvas);

            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // Copied so that later reuse of the passed Rect does not change the stored insets.
        // Returning true consumes them, so children do not apply them again.
        this.insets = new Rect(insets);
        setWillNotDraw(scrim == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Lets the drawable's own invalidations redraw this view; detaching clears the link.
        if (scrim != null) {
            scrim.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrim != null) {
            scrim.setCallback(null);
        }
    }

    public void setOnInsetsCallback(InsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }

    public static interface InsetsCallback {
    }
}
