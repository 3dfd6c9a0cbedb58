/*
 * Drives playback on every screen in SCREENS through its views and menu items, then reads the
 * outcome from the shared AudioService and the player bar. Each test opens a screen with open,
 * which waits for at least four rows. One test covers controls and seeking, another covers repeat
 * and shuffle and whether they are kept for a new screen, and a third covers errors and focus
 * loss. idleFor moves the main looper forward so that the 3000 ms tracks the driver provides can
 * play through, or their time can blink.
 */
package com.mivorio.dev710560.app759813;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Playback, its controls and modes, its feedback and audio focus, on every screen. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    private AppDriver driver;
    private AudioService service;

    private ActivityController<? extends Activity> open(int index) throws Exception {
        ActivityController<? extends Activity> screen = driver.screen(index);
        // At least four rows are needed because the tests tap rows 0 to 3.
        assertTrue(driver.until(() -> AppDriver.rows(screen.get()).size() >= 4));
        return screen;
    }

    private void tapRow(Activity screen, int row) {
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        // Laying the list out first makes sure the row views exist as children before one is
        // clicked.
        AppDriver.rows(screen);
        recycler.getChildAt(row).performClick();
    }

    /** Taps a row; the track that the row shows plays and the row is the one highlighted. */
    private void playsRow(String name, Activity screen, int row) throws Exception {
        String title = AppDriver.rows(screen).get(row);
        tapRow(screen, row);
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        // The player bar title and the row's selected state must both agree, so a matching title
        // with the wrong row highlighted does not pass.
        assertTrue(name, driver.until(() -> text(screen, R.id.track_title).equals(title)
                && !AppDriver.rows(screen).isEmpty() && recycler.getChildAt(row).isSelected()));
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static void idleFor(long ms) {
        // This advances the looper's clock and runs the tasks due within that time, such as the
        // pause blink or a track's completion, without waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private boolean state(AudioService.PlaybackState state) throws Exception {
        return driver.until(() -> service.getPlaybackState() == state);
    }

    /**
     * The toolbar title is white; a tapped row plays, with its title and duration in
     * the player bar; pause blinks the time, next and previous move, the seek bar seeks, stop
     * resets the bar to 0:00.
     */
    @Test
    public void tappedRowPlaysAndControlsDriveIt() throws Exception {
        driver = new AppDriver();
        service = driver.service(AudioService.class);
        for (int i = 0; i < AppDriver.SCREENS.length; i++) {
            String name = AppDriver.SCREENS[i];
            ActivityController<? extends Activity> controller = open(i);
            Activity screen = controller.get();
            ArrayList<View> toolbarTitle = new ArrayList<>();
            screen.findViewById(R.id.toolbar).findViewsWithText(toolbarTitle, screen.getTitle(), View.FIND_VIEWS_WITH_TEXT);
            // The title view has no id to use, so it is found by the screen's title text inside
            // the toolbar, and the first match is checked.
            assertEquals(name, Color.WHITE, ((TextView) toolbarTitle.get(0)).getCurrentTextColor());
            playsRow(name, screen, 1);
            assertTrue(name, state(AudioService.PlaybackState.Playing));
            // The total comes from the 3000 ms duration the driver gives every source, shown as
            // 0:03.
            assertEquals(name, "0:03", text(screen, R.id.time_total));
            assertEquals(name, View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

            screen.findViewById(R.id.pause).performClick();
            assertTrue(name, state(AudioService.PlaybackState.Paused));
            assertTrue(name, driver.until(() -> screen.findViewById(R.id.play).getVisibility() == View.VISIBLE));
            View time = screen.findViewById(R.id.time_current);
            int before = time.getVisibility();
            // The check only needs the time view's visibility to differ from before after 600 ms
            // of looper time while paused.
            idleFor(600);
            assertNotEquals(name + " blinks while paused", before, time.getVisibility());

            screen.findViewById(R.id.next).performClick();
            // Starting from row 1, next must move to index 2 and prev back to 1, with playback
            // continuing.
            assertTrue(name, driver.until(() -> service.getPlaylist().getCurrentIndex() == 2 && service.isPlaying()));
            screen.findViewById(R.id.prev).performClick();
            assertTrue(name, driver.until(() -> service.getPlaylist().getCurrentIndex() == 1 && service.isPlaying()));

            SeekBar seekBar = screen.findViewById(R.id.seekbar);
            // The listener is called directly, as a user drag would do it: a change to 2000 ms
            // first, then the end of the touch, which is where the seek is expected.
            shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
            shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
            assertTrue(name, driver.until(() -> service.getPosition() >= 2000));

            screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
            assertTrue(name, state(AudioService.PlaybackState.Stopped));
            assertTrue(name, driver.until(() -> text(screen, R.id.time_current).equals("0:00")));
            controller.pause().stop().destroy();
        }
    }

    /**
     * Next and completion follow repeat; under shuffle a tapped row still plays what it
     * shows, and completion then plays every track once; the choice is kept when the screen is
     * made again.
     */
    @Test
    public void repeatAndShuffleAreKept() throws Exception {
        driver = new AppDriver();
        service = driver.service(AudioService.class);
        for (int i = 0; i < AppDriver.SCREENS.length; i++) {
            String name = AppDriver.SCREENS[i];
            ActivityController<? extends Activity> controller = open(i);
            Activity screen = controller.get();
            screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_single));
            tapRow(screen, 0);
            assertTrue(name, state(AudioService.PlaybackState.Playing));
            // Choosing the single-track item before the tap sets the service's repeat mode to
            // ONE_TRACK.
            assertEquals(name, Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
            // 3500 ms runs past the 3000 ms end of the track. Under ONE_TRACK, playback goes on at
            // index 0 instead of stopping or moving on.
            idleFor(3500);
            assertTrue(name, driver.until(() -> service.isPlaying()));
            assertEquals(name + " repeats the track", 0, service.getPlaylist().getCurrentIndex());

            // Next from the last track wraps under ALL_TRACKS; the last track's end stops under OFF.
            int last = AppDriver.rows(screen).size() - 1;
            screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
            tapRow(screen, last);
            assertTrue(name, driver.until(() -> service.getPlaylist().getCurrentIndex() == last && service.isPlaying()));
            screen.findViewById(R.id.next).performClick();
            assertTrue(name, driver.until(() -> service.getPlaylist().getCurrentIndex() == 0 && service.isPlaying()));
            screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_off));
            tapRow(screen, last);
            assertTrue(name, driver.until(() -> service.getPlaylist().getCurrentIndex() == last && service.isPlaying()));
            idleFor(3500);
            assertTrue(name, state(AudioService.PlaybackState.Stopped));

            // Tapping the indicator switches shuffle on; the tapped row 2 must still be the track
            // that plays.
            screen.findViewById(R.id.indicator_shuffle).performClick();
            playsRow(name, screen, 2);
            List<Integer> played = new ArrayList<>();
            // Every 500 ms of looper time, the loop records the current index, but only when it
            // changed, until playback stops. The limit of 1000 rounds caps the wait at 500 s of
            // looper time.
            for (int t = 0; t < 1000 && service.getPlaybackState() != AudioService.PlaybackState.Stopped; t++) {
                Integer index = service.getPlaylist().getCurrentIndex();
                if (played.isEmpty() || !played.get(played.size() - 1).equals(index))
                    played.add(index);
                idleFor(500);
            }
            // One entry per track and no repeated index mean completion under shuffle played each
            // track exactly once before stopping.
            assertEquals(name, service.getPlaylist().size(), played.size());
            assertEquals(name, played.size(), new HashSet<>(played).size());
            controller.pause().stop().destroy();

            ActivityController<? extends Activity> again = open(i);
            // The new screen reads back the last choices: repeat OFF, as set last, and SHUFFLE
            // still on.
            assertEquals(name, Playlist.RepeatMode.OFF, service.getRepeatMode());
            assertEquals(name, Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
            // A second tap on the indicator toggles shuffle again; row 3 must still play the track
            // it shows.
            again.get().findViewById(R.id.indicator_shuffle).performClick();
            playsRow(name, again.get(), 3);
            again.get().onOptionsItemSelected(new RoboMenuItem(R.id.stop));
            again.pause().stop().destroy();
        }
    }

    /** A media error shows in the title; losing audio focus pauses. */
    @Test
    public void errorsAndFocusLoss() throws Exception {
        driver = new AppDriver();
        service = driver.service(AudioService.class);
        ShadowMediaPlayer.MediaInfo broken = new ShadowMediaPlayer.MediaInfo(3000, 0);
        // Sources given this info fail 500 ms into playback, so the error arrives after the
        // service already reports Playing.
        broken.scheduleErrorAtOffset(500, 1, 0);
        AudioManager audio = (AudioManager) driver.app.getSystemService(Context.AUDIO_SERVICE);
        for (int i = 0; i < AppDriver.SCREENS.length; i++) {
            String name = AppDriver.SCREENS[i];
            ActivityController<? extends Activity> controller = open(i);
            Activity screen = controller.get();
            tapRow(screen, 0);
            assertTrue(name, state(AudioService.PlaybackState.Playing));
            // The listener of the last focus request stands in for the system taking focus away; a
            // full loss must leave the service Paused.
            shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
            assertTrue(name, state(AudioService.PlaybackState.Paused));

            // From here on, every new source gets the failing info, so row 1 starts playing and
            // then errors.
            ShadowMediaPlayer.setMediaInfoProvider(source -> broken);
            tapRow(screen, 1);
            assertTrue(name, state(AudioService.PlaybackState.Playing));
            idleFor(600);
            String title = AppDriver.rows(screen).get(1);
            // The title must become the unable_to_play string formatted with the tapped row's
            // title.
            assertTrue(name, driver.until(() -> text(screen, R.id.track_title).equals(driver.app.getString(R.string.unable_to_play, title))));
            // Restoring the normal provider keeps the next screen's playback from failing.
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
            controller.pause().stop().destroy();
        }
    }
}
