/*
 * Reuses FileMetadataTask's tag reading for a bundled asset: the task's source must be an
 * AssetFileDescriptor, and only the way the retriever is fed differs.
 */
package com.dorsaro.asmaul.husna.lengkap;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset track from its file descriptor.
 */
final class FileMetadataFromAssetsTask extends FileMetadataTask {

    FileMetadataFromAssetsTask(FileMetadataListener listener) {
        super(listener);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, Object source) throws IOException {
        AssetFileDescriptor fd = (AssetFileDescriptor) source;
        try {
            // The offset and length are passed because the asset fills only a slice of the
            // descriptor's file, and the descriptor is closed whether or not this call succeeds.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        } finally {
            fd.close();
        }
    }
}
