package com.mivorio.dev710560.app759813;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.mivorio.dev710560.app759813.CacheItem.CacheState;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import local.LocalServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Cache and downloads on every screen that offers them, and setting a ringtone. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {

    private static final String APP = "com.mivorio.dev710560.app759813.";
    private static final String FROM_URI = APP + "extra.FROM_URI", FILENAME = APP + "extra.FILENAME";
    /** The row of the screens' downloadable `file` track ("… Download"). */
    private static final int FILE_ROW = 3;
    /** The screens with the download entries (groups 11–19): all but Audio275632, the last. */
    private static final int CACHING_SCREENS = AppDriver.SCREENS.length - 1;

    private AppDriver driver;
    private AudioCacheService cache;

    private ActivityController<? extends Activity> open(int index) throws Exception {
        ActivityController<? extends Activity> screen = driver.screen(index);
        assertTrue(driver.until(() -> AppDriver.rows(screen.get()).size() > FILE_ROW));
        // Entries made before the screen's cache file is loaded would be replaced by the loaded map.
        assertTrue(driver.until(() -> sent(APP + "AudioCache.broadcast.LOADED", FILENAME, cacheFile(index))));
        return screen;
    }

    private static String cacheFile(int index) {
        return AppDriver.SCREENS[index] + "_cache.dat";
    }

    private static String fileTrack(int index) {
        return "http://127.0.0.1:8765/tracks/" + AppDriver.SCREENS[index].substring(9) + ".wav";
    }

    /** Picks the group's entry for the file track's row (the screens handle groups 11–19 but do not add them to their menus). */
    private static void select(Activity screen, int group) {
        RoboMenuItem item = new RoboMenuItem(FILE_ROW);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
    }

    /** Whether such a broadcast was sent; the services' worker threads add to the list meanwhile. */
    private boolean sent(String action, String key, String value) {
        for (Intent intent : shadowOf(driver.app).getBroadcastIntents().toArray(new Intent[0])) {
            if (intent != null && action.equals(intent.getAction()) && (key == null || value.equals(intent.getStringExtra(key)))) {
                return true;
            }
        }
        return false;
    }

    /** The files of the cache folder that belong to uri (its copy or a part of it). */
    private static List<String> kept(String uri) {
        File copy = new File(new AudioCacheMap().getUrl(uri));
        List<String> names = new ArrayList<>();
        String[] all = copy.getParentFile().list();
        for (int i = 0; all != null && i < all.length; i++) {
            if (all[i].startsWith(copy.getName())) {
                names.add(all[i]);
            }
        }
        return names;
    }

    /** Download (group 11) caches the track and plays the copy; Delete (group 19) removes it. */
    @Test
    public void downloadPlaysTheCopyAndDeleteRemovesIt() throws Exception {
        driver = new AppDriver();
        cache = driver.service(AudioCacheService.class);
        AudioService player = driver.service(AudioService.class);
        for (int i = 0; i < CACHING_SCREENS; i++) {
            String name = AppDriver.SCREENS[i], uri = fileTrack(i);
            File copy = new File(new AudioCacheMap().getUrl(uri));
            ActivityController<? extends Activity> controller = open(i);
            select(controller.get(), 11);
            assertTrue(name, driver.until(() -> copy.exists() && cache.getItem(uri).downloaded
                    && cache.getItem(uri).state == CacheState.DOWNLOADED));
            assertTrue(name, driver.until(() -> player.isPlaying() && uri.equals(player.getCurrentItem().uri)));
            assertFalse(name + " plays the copy", player.isStreaming());
            controller.get().onOptionsItemSelected(new RoboMenuItem(R.id.stop));

            select(controller.get(), 19);
            assertTrue(name, driver.until(() -> !copy.exists() && !cache.getItem(uri).downloaded));
            controller.pause().stop().destroy();
        }
    }

    /** Download only (group 12) does not play; the entry is kept in the screen's cache file. */
    @Test
    public void downloadOnlyIsKeptInTheScreensCacheFile() throws Exception {
        driver = new AppDriver();
        cache = driver.service(AudioCacheService.class);
        AudioService player = driver.service(AudioService.class);
        // Each screen switches the cache to its own file, which saves the previous screen's.
        for (int i = 0; i < AppDriver.SCREENS.length; i++) {
            String name = AppDriver.SCREENS[i], uri = fileTrack(i);
            ActivityController<? extends Activity> controller = open(i);
            if (i < CACHING_SCREENS) {
                select(controller.get(), 12);
                assertTrue(name, driver.until(() -> cache.getItem(uri).downloaded));
                driver.settle();
                assertTrue(name + " does not play", player.isStopped());
            }
            controller.pause().stop().destroy();
        }
        for (int i = 0; i < CACHING_SCREENS; i++) {
            String uri = fileTrack(i);
            AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
            fresh.switchCache(cacheFile(i));
            assertTrue(AppDriver.SCREENS[i], driver.until(() -> fresh.getItem(uri).downloaded
                    && fresh.getItem(uri).state == CacheState.DOWNLOADED));
        }
    }

    /** The sync of the screens that ask whether caching is on keeps a copy that is still there, with auto-cleanup off. */
    @Test
    public void syncKeepsAnExistingCopyWhileCachingIsOn() throws Exception {
        driver = new AppDriver();
        cache = driver.service(AudioCacheService.class);
        driver.app.getSharedPreferences("CachePreferences", Context.MODE_PRIVATE).edit().putBoolean("autoCleanup", false).commit();
        for (String name : new String[] {"Audio275624", "Audio275626", "Audio275627"}) {
            int i = Arrays.asList(AppDriver.SCREENS).indexOf(name);
            String uri = fileTrack(i);
            ActivityController<? extends Activity> controller = open(i);
            select(controller.get(), 12);
            assertTrue(name, driver.until(() -> cache.getItem(uri).downloaded));
            // The screen checks its cache entries each time it connects to the cache service.
            controller.pause().stop().restart().resume();
            driver.settle();
            assertTrue(name, cache.getItem(uri).downloaded);
            controller.pause().stop().destroy();
        }
    }

    /** An HTML page (e.g. a hotspot's login page) is not taken for the track. */
    @Test
    public void htmlAnswerIsRefused() throws Exception {
        driver = new AppDriver();
        cache = driver.service(AudioCacheService.class);
        String uri = "http://127.0.0.1:8765/tracks/login.wav";
        AppDriver.server.answer("/tracks/login.wav", 200, "text/html", "<html><body>Please log in</body></html>");
        driver.app.startService(new Intent(APP + "AudioCache.action.DOWNLOAD", null, driver.app, AudioCacheService.class)
                .putExtra(FROM_URI, uri));
        assertTrue(driver.until(() -> sent(APP + "AudioCache.broadcast.ERROR", APP + "extra.FILE", uri)));
        assertEquals(CacheState.ERROR, cache.getItem(uri).state);
        assertEquals(List.of(), kept(uri));
    }

    /** Cancel (group 13) stops a running download; nothing of it is kept. */
    @Test
    public void cancelStopsTheDownload() throws Exception {
        driver = new AppDriver();
        cache = driver.service(AudioCacheService.class);
        for (int i = 0; i < CACHING_SCREENS; i++) {
            String name = AppDriver.SCREENS[i], uri = fileTrack(i);
            ActivityController<? extends Activity> controller = open(i);
            AppDriver.server.stop();
            HttpServer slow = trickle();
            try {
                select(controller.get(), 12);
                assertTrue(name, driver.until(() -> cache.getItem(uri).state == CacheState.DOWNLOADING
                        && sent(APP + "FileDownloader.broadcast.PROGRESS", FROM_URI, uri)));
                select(controller.get(), 13);
                // The part already received is dropped once the transfer stops.
                assertTrue(name, driver.until(() -> cache.getItem(uri).state == CacheState.CANCELLED && kept(uri).isEmpty()));
                assertFalse(name, cache.getItem(uri).downloaded);
                // The cancel is told once, though the worker sees it too when the transfer stops.
                driver.settle();
                assertEquals(name, 1, Arrays.stream(shadowOf(driver.app).getBroadcastIntents().toArray(new Intent[0])).filter(intent -> intent != null
                        && (APP + "FileDownloader.broadcast.CANCELLED").equals(intent.getAction()) && uri.equals(intent.getStringExtra(FROM_URI))).count());
            } finally {
                slow.stop(0);
                AppDriver.server = LocalServer.start(8765);
            }
            controller.pause().stop().destroy();
        }
    }

    /** Serves every path on the app's port as endless audio, a little at a time, until the client goes. */
    private static HttpServer trickle() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < 1000; i++) {
                    out.write(new byte[1024]);
                    out.flush();
                    Thread.sleep(20);
                }
            } catch (IOException | InterruptedException gone) {
                // the download was stopped
            }
        });
        server.start();
        return server;
    }

    /** The playlist of Audio275622 as its arrays give it. */
    private Playlist playlist() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(driver.app);
        expander.path = "Audio275622/playlist_759813_710560_275622";
        return expander.withResources(driver.app, R.array.Audio275622_track_files, R.array.Audio275622_track_titles,
                R.array.Audio275622_track_descriptions, R.array.Audio275622_track_types).build();
    }

    /** Starts SetRingtoneService as Audio275622.setRingtoneFromItem does. */
    private void setRingtone(AudioItem item, String folder, int type) {
        shadowOf(driver.app).clearBroadcastIntents();
        driver.app.startService(new Intent(driver.app, SetRingtoneService.class)
                .putExtra(APP + "SetRingtoneService.AUDIO_ITEM", item)
                .putExtra(APP + "SetRingtoneService.AUDIO_FOLDER", folder)
                .putExtra(APP + "SetRingtoneService.RINGTONE_TYPE", type));
    }

    /** A bundled track becomes the default ringtone, notification and alarm sound. */
    @Test
    public void setRingtoneServiceSetsEachDefault() throws Exception {
        driver = new AppDriver();
        MediaStoreStandIn media = Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        Playlist playlist = playlist();
        AudioItem tone = playlist.getItem(0);
        byte[] bytes;
        try (InputStream in = driver.app.getAssets().open(playlist.folder + "/" + tone.uri)) {
            bytes = in.readAllBytes();
        }
        for (int type : new int[]{RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM}) {
            setRingtone(tone, playlist.folder, type);
            assertTrue("type " + type, driver.until(() -> sent(APP + "SetRingtoneService.RINGTONE_SET", null, null)));
            Uri entry = RingtoneManager.getActualDefaultRingtoneUri(driver.app, type);
            assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, media.rows.size()), entry);
            assertArrayEquals(bytes, Files.readAllBytes(media.file(entry).toPath()));
        }
    }

    /** A remote track that is not downloaded, or a missing asset, cannot be copied. */
    @Test
    public void setRingtoneServiceReportsATrackItCannotCopy() throws Exception {
        driver = new AppDriver();
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        Playlist playlist = playlist();
        AudioItem missing = new AudioItem(AudioItem.TrackType.ASSET, "missing.wav", "Missing", "");
        for (AudioItem item : new AudioItem[]{playlist.getItem(FILE_ROW), missing}) {
            setRingtone(item, playlist.folder, RingtoneManager.TYPE_RINGTONE);
            assertTrue(item.uri, driver.until(() -> sent(APP + "SetRingtoneService.ERROR", null, null)));
        }
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(driver.app, RingtoneManager.TYPE_RINGTONE));
    }

    /** The screens' tone entries (groups 1, 2, 3) stay switched off, as written. */
    @Test
    public void contextMenusOfferNoTones() throws Exception {
        driver = new AppDriver();
        for (int i = 0; i < AppDriver.SCREENS.length; i++) {
            ActivityController<? extends Activity> controller = driver.screen(i);
            assertTrue(driver.until(() -> AppDriver.rows(controller.get()).size() > FILE_ROW));
            RecyclerView recycler = controller.get().findViewById(R.id.recycler);
            ContextMenuBuilder menu = new ContextMenuBuilder(controller.get());
            recycler.getChildAt(0).createContextMenu(menu);
            assertNotEquals(AppDriver.SCREENS[i], 0, menu.size());
            for (int j = 0; j < menu.size(); j++) {
                MenuItem item = menu.getItem(j);
                assertTrue(AppDriver.SCREENS[i] + " " + item.getTitle(), item.getGroupId() > 3);
            }
            controller.pause().stop().destroy();
        }
    }

    /**
     * The system's MediaStore, as far as SetRingtoneService needs it: rows by id, each with its values
     * and a file for its bytes.
     */
    public static class MediaStoreStandIn extends ContentProvider {
        final List<ContentValues> rows = new ArrayList<>();

        File file(Uri uri) {
            return new File(getContext().getCacheDir(), "media-" + ContentUris.parseId(uri));
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public synchronized Uri insert(Uri uri, ContentValues values) {
            rows.add(new ContentValues(values));
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public synchronized String getType(Uri uri) {
            ContentValues row = rows.get((int) ContentUris.parseId(uri) - 1);
            return row != null ? row.getAsString(MediaStore.MediaColumns.MIME_TYPE) : null;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public synchronized int update(Uri uri, ContentValues values, String selection, String[] args) {
            rows.get((int) ContentUris.parseId(uri) - 1).putAll(values);
            return 1;
        }

        @Override
        public synchronized int delete(Uri uri, String selection, String[] args) {
            rows.set((int) ContentUris.parseId(uri) - 1, null);
            return 1;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return null;
        }
    }
}
