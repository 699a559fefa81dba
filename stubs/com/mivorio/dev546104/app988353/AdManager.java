/*
 * Every static ad call here returns at once and leaves the layout untouched.
 */
package com.mivorio.dev546104.app988353;

// Stand-in for the ad service: it shows no ad. The screens call it where the ad service would fill
// their ad layout; here the layout stays empty.

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdManager {

    private AdManager() {
    }

    /**
     * Would load an ad for the slot into adLayout; the stand-in leaves adLayout as it is.
     */
    public static void loadAd(Activity activity, LinearLayout adLayout, AdPlacement.Slot slot) {
    }

    /**
     * Would load a banner ad into the screen's ad layout; shows none.
     */
    public static void loadBannerAd(Activity activity, LinearLayout adLayout) {
    }

    /**
     * Would refresh the ads of a screen that comes back into view; there are none.
     */
    public static void refresh() {
    }
}
