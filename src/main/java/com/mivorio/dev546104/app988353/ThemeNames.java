/*
 * Both lookups read the application's ApplicationInfo, so any Context of the app gives the same
 * results.
 */
package com.mivorio.dev546104.app988353;

import android.content.Context;

/**
 * The theme a screen runs in, by resource id and by name.
 */
final class ThemeNames {

    private ThemeNames() {
    }

    /**
     * The resource id of the app's theme, the one the manifest gives the application.
     */
    static int getThemeId(Context context) {
        // 0 when the manifest's application element sets no theme.
        return context.getApplicationInfo().theme;
    }

    /**
     * The theme's name as a user reads it: the app's own label, "Mivorio Audio".
     */
    static String getName(Context context, int themeId) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
