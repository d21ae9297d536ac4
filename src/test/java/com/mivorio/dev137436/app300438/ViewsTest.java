/*
 * Checks three custom view types by drawing them, moving focus and detaching them, all on a plain
 * activity. Native graphics mode makes draw produce real pixels, so scrim colours can be read back
 * from a bitmap.
 */
package com.mivorio.dev137436.app300438;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewsTest {

    /**
     * JUnit builds a new instance for each test, so each test gets its own activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void scrimIsDrawnOverTheInsetBandsOnceInsetsArrive() throws Exception {
        // An opaque red foreground lets the scrim pixels be compared with Color.RED.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.insetForeground, "#ffff0000").build();
        View[] layouts = {
                new ScrimInsetsFrameLayout(activity, attrs),
                new ScrimInsetsLinearLayout(activity, attrs),
                new ScrimInsetsRelativeLayout(activity, attrs),
        };
        for (View layout : layouts) {
            // Its size matches the 100 by 100 bitmap that render draws into. Before any insets
            // arrive, nothing is drawn at (50, 2).
            layout.layout(0, 0, 100, 100);
            assertEquals(Color.TRANSPARENT, render(layout).getPixel(50, 2));

            // getDeclaredMethod finds only a method that the class itself declares, so each layout
            // must override fitSystemWindows. The rect's left, top, right and bottom values of 5,
            // 10, 15 and 20 give bands at y < 10, y >= 80, x < 5 and x >= 85.
            boolean consumed = (Boolean) layout.getClass()
                    .getDeclaredMethod("fitSystemWindows", Rect.class)
                    .invoke(layout, new Rect(5, 10, 15, 20));

            assertTrue(consumed);
            Bitmap bitmap = render(layout);
            assertEquals(Color.RED, bitmap.getPixel(50, 2));   // top band
            assertEquals(Color.RED, bitmap.getPixel(50, 90));  // bottom band
            assertEquals(Color.RED, bitmap.getPixel(2, 50));   // left band
            assertEquals(Color.RED, bitmap.getPixel(90, 50));  // right band
            assertEquals(Color.TRANSPARENT, bitmap.getPixel(50, 50));
        }
    }

    /**
     * Pixels that nothing draws over stay transparent in an ARGB_8888 bitmap.
     */
    private static Bitmap render(View view) {
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void scrollingTextViewStaysFocusedSoItsMarqueeKeepsRunning() {
        LinearLayout root = new LinearLayout(activity);
        ScrollingTextView title = new ScrollingTextView(activity);
        title.setFocusable(true);
        title.setFocusableInTouchMode(true);
        View other = new View(activity);
        other.setFocusable(true);
        other.setFocusableInTouchMode(true);
        root.addView(title);
        root.addView(other);
        activity.setContentView(root);

        // Focus moves to title and then to other, so other truly holds focus. The next assertion
        // shows that title still reports focus after losing both view focus and window focus.
        title.requestFocus();
        other.requestFocus();
        title.onWindowFocusChanged(false);

        assertTrue(other.isFocused());
        assertTrue(title.isFocused());
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapterWhenDetached() {
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        DetachingRecyclerView recycler = new DetachingRecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        RecyclerView.Adapter<?> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 3;
            }
        };
        // The adapter is set before the view is attached, so the assertSame shows attaching keeps
        // it.
        recycler.setAdapter(adapter);
        root.addView(recycler);
        assertSame(adapter, recycler.getAdapter());

        // Removing the view from its parent detaches it from the window, and that detach clears
        // the adapter.
        root.removeView(recycler);

        assertNull(recycler.getAdapter());
    }
}
