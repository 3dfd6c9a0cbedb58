package com.mivorio.dev710560.app759813;

/** Receives the tags read by AssetInfoTask or FileInfoTask, on the UI thread. */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
