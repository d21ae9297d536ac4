package com.mivorio.dev137436.app300438;

import android.content.Context;

/**
 * The app's name, for texts such as the share fallback "Listening to <app name>".
 */
public final class AppNames {
    private AppNames() {
    }

    /**
     * The string resource of the app's label.
     */
    public static int getNameResId(Context context) {
        int labelRes = context.getApplicationInfo().labelRes;
        return labelRes != 0 ? labelRes : R.string.app_name;
    }

    /**
     * The name held by the string resource nameResId; the app's label when it is not one (-1 or 0).
     */
    public static String getName(Context context, int nameResId) {
        if (nameResId == -1 || nameResId == 0)
            return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        return context.getString(nameResId);
    }
}
