/*
 * Parses a SHOUTcast status page into listener counts, stream status, bitrate and song title, with
 * one shared instance for when nothing is known.
 */
package com.dorsaro.asmaul.husna.lengkap;

/**
 * What a SHOUTcast station reports about itself.
 */
final class TrackMetadata {

    private static final TrackMetadata EMPTY = new TrackMetadata();

    int currentListeners;
    int streamStatus;
    int peakListeners;
    int maxListeners;
    int uniqueListeners;
    int bitrate;
    /**
     * Starts empty, so the shared empty instance reports "" rather than null.
     */
    private String songTitle = "";

    /** The shared instance that stands for "no station data". */
    static TrackMetadata empty() {
        return EMPTY;
    }

    String getSongTitle() {
        return songTitle;
    }

    /**
     * Reads a SHOUTcast v1 status page (7.html), whose body is "current listeners, stream status,
     * peak listeners, max listeners, unique listeners, bitrate, song title"; the song title may
     * hold commas itself. Null when the page is not of that form.
     */
    static TrackMetadata fromStatusPage(String html) {
        // Tags are stripped first, and the split stops at seven parts, so commas after the sixth
        // stay in the title. For example, "<body>3,1,9,50,2,128,Foo, Bar</body>" gives the title
        // "Foo, Bar".
        String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        TrackMetadata metadata = new TrackMetadata();
        try {
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.streamStatus = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        metadata.songTitle = fields[6].trim();
        return metadata;
    }
}
