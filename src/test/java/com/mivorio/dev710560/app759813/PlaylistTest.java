/*
 * Robolectric tests that open each screen named in AppDriver.SCREENS and compare its rows with a
 * list built from the app's string arrays. expectedRows derives that list. Each test waits through
 * driver.until for the screen's rows to match, then takes the screen through pause, stop and
 * destroy before building the next one. The other tests check three things: a saved playlist file
 * is reused without fetching the feed again, a manager's expand after a cancel ends as cancelled
 * with one error broadcast, and the scroll position comes back when a screen is reopened.
 */
package com.mivorio.dev710560.app759813;

import android.app.Activity;
import android.app.Service;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Each screen shows its playlist, through its PlaylistManager where it is expandable. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /** The titles of the screen's arrays, with a podcast entry replaced by its feed's episodes. */
    static List<String> expectedRows(Resources res, int index) {
        String prefix = AppDriver.SCREENS[index];
        // Both arrays are looked up by name from the screen prefix, and they are read by the same
        // index, so a types array must be at least as long as titles and in the same order.
        String[] titles = res.getStringArray(res.getIdentifier(prefix + "_track_titles", "array", "com.mivorio.dev710560.app759813"));
        String[] types = res.getStringArray(res.getIdentifier(prefix + "_track_types", "array", "com.mivorio.dev710560.app759813"));
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < titles.length; i++) {
            if (types[i].equals("podcast")) {
                // The feed suffix is the name after its first nine characters. For example,
                // Audio275632 gives 32, so a podcast entry expands to "Episode 1 of 32" and
                // "Episode 2 of 32", and a second podcast entry would add the same two rows again.
                String nn = prefix.substring(9);
                rows.addAll(Arrays.asList("Episode 1 of " + nn, "Episode 2 of " + nn));
            } else {
                rows.add(titles[i]);
            }
        }
        return rows;
    }

    @Test
    public void eachScreenShowsItsPlaylist() throws Exception {
        AppDriver driver = new AppDriver();
        for (int i = 0; i < AppDriver.SCREENS.length; i++) {
            ActivityController<? extends Activity> screen = driver.screen(i);
            List<String> expected = expectedRows(driver.app.getResources(), i);
            // The failure message lists the rows the screen actually shows, so a mismatch prints
            // what it had.
            assertTrue(AppDriver.SCREENS[i] + " " + AppDriver.rows(screen.get()),
                    driver.until(() -> AppDriver.rows(screen.get()).equals(expected)));
            // Each screen is fully taken down before the next one is built, so no two screens run
            // at once.
            screen.pause().stop().destroy();
        }
    }

    /** A saved list is loaded on the next start; Refresh expands it again. */
    @Test
    public void savedListIsLoadedAndRefreshExpandsAgain() throws Exception {
        AppDriver driver = new AppDriver();
        // Only even indexes are checked. The feed path is built from the name's suffix, for
        // example /feed/32.xml for Audio275632.
        for (int i = 0; i < AppDriver.SCREENS.length; i += 2) {
            String name = AppDriver.SCREENS[i];
            String feed = "/feed/" + name.substring(9) + ".xml";
            List<String> expected = expectedRows(driver.app.getResources(), i);
            ActivityController<? extends Activity> first = driver.screen(i);
            assertTrue(name, driver.until(() -> AppDriver.rows(first.get()).equals(expected)));
            first.pause().stop().destroy();
            // Destroying the first screen must have left a file named after the screen in the
            // app's file directory.
            assertTrue(name, driver.app.getFileStreamPath(name + "_playlist.json").exists());

            // This hit count is the baseline. Loading from the saved file must leave it unchanged,
            // while Refresh must raise it by exactly one.
            int fetched = AppDriver.server.hits(feed);
            ActivityController<? extends Activity> again = driver.screen(i);
            assertTrue(name, driver.until(() -> AppDriver.rows(again.get()).equals(expected)));
            assertEquals(name + " loads the saved list", fetched, AppDriver.server.hits(feed));

            again.get().onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
            // Both conditions are waited on together, because the extra fetch and the redrawn rows
            // may land at different times.
            assertTrue(name, driver.until(() -> AppDriver.server.hits(feed) == fetched + 1
                    && AppDriver.rows(again.get()).equals(expected)));
            again.pause().stop().destroy();
        }
    }

    /** An expand that a manager takes after a cancel is reported as cancelled, once. */
    @Test
    public void expandAfterCancelIsReportedCancelledOnce() throws Exception {
        AppDriver driver = new AppDriver();
        for (int i = 0; i < AppDriver.SCREENS.length; i += 2) {
            String name = AppDriver.SCREENS[i], app = "com.mivorio.dev710560.app759813.";
            // The screen's manager holds its playlist once the screen has shown it.
            ActivityController<? extends Activity> screen = driver.screen(i);
            // Four or more rows means the playlist has been shown, which the manager built below
            // relies on.
            assertTrue(name, driver.until(() -> AppDriver.rows(screen.get()).size() >= 4));
            screen.pause().stop().destroy();

            // The manager class is found by name from the screen prefix and built as a plain
            // service, outside any screen.
            Class<? extends Service> type = Class.forName(app + name + "_PlaylistManager").asSubclass(Service.class);
            Service manager = Robolectric.buildService(type).create().get();
            manager.onStartCommand(new Intent(app + name + ".PlaylistManager.action.CANCEL"), 0, 1);
            // Broadcasts sent so far, including any sent for the cancel, are cleared, so the count
            // below sees only what the expand sends.
            shadowOf(driver.app).clearBroadcastIntents();
            // onHandleIntent and getStatus are reached by reflection with access forced. getStatus
            // is static, hence the null receiver when it is invoked.
            Method onHandleIntent = type.getDeclaredMethod("onHandleIntent", Intent.class);
            onHandleIntent.setAccessible(true);
            onHandleIntent.invoke(manager, new Intent(app + name + ".PlaylistManager.action.EXPAND"));

            Method getStatus = type.getDeclaredMethod("getStatus", ContextWrapper.class);
            getStatus.setAccessible(true);
            assertEquals(name, PlaylistStatus.CANCELLED_EXPANDING, getStatus.invoke(null, driver.app));
            // Exactly one ERROR broadcast with this screen's action must have been sent; zero or
            // two both fail.
            assertEquals(name, 1, shadowOf(driver.app).getBroadcastIntents().stream()
                    .filter(intent -> (app + name + ".PlaylistManager.broadcast.ERROR").equals(intent.getAction())).count());
        }
    }

    /** The list opens again at the row it was left at. */
    @Test
    @Config(qualifiers = "w320dp-h320dp")
    public void scrollPositionIsKept() throws Exception {
        AppDriver driver = new AppDriver();
        for (int i = 0; i < AppDriver.SCREENS.length; i++) {
            ActivityController<? extends Activity> screen = driver.screen(i);
            LinearLayoutManager layout = layoutOf(screen.get());
            // Waiting for child views as well as items makes sure the list has been laid out
            // before it is scrolled.
            assertTrue(driver.until(() -> layout.getItemCount() >= 4 && layout.getChildCount() > 0));
            layout.scrollToPosition(layout.getItemCount() - 1);
            // In the 320dp square window set above, scrolling to the last row is expected to move
            // the first fully visible row past 0.
            assertTrue(driver.until(() -> layout.findFirstCompletelyVisibleItemPosition() > 0));
            int row = layout.findFirstCompletelyVisibleItemPosition();
            screen.pause().stop().destroy();

            ActivityController<? extends Activity> again = driver.screen(i);
            LinearLayoutManager restored = layoutOf(again.get());
            // The restored position need not match exactly. The check passes when the list is
            // scrolled at all and the remembered row is still in view, so row 5 passes with rows 3
            // to 7 visible.
            assertTrue(AppDriver.SCREENS[i], driver.until(() -> restored.getItemCount() >= 4
                    && restored.findFirstVisibleItemPosition() > 0
                    && restored.findFirstVisibleItemPosition() <= row && row <= restored.findLastVisibleItemPosition()));
            again.pause().stop().destroy();
        }
    }

    private static LinearLayoutManager layoutOf(Activity screen) {
        // Both casts assume the recycler view uses a LinearLayoutManager; any other layout manager
        // throws ClassCastException.
        return (LinearLayoutManager) ((RecyclerView) screen.findViewById(R.id.recycler)).getLayoutManager();
    }
}
