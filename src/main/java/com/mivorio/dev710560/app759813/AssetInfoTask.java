/*
 * AsyncTask that reads media tags from the first AssetFileDescriptor given to execute on a
 * background thread and hands a TrackInfo to a TrackInfoCallback on the main thread.
 * doInBackground calls extractMetadata, onPostExecute forwards the result unless the task was
 * cancelled or the listener is null, and onCancelled clears the listener so no callback follows
 * cancellation.
 */
package com.mivorio.dev710560.app759813;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

public final class AssetInfoTask extends AsyncTask
  implements MetadataListener
{
  private TrackInfoCallback listener;

  public AssetInfoTask(TrackInfoCallback cb)
  {
    this.listener = cb;
  }

  private static TrackInfo extractMetadata(AssetFileDescriptor[] filedesc)
  {
    // A null first descriptor yields an empty TrackInfo without creating a retriever; an empty
    // array throws ArrayIndexOutOfBoundsException here instead.
    if (filedesc[0] == null)
      return TrackInfo.empty();
    MediaMetadataRetriever mmr = new MediaMetadataRetriever();

      try {
        AssetFileDescriptor descriptor = filedesc[0];
        // Start offset and length limit reading to this asset's region of the packaged file.
        mmr.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
        // falls back to the album artist when no artist is set
        return new TrackInfo.MetadataBuilder().title(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE))
          .artist(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) != null
              ? mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST)
              : mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST))
          .album(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
          .year(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR))
          .duration(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))
          .genre(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE))
          .build();
      } catch (IllegalArgumentException e) {
        e.printStackTrace();
      }
      catch (RuntimeException rte) {
        rte.printStackTrace();
      }
      finally {
        try {
          // Runs whether extraction returned or threw, so the retriever is released on every path.
          mmr.release();
        } catch (java.io.IOException e) {
          e.printStackTrace();
        }
      }

    // Reached only after a caught exception, so callers get an empty TrackInfo rather than null.
    return TrackInfo.empty();
  }

  @Override
  protected final Object doInBackground(Object[] params) {
    return extractMetadata((AssetFileDescriptor[])params);
  }

  @Override
  protected final void onCancelled() {
    this.listener = null;
  }

  @Override
  protected final void onPostExecute(Object track) {
    TrackInfo t = (TrackInfo)track;
    if ((!isCancelled()) && (this.listener != null))
      this.listener.onTrackInfo(t);
  }
}
