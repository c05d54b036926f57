package com.mivorio.dev516013.app667950;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.graphics.ColorUtils;
import android.view.ContextThemeWrapper;

/**
 * Theme lookups and colour maths for the screens' toolbar colours.
 */
public final class ThemeUtils {

    /**
     * The colour a theme attribute such as colorPrimary holds in the context's theme, or 0 when
     * the theme does not set it.
     */
    public static int resolveColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        try {
            return a.getColor(0, 0);
        } finally {
            a.recycle();
        }
    }

    /**
     * The resource a theme reference attribute such as toolbar_theme points to, or 0 when the
     * theme does not set it.
     */
    public static int resolveResourceId(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        try {
            return a.getResourceId(0, 0);
        } finally {
            a.recycle();
        }
    }

    /**
     * The primary colour of the theme themeId laid over the context's theme, so a theme that does
     * not set colorPrimary gives the context's own.
     */
    public static int getThemeColor(Context context, int themeId) {
        return resolveColor(new ContextThemeWrapper(context, themeId), R.attr.colorPrimary);
    }

    /**
     * Black or white, whichever has the higher contrast over the colour, for text and icons drawn
     * on it. The colour is taken as opaque.
     */
    public static int contrastColor(int color) {
        int background = ColorUtils.setAlphaComponent(color, 0xFF);
        if (ColorUtils.calculateContrast(Color.BLACK, background) > ColorUtils.calculateContrast(Color.WHITE, background)) {
            return Color.BLACK;
        }
        return Color.WHITE;
    }

    /**
     * The colour halfway between the two, channel by channel, alpha included.
     */
    public static int blendColor(int color1, int color2) {
        return ColorUtils.blendARGB(color1, color2, 0.5f);
    }
}
