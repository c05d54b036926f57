package com.mivorio.dev516013.app667950;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

/**
 * The app's name and default colour, as the screens show them in shared text.
 */
public final class AppNameUtils {

    /**
     * The theme's accent colour. The screens call this once and keep the result; they read -1 as
     * "not looked up yet".
     */
    public static int getDefaultColor(Context context) {
        return ThemeUtils.resolveColor(context, R.attr.colorAccent);
    }

    /**
     * The app's label in the given colour (the one getDefaultColor returned). Formatting it into a
     * plain string, as getString(R.string.listening_to, ...) does, keeps only the text.
     */
    public static CharSequence getAppName(Context context, int color) {
        SpannableString name = new SpannableString(context.getApplicationInfo().loadLabel(context.getPackageManager()));
        name.setSpan(new ForegroundColorSpan(color), 0, name.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return name;
    }
}
