package com.garletia.utils;

import android.app.Activity;
import android.os.Build;
import android.view.WindowInsets;

public class AppUtils {

    /**
     * Whether the window has a display cutout (a notch).
     */
    public static boolean isNotchScreen(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return false;
        }
        WindowInsets insets = activity.getWindow().getDecorView().getRootWindowInsets();
        return insets != null && insets.getDisplayCutout() != null;
    }

    /**
     * Sets the requested orientation to the given ActivityInfo.SCREEN_ORIENTATION_* code.
     */
    public static void changeScreen(Activity activity, int screenCode) {
        activity.setRequestedOrientation(screenCode);
    }
}
