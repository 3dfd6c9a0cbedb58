/*
 * Checks, screen by screen, that the app records its launch and a page view for each screen in the
 * list returned by a.getEvents(), and that every screen puts exactly one ad view into its ad
 * layout. Each test builds one AppDriver, opens the screens in SCREENS order through
 * driver.screen, and tears each screen down before opening the next, so one screen's events and
 * views cannot satisfy another screen's checks.
 */
package com.mivorio.dev710560.app759813;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.flurry.android.a;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Ads and analytics, on every screen. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsAdsTest {

    @Test
    public void appStartAndScreensAreReported() throws Exception {
        AppDriver driver = new AppDriver();
        assertTrue(a.getEvents().stream().anyMatch(e -> e.name.equals("app_launch")
                && driver.app.getPackageName().equals(e.params.get("package_name"))));
        for (int i = 0; i < AppDriver.SCREENS.length; i++) {
            // Only the events added after this index count for this screen, which means only those
            // recorded while its activity was being set up.
            int before = a.getEvents().size();
            ActivityController<? extends Activity> screen = driver.screen(i);
            List<a.Event> events = a.getEvents().subList(before, a.getEvents().size());
            assertTrue(AppDriver.SCREENS[i], events.stream().anyMatch(e -> e.name.equals("page_view")
                    && "Audio".equals(e.params.get("activity_type"))));
            screen.pause().stop().destroy();
        }
    }

    @Test
    public void eachScreenShowsItsAd() throws Exception {
        AppDriver driver = new AppDriver();
        for (int i = 0; i < AppDriver.SCREENS.length; i++) {
            ActivityController<? extends Activity> screen = driver.screen(i);
            ViewGroup ads = screen.get().findViewById(R.id.contentAdLayout);
            assertEquals(AppDriver.SCREENS[i], 1, ads.getChildCount());
            assertEquals("Ad", ((TextView) ads.getChildAt(0)).getText().toString());
            screen.pause().stop().destroy();
        }
    }
}
