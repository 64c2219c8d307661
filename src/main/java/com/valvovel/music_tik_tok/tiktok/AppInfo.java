package com.valvovel.music_tik_tok.tiktok;

import android.content.Context;

/** The app's name. */
public final class AppInfo {

    private AppInfo() {
    }

    /** The string resource of the app's label, 0 if it has none. */
    public static int getAppNameId(Context ctx) {
        return ctx.getApplicationInfo().labelRes;
    }

    public static String getAppName(Context ctx, int appNameId) {
        if (appNameId > 0) {
            return ctx.getString(appNameId);
        }
        return ctx.getApplicationInfo().loadLabel(ctx.getPackageManager()).toString();
    }
}
