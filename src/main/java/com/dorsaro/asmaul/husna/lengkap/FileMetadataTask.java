/*
 * Opens a track with a MediaMetadataRetriever in the background and copies its artist, album and
 * year tags into a PodcastMetadata. On completion it hands that result to the listener, or reports
 * the failure with the source's text. Subclasses change only setDataSource, so they can feed the
 * retriever from another kind of source.
 */
package com.dorsaro.asmaul.husna.lengkap;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the artist, album and year tags of a track from its URI.
 */
class FileMetadataTask extends TrackInfoTask<PodcastMetadata> {

    private final FileMetadataListener listener;
    /**
     * Kept by doInBackground so that the error callback can name the source that failed.
     */
    private Object source;

    FileMetadataTask(FileMetadataListener listener) {
        this.listener = listener;
    }

    void setDataSource(MediaMetadataRetriever retriever, Object source) throws IOException {
        // Here the source is a path or URI string, and the empty header map adds no request
        // headers.
        retriever.setDataSource((String) source, new HashMap<String, String>());
    }

    @Override
    protected PodcastMetadata doInBackground(Object... sources) {
        source = sources[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            setDataSource(retriever, source);
            PodcastMetadata metadata = new PodcastMetadata();
            metadata.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            metadata.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            metadata.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            return metadata;
        } catch (IOException | RuntimeException e) {
            // Any failure, including a source of the wrong type, gives null, which onPostExecute
            // turns into the error callback.
            return null;
        } finally {
            try {
                // Release runs after success and failure alike, so the retriever is freed either
                // way.
                retriever.release();
            } catch (IOException ignored) {
                // Nothing is left to free.
            }
        }
    }

    @Override
    protected void onPostExecute(PodcastMetadata metadata) {
        if (metadata != null) {
            listener.onPodcastFileMetadataFetched(metadata);
        } else {
            listener.onPodcastFileMetadataError(R.string.error_getting_metadata, String.valueOf(source));
        }
    }
}
