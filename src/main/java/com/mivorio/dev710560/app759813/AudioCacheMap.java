package com.mivorio.dev710560.app759813;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.URLUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The cache entries by URL. It travels in intents (the listener stays behind) and is written to
 * and read from the cache files by AudioCacheSaver and AudioCacheLoader. The downloaded copies
 * live in the "AudioCache" folder of the app's external files dir (internal files dir if there is
 * no external storage), one file per URL.
 */
public class AudioCacheMap implements CacheStore, Parcelable {
    /** Stands for "no map"; AudioCacheService compares against it by identity. */
    public static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap();

    private final Map<String, CacheItem> items = new LinkedHashMap<>();
    private CacheStore.Listener listener;

    public AudioCacheMap() {
    }

    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key);
            items.put(key, item);
        }
        return item;
    }

    private void changed(String key, CacheItem.CacheState type) {
        CacheStore.Listener l = listener;
        if (l != null) l.onItemChanged(key, type);
    }

    @Override
    public String getName() {
        Context context = MivorioApplication.getAppContext();
        File dir = context.getExternalFilesDir(null);
        return new File(dir != null ? dir : context.getFilesDir(), "AudioCache").getAbsolutePath();
    }

    /** Replaces any earlier listener; null removes it. */
    @Override
    public void addListener(CacheStore.Listener listener) {
        this.listener = listener;
    }

    /** The entry for key, or a blank one if there is none. */
    @Override
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public synchronized void putInt(String key, int value) {
        entry(key).position = value;
    }

    @Override
    public void putIntTyped(String key, int value, CacheItem.CacheState type) {
        synchronized (this) {
            CacheItem item = entry(key);
            item.position = value;
            item.state = type;
        }
        changed(key, type);
    }

    @Override
    public void putTyped(String key, CacheItem.CacheState type) {
        synchronized (this) {
            entry(key).state = type;
        }
        changed(key, type);
    }

    @Override
    public synchronized void putString(String key, String value) {
        entry(key).path = value != null ? value : "";
    }

    @Override
    public synchronized void putBoolean(String key, boolean value) {
        entry(key).downloaded = value;
    }

    @Override
    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /** Whether a downloaded copy is kept for key. */
    @Override
    public synchronized boolean isStale(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    @Override
    public synchronized CacheItem.CacheState getType(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    /** The local path stored for key, or "". */
    @Override
    public synchronized String getText(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.path : "";
    }

    /** The file name of the local copy of key. */
    @Override
    public String getFileName(String key) {
        return new File(getUrl(key)).getName();
    }

    /**
     * The local file for a URL in the cache folder: a name-based UUID of the URL (unique per URL)
     * followed by the file name the URL suggests, e.g. ".../AudioCache/0f3c…-9a_07.wav".
     */
    @Override
    public String getUrl(String key) {
        String id = UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)).toString();
        return new File(getName(), id + "_" + URLUtil.guessFileName(key, null, null)).getAbsolutePath();
    }

    /** Writes the entries for AudioCacheSaver; read back by readFrom. */
    synchronized void writeTo(DataOutputStream out) throws IOException {
        out.writeInt(items.size());
        for (CacheItem item : items.values()) {
            out.writeUTF(item.url);
            out.writeUTF(item.state.name());
            out.writeBoolean(item.downloaded);
            out.writeInt(item.position);
            out.writeUTF(item.path);
        }
    }

    /**
     * Reads the entries written by writeTo, for AudioCacheLoader. An unknown state name throws
     * IllegalArgumentException.
     */
    static AudioCacheMap readFrom(DataInputStream in) throws IOException {
        AudioCacheMap map = new AudioCacheMap();
        for (int n = in.readInt(); n > 0; n--) {
            CacheItem item = map.entry(in.readUTF());
            item.state = CacheItem.CacheState.valueOf(in.readUTF());
            item.downloaded = in.readBoolean();
            item.position = in.readInt();
            item.path = in.readUTF();
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(items.size());
        for (CacheItem item : items.values()) {
            dest.writeString(item.url);
            dest.writeString(item.state.name());
            dest.writeInt(item.downloaded ? 1 : 0);
            dest.writeInt(item.position);
            dest.writeString(item.path);
        }
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel source) {
            AudioCacheMap map = new AudioCacheMap();
            for (int n = source.readInt(); n > 0; n--) {
                CacheItem item = map.entry(source.readString());
                item.state = CacheItem.CacheState.valueOf(source.readString());
                item.downloaded = source.readInt() != 0;
                item.position = source.readInt();
                item.path = source.readString();
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
