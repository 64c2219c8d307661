/*
 * Stand-in for the ad service, an outside SDK that isn't rebuilt here: it shows no ad.
 * The screens call it as they would call the real one; the ad container stays empty.
 */
package com.valvovel.music_tik_tok.tiktok;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdManager {

    private AdManager() {
    }

    /** Would fill the screen's ad container with a banner; shows none. */
    public static void loadContentAd(Activity activity, LinearLayout container) {
    }

    /** Would refresh the banners; there are none. */
    public static void refresh() {
    }
}
