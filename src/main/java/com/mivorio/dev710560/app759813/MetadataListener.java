package com.mivorio.dev710560.app759813;

/** A lookup that reads a track's tags (AssetInfoTask, FileInfoTask). */
public interface MetadataListener extends TrackInfoTask {
}
