/*
 * An immutable track description, built with the nested Builder and passed between components as a
 * parcel. Equality compares every field, while the hash uses only the URI, so equal items always
 * hash alike. Type records whether the track is an asset, a web file or a stream, and the helper
 * methods classify the URI.
 */
package com.dorsaro.asmaul.husna.lengkap;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist.
 */
public class AudioItem implements Parcelable {

    /** Where a track comes from; the names are the ones the track-types arrays hold. */
    public enum Type {
        /** A file bundled in the playlist's asset folder. */
        ASSET,
        /** A file on the web, played from its URI or from a cached copy. */
        FILE,
        /** A live stream. */
        STREAM;

        boolean isStream() {
            return this == STREAM;
        }
    }

    /**
     * Built from an empty Builder, so every field, type included, is null.
     */
    private static final AudioItem EMPTY = new Builder().build();

    final String title;
    final String description;
    final String uri;
    final String album;
    final String artist;
    final String year;
    final Type type;

    private AudioItem(Builder builder) {
        title = builder.title;
        description = builder.description;
        uri = builder.uri;
        album = builder.album;
        artist = builder.artist;
        year = builder.year;
        type = builder.type;
    }

    /** The shared item with no fields set. */
    static AudioItem empty() {
        return EMPTY;
    }

    /** True when both items exist and name the same URI. */
    static boolean matches(AudioItem a, AudioItem b) {
        // Only the URI counts, so two items with different titles still match. A null URI never
        // matches, not even another null.
        return a != null && b != null && a.uri != null && a.uri.equals(b.uri);
    }

    /** The last segment of a path or URI: "http://host/a/b.mp3" gives "b.mp3". */
    static String getFilename(String uri) {
        // A string with no slash comes back whole: lastIndexOf returns -1, so the substring starts
        // at 0.
        return uri.substring(uri.lastIndexOf('/') + 1);
    }

    boolean hasWebUri() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    boolean isAsset() {
        return type == Type.ASSET;
    }

    /** Only files from the web can be downloaded to the cache. */
    boolean isDownloadable() {
        // The type is not consulted, so any item with an http or https URI counts as downloadable,
        // a STREAM one included.
        return hasWebUri();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return NullSafeEquals.equal(title, other.title) && NullSafeEquals.equal(description, other.description)
                && NullSafeEquals.equal(uri, other.uri) && NullSafeEquals.equal(album, other.album)
                && NullSafeEquals.equal(artist, other.artist) && NullSafeEquals.equal(year, other.year)
                && type == other.type;
    }

    @Override
    public int hashCode() {
        // Consistent with equals, because equal items share a URI. Items differing only in other
        // fields collide, which the contract allows.
        return uri != null ? uri.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(uri);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
        // The type goes as its name or null. CREATOR reads the fields back in this exact order, so
        // both must change together.
        dest.writeString(type != null ? type.name() : null);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        public AudioItem createFromParcel(Parcel in) {
            Builder builder = new Builder();
            builder.title = in.readString();
            builder.description = in.readString();
            builder.uri = in.readString();
            builder.album = in.readString();
            builder.artist = in.readString();
            builder.year = in.readString();
            String typeName = in.readString();
            // valueOf throws IllegalArgumentException for a name no constant has.
            builder.type = typeName != null ? Type.valueOf(typeName) : null;
            return builder.build();
        }

        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    static final class Builder {
        String title;
        String description;
        String uri;
        String album;
        String artist;
        String year;
        Type type;

        AudioItem build() {
            return new AudioItem(this);
        }
    }
}
