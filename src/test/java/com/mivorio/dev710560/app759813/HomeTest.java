/*
 * Checks the launcher list. It must have twelve entries: the Audio275622 screen title first and
 * the market entry last. Tapping each of the first eleven must start the activity named at the
 * same index of Activity000.SCREENS.
 */
package com.mivorio.dev710560.app759813;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /** The launcher lists the 11 screens and the market link; a tap opens the screen. */
    @Test
    public void launcherListsScreensAndOpensThem() throws Exception {
        Activity home = Start.launch();
        ListView list = home.findViewById(R.id.list);
        assertEquals(12, list.getAdapter().getCount());
        assertEquals(home.getString(R.string.Audio275622_activity_title), list.getAdapter().getItem(0));
        assertEquals(home.getString(R.string.Market234053_title), list.getAdapter().getItem(11));
        for (int i = 0; i < 11; i++) {
            list.performItemClick(null, i, 0);
            // Reading the next started activity right after each tap takes that tap's intent off
            // the queue, so the next check sees only its own tap.
            Intent next = shadowOf(home).getNextStartedActivity();
            assertEquals(home.getPackageName() + "." + Activity000.SCREENS[i], next.getComponent().getClassName());
        }
    }
}
