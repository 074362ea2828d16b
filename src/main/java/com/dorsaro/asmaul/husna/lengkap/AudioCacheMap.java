/*
 * Keeps one CacheItem per source URI in insertion order and serves them through the
 * AudioCacheStore interface; lookups never create entries, while every setter does. The same
 * binary form serves both the file the loader and saver services exchange and the parcel. That
 * form is an entry count, then for each entry the URI, path, downloaded flag, state name, progress
 * and offset. Only status changes reach the listener.
 */
package com.dorsaro.asmaul.husna.lengkap;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache entries by source URI. It travels between the cache services as a parcel and is
 * stored in a file in the same form.
 */
class AudioCacheMap implements AudioCacheStore, Parcelable {

    static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * LinkedHashMap keeps insertion order, so write() emits entries in the order they were first
     * touched and read() restores that order.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();
    /**
     * Computed per instance from external storage, so every map, including one rebuilt from a
     * parcel or file, points at the same directory.
     */
    private final String cacheDir = new File(Environment.getExternalStorageDirectory(),
            "Android/data/com.dorsaro.asmaul.husna.lengkap/cache/audio").getPath();
    private StatusListener listener;

    /** The entry for the URI, made when it is missing. */
    private CacheItem entry(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    @Override
    public CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public void setListener(StatusListener listener) {
        this.listener = listener;
    }

    @Override
    public void setDownloaded(String fromUri, boolean isDownloaded) {
        entry(fromUri).downloaded = isDownloaded;
    }

    @Override
    public void setFilePath(String fromUri, String filePath) {
        entry(fromUri).filePath = filePath;
    }

    /** The listener hears of each change of status. */
    @Override
    public void setStatus(String fromUri, CacheItem.CacheState status) {
        CacheItem item = entry(fromUri);
        // Setting the current status again is a no-op, so the listener hears each transition once.
        if (item.status != status) {
            item.status = status;
            if (listener != null) {
                listener.onStatusChanged(fromUri, status);
            }
        }
    }

    @Override
    public void setProgress(String fromUri, int progress) {
        entry(fromUri).progress = progress;
    }

    @Override
    public void setStatusAndProgress(String fromUri, int progress, CacheItem.CacheState status) {
        // Progress is stored first, so a listener reacting to the status change already finds the
        // new progress in the entry.
        setProgress(fromUri, progress);
        setStatus(fromUri, status);
    }

    @Override
    public void setTrackOffset(String fromUri, int offset) {
        entry(fromUri).offset = offset;
    }

    @Override
    public String getCacheDirPath() {
        return cacheDir;
    }

    @Override
    public boolean hasFile(String fromUri) {
        CacheItem item = items.get(fromUri);
        // An entry marked downloaded but still holding the default empty path counts as having no
        // file.
        return item != null && item.downloaded && item.filePath.length() > 0;
    }

    @Override
    public boolean contains(String fromUri) {
        return items.containsKey(fromUri);
    }

    @Override
    public CacheItem.CacheState getStatus(String fromUri) {
        return getItem(fromUri).status;
    }

    @Override
    public String getFilePath(String fromUri) {
        return getItem(fromUri).filePath;
    }

    @Override
    public String getFileName(String fromUri) {
        return new File(getFilePath(fromUri)).getName();
    }

    /** Example: "http://host/a/b.mp3" gives the cache directory, the URI's hash and "_b.mp3". */
    @Override
    public String generateFileName(String url) {
        // The hex hash keeps copies of different URIs that share a last segment apart, e.g. two
        // "b.mp3" tracks on different hosts.
        return new File(cacheDir, Integer.toHexString(url.hashCode()) + "_" + AudioItem.getFilename(url)).getPath();
    }

    void write(DataOutputStream out) throws IOException {
        // Field order and types here must match read() exactly; changing either makes files
        // written earlier unreadable.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.filePath);
            out.writeBoolean(item.downloaded);
            // The state is stored by name, so renaming or removing a CacheState constant makes
            // valueOf throw when an older file is read.
            out.writeUTF(item.status.name());
            out.writeInt(item.progress);
            out.writeInt(item.offset);
        }
    }

    /**
     * A zero or negative count yields an empty map. entry() creates each item, and a repeated URI
     * overwrites the earlier entry's fields.
     */
    static AudioCacheMap read(DataInputStream in) throws IOException {
        AudioCacheMap map = new AudioCacheMap();
        for (int count = in.readInt(); count > 0; count--) {
            CacheItem item = map.entry(in.readUTF());
            item.filePath = in.readUTF();
            item.downloaded = in.readBoolean();
            item.status = CacheItem.CacheState.valueOf(in.readUTF());
            item.progress = in.readInt();
            item.offset = in.readInt();
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            write(new DataOutputStream(bytes));
        } catch (IOException e) {
            // writeUTF throws UTFDataFormatException, an IOException, for a string longer than
            // 65535 encoded bytes. It is rethrown unchecked because writeToParcel cannot throw
            // checked exceptions.
            throw new IllegalStateException(e);
        }
        // The whole map travels as one byte array, which CREATOR reads back with createByteArray.
        dest.writeByteArray(bytes.toByteArray());
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        public AudioCacheMap createFromParcel(Parcel in) {
            try {
                return read(new DataInputStream(new ByteArrayInputStream(in.createByteArray())));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
