package com.mivorio.dev710560.app759813;

import android.app.Activity;
import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J1, J7: each screen shows its playlist, through its PlaylistManager where it is expandable. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /** The titles of the screen's arrays, with a podcast entry replaced by its feed's episodes. */
    static List<String> expectedRows(Resources res, int index) {
        String prefix = AppDriver.SCREENS[index];
        String[] titles = res.getStringArray(res.getIdentifier(prefix + "_track_titles", "array", "com.mivorio.dev710560.app759813"));
        String[] types = res.getStringArray(res.getIdentifier(prefix + "_track_types", "array", "com.mivorio.dev710560.app759813"));
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < titles.length; i++) {
            if (types[i].equals("podcast")) {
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
            assertTrue(AppDriver.SCREENS[i] + " " + AppDriver.rows(screen.get()),
                    driver.until(() -> AppDriver.rows(screen.get()).equals(expected)));
            screen.pause().stop().destroy();
        }
    }
}
