/*
 * Robolectric tests of each screen's track context menu, info dialog and share actions. open
 * builds a screen and waits for its rows. contextEntry opens a row's context menu and picks an
 * entry by group: group 6 leads to the info dialog and group 4 to a share. infoDialog waits for
 * the dialog that has a title field, and shown reads its fields. The tests cover tags of a bundled
 * asset, a lookup restored after recreate, a live stream's status page fetched from the local
 * server, a lookup with no track, and the shared text.
 */
package com.mivorio.dev710560.app759813;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import local.LocalServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Track info and share on every screen. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * Each test assigns a new driver before calling open, which reads it.
     */
    private AppDriver driver;

    private ActivityController<? extends Activity> open(int index) throws Exception {
        ActivityController<? extends Activity> screen = driver.screen(index);
        // Waits until at least four rows are shown, so the rows the tests pick have views.
        assertTrue(driver.until(() -> AppDriver.rows(screen.get()).size() >= 4));
        return screen;
    }

    /** Opens a row's context menu, as a long press does, and picks the entry of the group. */
    static void contextEntry(Activity screen, int row, int group) {
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        AppDriver.rows(screen);
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // The row's own view fills a fresh menu as a long press would, without going through the
        // platform's long-press handling.
        recycler.getChildAt(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                // The first item whose group matches is chosen; later items of the same group are
                // never reached.
                screen.onContextItemSelected(item);
                return;
            }
        }
        // Reached only when the row's menu offers no item of the group.
        throw new AssertionError("no entry of group " + group);
    }

    private Dialog infoDialog() throws Exception {
        // Requiring the title field tells the info dialog apart from any other dialog that may be
        // the latest one first.
        assertTrue(String.valueOf(ShadowDialog.getLatestDialog()), driver.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null));
        return ShadowDialog.getLatestDialog();
    }

    private static String shown(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // A hidden field reads as an empty string, so asserting an empty result covers both hidden
        // and empty fields.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    private static boolean isScreen32(int index) {
        return AppDriver.SCREENS[index].equals("Audio275632");
    }

    @Test
    public void bundledTrackShowsItsTags() throws Exception {
        driver = new AppDriver();
        for (int i = 0; i < AppDriver.SCREENS.length; i++) {
            AssetFileDescriptor fd = driver.app.getAssets().openFd(AppDriver.SCREENS[i] + "/tone_a.wav");
            // The metadata is keyed by the asset's descriptor, offset and length, so it is
            // returned when the app reads that same asset.
            DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            ShadowMediaMetadataRetriever.addMetadata(source, 2, "Artist " + i);
            ShadowMediaMetadataRetriever.addMetadata(source, 1, "Album " + i);
            // Every value carries the screen index; screen 3, for example, gets Artist 3 and 2003.
            // Tags left over from an earlier screen would then fail the check.
            ShadowMediaMetadataRetriever.addMetadata(source, 8, "200" + i);
            ShadowMediaMetadataRetriever.addMetadata(source, 6, "Genre " + i);
            ActivityController<? extends Activity> controller = open(i);
            contextEntry(controller.get(), 0, 6);
            Dialog dialog = infoDialog();
            String name = AppDriver.SCREENS[i];
            assertEquals(name, "Artist " + i, shown(dialog, R.id.artist_text));
            assertEquals(name, "Album " + i, shown(dialog, R.id.album_text));
            // The genre is checked only on the Audio275632 screen.
            if (isScreen32(i)) {
                assertEquals(name, "Genre " + i, shown(dialog, R.id.genre_text));
            }

            // After a rotation the platform shows the managed dialog again (Robolectric does not:
            // the test does), filled from what the screen saved.
            controller.recreate();
            controller.get().showDialog(2);
            assertEquals(name, "Album " + i, shown(infoDialog(), R.id.album_text));
            // Dismissed before the next screen, so its infoDialog wait cannot return this
            // still-showing dialog.
            ShadowDialog.getLatestDialog().dismiss();
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void lookupRestoredBeforeThePlaylistLoadsEndsInDialogOrToast() throws Exception {
        driver = new AppDriver();
        for (int i = 0; i < AppDriver.SCREENS.length; i++) {
            ActivityController<? extends Activity> controller = open(i);
            contextEntry(controller.get(), 0, 6);
            // Rotated while the lookup runs: the platform shows the progress dialog again at once,
            // before a saved playlist has been loaded.
            controller.recreate();
            // Cleared after recreate, so only a toast raised by this lookup can satisfy the wait.
            ShadowToast.reset();
            controller.get().showDialog(3);
            // Either ending passes: the info dialog with its title field, or the
            // unable-to-get-track-info toast.
            assertTrue(AppDriver.SCREENS[i], driver.until(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null
                    || driver.app.getString(R.string.unable_to_get_track_info).equals(ShadowToast.getTextOfLatestToast())));
            ShadowDialog.getLatestDialog().dismiss();
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void liveStreamShowsItsStatusPageOnceFetchedWell() throws Exception {
        driver = new AppDriver();
        LocalServer server = AppDriver.server;
        for (int i = 0; i < AppDriver.SCREENS.length; i++) {
            String name = AppDriver.SCREENS[i];
            ActivityController<? extends Activity> controller = open(i);
            contextEntry(controller.get(), 2, 6);
            Dialog dialog = infoDialog();
            // The status text is read from the comment field on Audio275632 and from the shoutcast
            // field on the other screens.
            String status = shown(dialog, isScreen32(i) ? R.id.comment_text : R.id.shoutcast_text);
            assertTrue(name + status, status.contains(driver.app.getString(R.string.metadata_status_online)));
            // The expected numbers match the page put back in the finally block: 12 listeners of
            // 30, bitrate 128, and a title taken as the page's last part, comma included.
            assertTrue(name + status, status.contains(driver.app.getString(R.string.metadata_current_listeners, 12, 30)));
            assertTrue(name + status, status.contains(driver.app.getString(R.string.metadata_bitrate, 128)));
            assertTrue(name, shown(dialog, R.id.title_text).endsWith("Artist - Song, with comma"));
            dialog.dismiss();
            controller.pause().stop().destroy();
        }
        // A server that answers badly: the dialog shows no status, and the stream is not asked again.
        server.setStatusPage("<html><body>not a status page</body></html>");
        try {
            for (int i = 0; i < AppDriver.SCREENS.length; i++) {
                String name = AppDriver.SCREENS[i];
                ActivityController<? extends Activity> controller = open(i);
                for (int time = 0; time < 2; time++) {
                    // The count is read before each pick. The first pick must fetch /7.html once
                    // more and the second must not fetch it at all.
                    int hits = server.hits("/7.html");
                            contextEntry(controller.get(), 2, 6);
                    Dialog dialog = infoDialog();
                    assertEquals(name, "", shown(dialog, isScreen32(i) ? R.id.comment_text : R.id.shoutcast_text));
                    assertEquals(name + " fetches " + time, time == 0 ? hits + 1 : hits, server.hits("/7.html"));
                    dialog.dismiss();
                }
                controller.pause().stop().destroy();
            }
        } finally {
            // Restored even when an assertion fails, because the static server is shared with the
            // tests that follow.
            server.setStatusPage("<html><body>12,1,40,100,30,128,Artist - Song, with comma</body></html>");
        }
    }

    @Test
    public void lookupWithoutTrackShowsToast() throws Exception {
        driver = new AppDriver();
        for (int i = 0; i < AppDriver.SCREENS.length; i++) {
            ActivityController<? extends Activity> controller = open(i);
            ShadowToast.reset();
            // No row was picked, so the lookup for dialog 3 has no track and the toast is
            // expected.
            controller.get().showDialog(3);
            assertTrue(AppDriver.SCREENS[i], driver.until(() ->
                    driver.app.getString(R.string.unable_to_get_track_info).equals(ShadowToast.getTextOfLatestToast())));
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void shareSendsTrackAndNowPlaying() throws Exception {
        driver = new AppDriver();
        for (int i = 0; i < AppDriver.SCREENS.length; i++) {
            String name = AppDriver.SCREENS[i];
            ActivityController<? extends Activity> controller = open(i);
            Activity screen = controller.get();
            // A podcast episode has an artist: "Title (Artist)" and its link.
            int row = AppDriver.expandable(i) ? 4 : 0;
            String title = AppDriver.rows(screen).get(row);
            contextEntry(screen, row, 4);
            String text = sent(screen);
            assertTrue(name + text, AppDriver.expandable(i)
                    ? text.contains(title + " (Local Author " + name.substring(9) + ")") && text.contains("http://127.0.0.1:8765/tracks/")
                    : text.contains(title));

            RecyclerView recycler = screen.findViewById(R.id.recycler);
            // Clicking row 1 starts playback, and sharing from the menu must then send the
            // listening_to text with that row's title.
            recycler.getChildAt(1).performClick();
            String playing = AppDriver.rows(screen).get(1);
            assertTrue(name, driver.until(() -> driver.service(AudioService.class).isPlaying()));
            screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
            assertEquals(name, driver.app.getString(R.string.listening_to, playing), sent(screen));
            // Playback is stopped, so the next screen's isPlaying wait starts from a stopped
            // service.
            screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
            controller.pause().stop().destroy();
        }
    }

    private static String sent(Activity screen) {
        Intent intent = shadowOf(screen).getNextStartedActivity();
        // A chooser wraps the send intent in EXTRA_INTENT, so it is unwrapped before the checks.
        if (Intent.ACTION_CHOOSER.equals(intent.getAction())) {
            intent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        }
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        // The send must carry a MIME type; only its text extra is returned.
        assertNotSame(null, intent.getType());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }
}
