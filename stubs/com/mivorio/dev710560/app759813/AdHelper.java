// Stand-in for the ad network SDK's banner helper. It loads nothing from any network: the banner
// is a plain "Ad" placeholder view, and each banner shown is reported to Analytics as the real
// helper's impression callback would.
package com.mivorio.dev710560.app759813;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

public final class AdHelper {
    private static final String TAG = "AdHelper.banner";
    /** The last banner attached, so refresh can show it again. */
    private static WeakReference<TextView> banner = new WeakReference<>(null);

    private AdHelper() {
    }

    /** Puts the placeholder banner into layout once (a null layout shows nothing). */
    public static void attach(Activity activity, LinearLayout layout) {
        if (layout == null) {
            return;
        }
        TextView view = (TextView) layout.findViewWithTag(TAG);
        if (view == null) {
            view = new TextView(activity);
            view.setTag(TAG);
            view.setText("Ad");
            view.setGravity(Gravity.CENTER);
            view.setPadding(8, 8, 8, 8);
            view.setBackgroundColor(Color.rgb(0xFF, 0xE0, 0x82));
            view.setTextColor(Color.rgb(0x3E, 0x27, 0x23));
            layout.addView(view, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        banner = new WeakReference<>(view);
        Analytics.trackBannerAd();
    }

    /** Shows the last attached banner again, as a new impression; nothing without one. */
    public static void refresh() {
        TextView view = banner.get();
        if (view != null) {
            view.setVisibility(View.VISIBLE);
            Analytics.trackBannerAd();
        }
    }
}
