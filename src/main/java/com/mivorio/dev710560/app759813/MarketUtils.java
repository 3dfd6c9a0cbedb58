package com.mivorio.dev710560.app759813;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

/** Which app store the device has, and the links into it. */
public final class MarketUtils {

    public static boolean isAmazon() {
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static boolean isSamsung() {
        return "samsung".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /** The ASIN given as "asin=" in the sublink, or "" if it has none. */
    public static String toAmazonId(String subLink) {
        return queryValue(subLink, "asin");
    }

    /** The Samsung store link for the app that the sublink names, or "" if it names none. */
    public static String getStoreId(Context context, String subLink) {
        String id = queryValue(subLink, "id");
        return id.length() > 0 ? "samsungapps://ProductDetail/" + id : "";
    }

    /** Opens the first link; if no app can open it, the fallback. */
    public static void openLink(Context context, String uri, String fallbackUrl) {
        try {
            context.startActivity(viewIntent(context, uri));
        } catch (ActivityNotFoundException e) {
            context.startActivity(viewIntent(context, fallbackUrl));
        }
    }

    private static Intent viewIntent(Context context, String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    private static String queryValue(String subLink, String key) {
        int start = subLink.indexOf('?') + 1;
        for (String part : subLink.substring(start).split("&")) {
            if (part.startsWith(key + "=")) {
                return part.substring(key.length() + 1);
            }
        }
        return "";
    }
}
