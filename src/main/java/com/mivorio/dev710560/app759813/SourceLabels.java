package com.mivorio.dev710560.app759813;

import android.content.Context;

/**
 * Names the playlist source for share and now-playing texts when a track gives no text of its own.
 * The screens have one source each, so every index gives the app's name.
 */
public final class SourceLabels {
    private SourceLabels() {
    }

    public static String getLabel(Context context, int index) {
        return context.getString(R.string.app_name);
    }
}
