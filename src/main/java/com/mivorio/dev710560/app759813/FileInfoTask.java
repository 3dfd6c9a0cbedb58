package com.mivorio.dev710560.app759813;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track that is not bundled: a local file path or an http(s) URL. The result
 * goes to the callback on the UI thread, TrackInfo.empty() when no tags could be read; a cancelled
 * task reports nothing.
 */
public final class FileInfoTask extends AsyncTask<String, Void, TrackInfo> implements MetadataListener {

    private TrackInfoCallback listener;

    public FileInfoTask(TrackInfoCallback cb) {
        this.listener = cb;
    }

    @Override
    protected TrackInfo doInBackground(String... params) {
        String uri = params[0];
        if (uri == null) {
            return TrackInfo.empty();
        }
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                mmr.setDataSource(uri, new HashMap<>());
            } else {
                mmr.setDataSource(uri);
            }
            // the same keys as AssetInfoTask: artist falls back to the album artist
            String artist = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            return new TrackInfo.MetadataBuilder()
                    .title(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE))
                    .artist(artist != null ? artist : mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST))
                    .album(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
                    .year(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR))
                    .duration(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))
                    .genre(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE))
                    .build();
        } catch (RuntimeException e) {
            e.printStackTrace();
            return TrackInfo.empty();
        } finally {
            try {
                mmr.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onCancelled() {
        listener = null;
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        if (!isCancelled() && listener != null) {
            listener.onTrackInfo(info);
        }
    }
}
