package com.mivorio.dev710560.app759813;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Reads the colours and styles of the current theme. */
public final class ThemeUtils {

    /** The resource id that the attribute points at, or 0 if it has none. */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    public static Context getThemedContext(Context context, int style) {
        return new ContextThemeWrapper(context, style);
    }

    /** The theme's primary text colour. */
    public static int getPrimaryTextColor(Context context) {
        return getColor(context, android.R.attr.textColorPrimary, -1);
    }

    /** The theme's secondary text colour, or the fallback if it has none. */
    public static int getSecondaryTextColor(Context context, int fallback) {
        return getColor(context, android.R.attr.textColorSecondary, fallback);
    }

    /** The colour that the attribute holds, or -1. */
    public static int resolveColor(Context context, int attr) {
        return getColor(context, attr, -1);
    }

    private static int getColor(Context context, int attr, int fallback) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        try {
            return a.getColor(0, fallback);
        } finally {
            a.recycle();
        }
    }
}
