/*
 * TextView that always reports itself focused and passes on only focus gains, so state that
 * depends on focus, such as a marquee, is never ended by losing focus.
 */
package com.mivorio.dev137436.app300438;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView
{
	public ScrollingTextView(Context context) {
		super(context);
	}

	public ScrollingTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean isFocused() {
		// this is just to force the textview we're using to scroll.
		return true;
	}

	/**
	 * A focus loss is dropped before TextView sees it, so nothing that TextView stops on blur is
	 * ever stopped.
	 */
	@Override
	protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect)
	{
		if (gainFocus)
			super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
	}
	
	/**
	 * Window focus losses are dropped the same way, so switching windows does not stop it either.
	 */
	@Override
	public void onWindowFocusChanged(boolean focused)
	{
		if (focused)
			super.onWindowFocusChanged(focused);
	}
}
