// stand-in for the ad service: shows no ad
package com.mivorio.dev546104.app988353;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service the screens call. It loads and shows no ad: the screens' ad
 * layouts stay empty.
 */
public final class AdManager {

    private AdManager() {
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
