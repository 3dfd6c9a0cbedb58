/*
 * Checks what tapping the last launcher entry does. By default it starts a view intent for the
 * market scheme link. When activity checks are on and only a browser handles http views, it starts
 * the http store link instead. With the device manufacturer changed, it starts nothing and shows
 * the unable-to-open toast. tapMarket performs the tap and returns the next started activity, or
 * null when none was started.
 */
package com.mivorio.dev710560.app759813;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowBuild;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The home screen's market entry. */
@RunWith(RobolectricTestRunner.class)
public class MarketTest {

    private static Intent tapMarket(Activity home) {
        ListView list = home.findViewById(R.id.list);
        list.performItemClick(null, list.getAdapter().getCount() - 1, 0);
        return shadowOf(home).getNextStartedActivity();
    }

    @Test
    public void opensMarketLinkElseWebLink() throws Exception {
        Activity home = Start.launch();
        String subLink = home.getString(R.string.Market234053_sublink);
        Intent market = tapMarket(home);
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://" + subLink, market.getDataString());

        // With no market app, only a browser answers: the web link opens.
        shadowOf(home.getApplication()).checkActivities(true);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        ComponentName browser = new ComponentName("browser", "browser.Main");
        shadowOf(home.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(home.getPackageManager()).addIntentFilterForActivity(browser, web);
        // The browser filter accepts only http view intents in the default category, so this
        // result can only come from the web link path.
        assertEquals("http://play.google.com/store/apps/" + subLink, tapMarket(home).getDataString());
    }

    @Test
    public void amazonWithoutAsinShowsToast() throws Exception {
        ShadowBuild.setManufacturer("Amazon");
        Activity home = Start.launch();
        assertNull(tapMarket(home));
        assertEquals(home.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
    }
}
