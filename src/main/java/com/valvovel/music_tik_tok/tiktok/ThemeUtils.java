/*
 * Reads single attributes of a context's theme, each through a one-element obtainStyledAttributes
 * array whose TypedArray is recycled in a finally, so it is given back even when a read throws.
 * getThemeContext wraps a context in a given theme, so that the other helpers then resolve that
 * theme's values.
 */
package com.valvovel.music_tik_tok.tiktok;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.ContextThemeWrapper;

/** Reads colours and styles from the theme. */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * Gives 0 when the theme does not define the attribute.
     */
    public static int getAttrColor(Context ctx, int attr) {
        TypedArray values = ctx.obtainStyledAttributes(new int[]{attr});
        try {
            return values.getColor(0, 0);
        } finally {
            values.recycle();
        }
    }

    /**
     * Gives 0 when the attribute holds no resource reference; 0 is never a valid resource id.
     */
    public static int getAttrResourceId(Context ctx, int attr) {
        TypedArray values = ctx.obtainStyledAttributes(new int[]{attr});
        try {
            return values.getResourceId(0, 0);
        } finally {
            values.recycle();
        }
    }

    public static Context getThemeContext(Context ctx, int themeRes) {
        return new ContextThemeWrapper(ctx, themeRes);
    }

    /** The theme's primary text colour: readable on that theme's background. */
    public static int getBaseColor(Context themed) {
        return getAttrColor(themed, android.R.attr.textColorPrimary);
    }

    /** color faded by the theme's disabled alpha: the "off" look of a control. */
    public static int blendColor(Context themed, int color) {
        TypedArray values = themed.obtainStyledAttributes(new int[]{android.R.attr.disabledAlpha});
        try {
            // Falls back to half opacity when the theme has no disabledAlpha. For example, an
            // opaque colour (alpha 255) with a disabledAlpha of 0.3 gets round(76.5) = 77, and
            // red, green and blue are kept as they are.
            float alpha = values.getFloat(0, 0.5f);
            return Color.argb(Math.round(Color.alpha(color) * alpha), Color.red(color), Color.green(color), Color.blue(color));
        } finally {
            values.recycle();
        }
    }
}
