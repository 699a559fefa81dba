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
}
