package com.mivorio.dev546104.app988353;

import android.content.Context;

/**
 * The app's theme as the screens know it.
 */
final class ThemeNames {

    private ThemeNames() {
    }

    /**
     * The resource id of the theme the manifest gives the app.
     */
    static int getThemeId(Context context) {
        return context.getApplicationInfo().theme;
    }
}
