package com.mivorio.dev137436.app300438;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. onCreate runs the setContentView() hook and sets up the theme's action
 * bar; Up goes to the first parent named by getParentClassNamesArray() when isParentReachable()
 * says so. Screen views are logged for analytics, since no analytics service is here.
 */
public abstract class MivorioActivity extends AppCompatActivity {
    private static final String TAG = "MivorioActivity";

    /**
     * The delayed ad load comes this long after the screen is first shown.
     */
    private static final long DELAYED_AD_LOAD_MILLIS = 2000;

    private final Handler handler = new Handler();
    private boolean delayedAdLoadDone;

    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            delayedAdLoadDone = true;
            onDelayedAdLoad();
        }
    };

    /**
     * Tells whether an activity can go Up to its parent: in the "material" style (the Up arrow of
     * the action bar) that is so when a parent class it names is declared in this app and is not
     * the activity itself.
     */
    public static class ParentChecker {
        public ParentChecker() {
        }

        public boolean isReachable(Activity activity, String style) {
            return "material".equals(style) && findParent(activity) != null;
        }
    }

    private static String findParent(Activity activity) {
        if (!(activity instanceof MivorioActivity))
            return null;
        String[] names = ((MivorioActivity) activity).getParentClassNamesArray();
        if (names == null)
            return null;
        PackageManager packageManager = activity.getPackageManager();
        for (String name : names) {
            if (name == null || name.equals(activity.getClass().getName()))
                continue;
            try {
                packageManager.getActivityInfo(new ComponentName(activity, name), 0);
                return name;
            } catch (PackageManager.NameNotFoundException e) {
                // not declared here: try the next name
            }
        }
        return null;
    }

    /**
     * Returns the type of this activity for analytics gathering.
     */
    protected abstract String getActivityTypeForAnalytics();

    /**
     * Returns the title of this activity for analytics gathering.
     */
    protected abstract String getActivityTitleForAnalytics();

    /**
     * Sets this activity's content view; called from onCreate.
     */
    protected abstract void setContentView();

    /**
     * Called once the action bar's colours are known, after onCreate: the bar's background colour
     * and its text colour, either -1 when not known (the text colour then comes from
     * R.attr.toolbar_theme).
     */
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    }

    /**
     * True when the subclass colours the window itself; the base leaves the window's colour alone.
     */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Fully qualified class names of the activities Up may go to, the first declared one winning.
     */
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Called once, a little after the screen is first shown, to load an ad that can wait.
     */
    public void onDelayedAdLoad() {
        Log.d(TAG, "delayed ad load: " + getActivityTitleForAnalytics());
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /**
     * Completes a subclass's onCreateOptionsMenu(Menu).
     *
     * @param handled whether the subclass has already decided the menu is to be shown
     * @return whether the menu is to be shown
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean handled) {
        return super.onCreateOptionsMenu(menu) || handled;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled())
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            else
                actionBar.hide();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The theme's action bar has the colour colorPrimary; its text colour is left to the
        // subclass, which takes it from R.attr.toolbar_theme.
        TypedArray attributes = obtainStyledAttributes(new int[] {R.attr.colorPrimary});
        int backgroundColor = attributes.getColor(0, -1);
        attributes.recycle();
        onToolbarSwatchReady(backgroundColor, -1);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(TAG, "screen view: " + getActivityTypeForAnalytics() + " / " + getActivityTitleForAnalytics());
        if (!delayedAdLoadDone)
            handler.postDelayed(delayedAdLoad, DELAYED_AD_LOAD_MILLIS);
    }

    @Override
    protected void onPause() {
        handler.removeCallbacks(delayedAdLoad);
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            String parent = findParent(this);
            if (parent != null) {
                Intent intent = new Intent();
                intent.setClassName(this, parent);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }
}
