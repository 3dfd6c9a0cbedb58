package com.mivorio.dev710560.app759813;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * An ordered list of tracks with a cursor, the repeat and shuffle modes and, for podcast lists,
 * the feed's metadata. Positions (getItem, getCurrentIndex, ...) always follow the list's own
 * order, as its rows show it; under SHUFFLE a shuffled order decides where next and previous go.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistLoadMode { AUTOMATIC }

    /** Why the cursor moves on: the user asked (MANUAL) or the track finished (COMPLETED). */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /** id is the list's key (its path); folder is the assets folder of its ASSET tracks. */
    public String id, name, folder;
    /** Feed metadata of a podcast list; null when the feed or the template has none. */
    public String description, author, imageUrl, link, category;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    /** Tracks in their original order. */
    private final List<AudioItem> items = new ArrayList<>();
    /** The shuffled play order of the indexes into items; null until shuffled. */
    private int[] order;
    /** Index into items of the current track, -1 for none. */
    private int current = -1;

    /** True if any track is a podcast feed, which the playlist manager must expand. */
    public static boolean isExpandable(Context c, int typesRes, int filesRes) {
        Resources res = c.getResources();
        String[] types = res.getStringArray(typesRes);
        String[] files = res.getStringArray(filesRes);
        for (int i = 0; i < types.length && i < files.length; i++)
            if ("podcast".equalsIgnoreCase(types[i].trim()))
                return true;
        return false;
    }

    /** Called before playlists are compared; the comparisons need nothing prepared. */
    public static void prepare() {
    }

    public int size() {
        return items.size();
    }

    /** The play order: the shuffled order under SHUFFLE (made when first needed), else null for the list's own. */
    private int[] playOrder() {
        if (shuffleMode != ShuffleMode.SHUFFLE)
            return null;
        if (order == null)
            shuffle();
        return order;
    }

    /** Where the current track stands in the play order, -1 for none. */
    private int place(int[] playOrder) {
        for (int k = 0; playOrder != null && k < playOrder.length; k++)
            if (playOrder[k] == current)
                return k;
        return playOrder == null ? current : -1;
    }

    public AudioItem getItem(int i) {
        return isValidIndex(i) ? items.get(i) : null;
    }

    public int getCurrentIndex() {
        return current;
    }

    public AudioItem getCurrentItem() {
        return current < 0 ? null : items.get(current);
    }

    /** An invalid index leaves no current track; under SHUFFLE a chosen track starts a new shuffled order. */
    public void setCurrentIndex(int i) {
        current = isValidIndex(i) ? i : -1;
        if (current >= 0 && shuffleMode == ShuffleMode.SHUFFLE)
            shuffle();
    }

    public boolean isValidIndex(int i) {
        return i >= 0 && i < items.size();
    }

    public boolean isCurrentIndex(int i) {
        return isValidIndex(i) && i == getCurrentIndex();
    }

    public String getUrl(int i) {
        AudioItem item = getItem(i);
        return item != null ? item.uri : null;
    }

    /** Position of this very item object, -1 if absent. */
    public int indexOf(AudioItem item) {
        for (int i = 0; item != null && i < items.size(); i++)
            if (getItem(i) == item)
                return i;
        return -1;
    }

    /** Position of the first track with this uri, -1 if absent. */
    public int indexOf(String uri) {
        for (int i = 0; uri != null && i < items.size(); i++)
            if (uri.equals(getUrl(i)))
                return i;
        return -1;
    }

    public boolean isSamePlaylist(Playlist p) {
        return p != null && id != null && id.equals(p.id);
    }

    /** Same id and the same uris in the same order. */
    public boolean matches(Playlist p) {
        return p != null && Objects.equals(id, p.id) && hasSameOrder(p);
    }

    /** The same object, or the same uris in the same order. */
    public boolean hasSameOrder(Playlist p) {
        if (p == this)
            return true;
        if (p == null || p.size() != size())
            return false;
        for (int i = 0; i < size(); i++)
            if (!Objects.equals(getUrl(i), p.getUrl(i)))
                return false;
        return true;
    }

    /** Makes a new random play order with the current track first, so the others follow it. */
    public void shuffle() {
        List<Integer> slots = new ArrayList<>();
        for (int k = 0; k < items.size(); k++)
            if (k != current)
                slots.add(k);
        Collections.shuffle(slots);
        if (current >= 0)
            slots.add(0, current);
        order = new int[slots.size()];
        for (int i = 0; i < order.length; i++)
            order[i] = slots.get(i);
    }

    /**
     * Moves the cursor back in the play order; wraps to the last track only under ALL_TRACKS.
     * False if it stays.
     */
    public boolean previous() {
        int[] playOrder = playOrder();
        int i = place(playOrder) - 1;
        if (i < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS || size() == 0)
                return false;
            i = size() - 1;
        }
        current = playOrder != null ? playOrder[i] : i;
        return true;
    }

    /**
     * Moves the cursor to the track to play next in the play order. Under ONE_TRACK a COMPLETED
     * track is played again (the cursor stays, true); past the end the cursor wraps under
     * ALL_TRACKS and stays otherwise (false).
     */
    public boolean advance(AdvanceReason reason) {
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && current >= 0)
            return true;
        int[] playOrder = playOrder();
        int i = place(playOrder) + 1;
        if (i >= size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS || size() == 0)
                return false;
            i = 0;
        }
        current = playOrder != null ? playOrder[i] : i;
        return true;
    }

    private JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject().put("id", id).put("name", name).put("folder", folder)
                .put("description", description).put("author", author).put("imageUrl", imageUrl)
                .put("link", link).put("category", category).put("currentIndex", current)
                .put("repeatMode", repeatMode.name()).put("shuffleMode", shuffleMode.name());
        JSONArray tracks = new JSONArray();
        for (AudioItem item : items)
            tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                    .put("description", item.description).put("album", item.album)
                    .put("artist", item.artist).put("year", item.year)
                    .put("type", item.type != null ? item.type.name() : null));
        json.put("tracks", tracks);
        if (order != null)
            json.put("order", new JSONArray(order));
        return json;
    }

    private static Playlist fromJson(JSONObject json) throws JSONException {
        Playlist p = new Playlist();
        p.id = text(json, "id");
        p.name = text(json, "name");
        p.folder = text(json, "folder");
        p.description = text(json, "description");
        p.author = text(json, "author");
        p.imageUrl = text(json, "imageUrl");
        p.link = text(json, "link");
        p.category = text(json, "category");
        p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
        JSONArray tracks = json.getJSONArray("tracks");
        for (int i = 0; i < tracks.length(); i++) {
            JSONObject t = tracks.getJSONObject(i);
            String type = text(t, "type");
            AudioItem item = new AudioItem(type != null ? AudioItem.TrackType.valueOf(type) : null,
                    text(t, "uri"), text(t, "title"), text(t, "description"));
            item.album = text(t, "album");
            item.artist = text(t, "artist");
            item.year = text(t, "year");
            p.items.add(item);
        }
        int current = json.optInt("currentIndex", -1);
        p.current = current >= 0 && current < p.items.size() ? current : -1;
        JSONArray order = json.optJSONArray("order");
        if (order != null && order.length() == p.items.size()) {
            p.order = new int[order.length()];
            for (int i = 0; i < p.order.length; i++)
                p.order[i] = order.getInt(i);
        }
        return p;
    }

    private static String text(JSONObject json, String key) throws JSONException {
        return json.isNull(key) ? null : json.getString(key);
    }

    /**
     * Builds a playlist. Activity side: the tracks come from the four parallel resource arrays,
     * read at once; with none it gives the template the manager expands (id = name = path).
     * Manager side: expand() keeps each entry and replaces each podcast feed by its episodes,
     * fetched over HTTP on the caller's (worker) thread; cancel() stops it between steps.
     */
    public static class PlaylistExpander {

        private static final String ITUNES_NS = "http://www.itunes.com/dtds/podcast-1.0.dtd";

        /** The list's key, e.g. "Audio275622/playlist_759813_710560_275622"; its first segment is the assets folder. */
        public String path;
        public String className;
        public PlaylistLoadMode loadMode;
        public ShuffleMode shuffleMode;
        public RepeatMode repeatMode;
        /** Copied from the template by the managers; a feed fills those still null. */
        public String description, author, imageUrl, link, category;

        private final String name;
        private final List<AudioItem> items = new ArrayList<>();
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;
        private volatile boolean cancelled;

        public PlaylistExpander(Context c) {
            this(null, null);
        }

        public PlaylistExpander(String id, String name) {
            this.path = id;
            this.name = name;
        }

        public PlaylistExpander withResources(Context c, int files, int titles, int descriptions, int types) {
            Resources res = c.getResources();
            String[] fileArray = res.getStringArray(files);
            String[] titleArray = res.getStringArray(titles);
            String[] descriptionArray = res.getStringArray(descriptions);
            String[] typeArray = res.getStringArray(types);
            for (int i = 0; i < fileArray.length; i++)
                items.add(item(fileArray, titleArray, descriptionArray, typeArray, i));
            return this;
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = PlaylistLoader.LoaderState.RUNNING;
            try {
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem item = item(files, titles, descriptions, types, i);
                    if (item.type == AudioItem.TrackType.PODCAST)
                        readFeed(item.uri);
                    else
                        items.add(item);
                }
                state = PlaylistLoader.LoaderState.DONE;
            } catch (IOException | XmlPullParserException | RuntimeException e) {
                e.printStackTrace();
                state = PlaylistLoader.LoaderState.FAILED;
            }
            return this;
        }

        /** The playlist; null if expanding failed or was cancelled. */
        public Playlist build() {
            if (cancelled || state == PlaylistLoader.LoaderState.FAILED)
                return null;
            Playlist p = new Playlist();
            p.id = path;
            p.name = name != null ? name : path;
            int slash = path != null ? path.indexOf('/') : -1;
            p.folder = slash >= 0 ? path.substring(0, slash) : path;
            p.description = description;
            p.author = author;
            p.imageUrl = imageUrl;
            p.link = link;
            p.category = category;
            if (shuffleMode != null)
                p.shuffleMode = shuffleMode;
            if (repeatMode != null)
                p.repeatMode = repeatMode;
            p.items.addAll(items);
            if (p.shuffleMode == ShuffleMode.SHUFFLE)
                p.shuffle();
            return p;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        private static AudioItem item(String[] files, String[] titles, String[] descriptions, String[] types, int i) {
            return new AudioItem(AudioItem.TrackType.valueOf(types[i].trim().toUpperCase(Locale.US)), files[i],
                    i < titles.length ? titles[i] : null, i < descriptions.length ? descriptions[i] : null);
        }

        /**
         * Adds one FILE item per RSS 2.0 item (enclosure url, title, description, itunes:author
         * as artist). Channel description, itunes:author, image url, link and category fill the
         * metadata still null.
         */
        private void readFeed(String url) throws IOException, XmlPullParserException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
                XmlPullParser parser = Xml.newPullParser();
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
                parser.setInput(connection.getInputStream(), null);
                String section = null;   // the channel child (depth 3) being read
                AudioItem item = null;
                for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
                    if (event == XmlPullParser.END_TAG && parser.getDepth() == 3 && item != null) {
                        if (item.uri != null)
                            items.add(item);
                        item = null;
                    }
                    if (event != XmlPullParser.START_TAG)
                        continue;
                    String tag = parser.getName();
                    boolean rss = parser.getNamespace().isEmpty(), itunes = ITUNES_NS.equals(parser.getNamespace());
                    if (parser.getDepth() == 3) {
                        section = rss ? tag : null;
                        if (rss && "item".equals(tag))
                            item = new AudioItem(AudioItem.TrackType.FILE, null, null, null);
                        else if (rss && "description".equals(tag))
                            description = orElse(description, parser.nextText());
                        else if (rss && "link".equals(tag))
                            link = orElse(link, parser.nextText());
                        else if (rss && "category".equals(tag))
                            category = orElse(category, parser.nextText());
                        else if (itunes && "author".equals(tag))
                            author = orElse(author, parser.nextText());
                        else if (itunes && "image".equals(tag))
                            imageUrl = orElse(imageUrl, parser.getAttributeValue(null, "href"));
                        else if (itunes && "category".equals(tag))
                            category = orElse(category, parser.getAttributeValue(null, "text"));
                    } else if (parser.getDepth() == 4 && item != null) {
                        if (rss && "enclosure".equals(tag))
                            item.uri = parser.getAttributeValue(null, "url");
                        else if (rss && "title".equals(tag))
                            item.title = parser.nextText().trim();
                        else if (rss && "description".equals(tag))
                            item.description = parser.nextText().trim();
                        else if (itunes && "author".equals(tag))
                            item.artist = parser.nextText().trim();
                    } else if (parser.getDepth() == 4 && rss && "image".equals(section) && "url".equals(tag)) {
                        imageUrl = orElse(imageUrl, parser.nextText());
                    }
                }
            } finally {
                connection.disconnect();
            }
        }

        private static String orElse(String value, String feedValue) {
            return value != null || feedValue == null ? value : feedValue.trim();
        }
    }

    /**
     * Reads and writes a playlist as JSON in the app's private files. state may be set to
     * CANCELLED from another thread; a load then stops reading and the loader keeps CANCELLED.
     */
    public static class PlaylistLoader {

        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public volatile LoaderState state = LoaderState.PENDING;
        /** Modification time of the file last loaded or saved, in ms. */
        public long timestamp;

        private Playlist playlist;
        private String json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist p) {
            playlist = p;
        }

        /** Reads the file; FileNotFoundException if there is none. */
        public void load(Context c, String fileName) throws IOException {
            setState(LoaderState.RUNNING);
            try (InputStream in = c.openFileInput(fileName)) {
                timestamp = c.getFileStreamPath(fileName).lastModified();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; !isCancelled() && (n = in.read(buffer)) != -1; )
                    out.write(buffer, 0, n);
                json = out.toString(StandardCharsets.UTF_8.name());
                setState(LoaderState.DONE);
            } catch (IOException e) {
                setState(LoaderState.FAILED);
                throw e;
            }
        }

        /** Writes the playlist given to the constructor, through a temporary file. */
        public void save(Context c, String fileName) throws IOException {
            setState(LoaderState.RUNNING);
            try {
                if (playlist == null)
                    throw new IOException("no playlist to save");
                byte[] data = playlist.toJson().toString().getBytes(StandardCharsets.UTF_8);
                try (OutputStream out = c.openFileOutput(fileName + ".tmp", Context.MODE_PRIVATE)) {
                    out.write(data);
                }
                File file = c.getFileStreamPath(fileName);
                if (!c.getFileStreamPath(fileName + ".tmp").renameTo(file))
                    throw new IOException("cannot replace " + file);
                timestamp = file.lastModified();
                setState(LoaderState.DONE);
            } catch (IOException | JSONException e) {
                setState(LoaderState.FAILED);
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        /** The playlist read by load (or given to the constructor). */
        public Playlist getPlaylist(Context c) throws IOException {
            if (playlist == null) {
                if (json == null)
                    throw new IOException("no playlist loaded");
                try {
                    playlist = fromJson(new JSONObject(json));
                } catch (JSONException | IllegalArgumentException e) {
                    throw new IOException(e);
                }
            }
            return playlist;
        }

        /** A cancel is never overwritten. */
        private void setState(LoaderState newState) {
            if (state != LoaderState.CANCELLED)
                state = newState;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }
    }
}
