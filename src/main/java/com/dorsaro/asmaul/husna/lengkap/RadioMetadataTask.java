/*
 * Takes a stream URL, asks the same host and port for the station's status page, reads up to about
 * 16 KB of it and lets TrackMetadata.fromStatusPage parse it. When the fetch finishes, the result
 * goes to the listener. A null result, from any I/O failure or from the parser, is reported as an
 * error with the stream URL.
 */
package com.dorsaro.asmaul.husna.lengkap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the status page of the SHOUTcast station behind a stream URL.
 */
final class RadioMetadataTask extends TrackInfoTask<TrackMetadata> {

    /** The same callback in another form: metadata, or the stream URL and a code on failure. */
    interface Listener {
        void onMetadata(TrackMetadata md);

        void onError(String url, int code);
    }

    private final RadioMetadataListener listener;
    /**
     * Set by doInBackground so that onPostExecute can name the URL in the error callback.
     */
    private String streamUrl;

    RadioMetadataTask(RadioMetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(Object... urls) {
        streamUrl = (String) urls[0];
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(streamUrl);
            // Only the protocol, host and port are kept. getPort gives -1 when the URL has no
            // port, and the new URL then uses the protocol's default port.
            connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
            // The station answers a browser with the status page and other clients with audio.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Each timeout is 10 seconds, so a station that stays silent ends in the error
            // callback rather than holding the task.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            // The size check runs after each read, so the page stops growing once it holds 16384
            // bytes or more. With 1024-byte reads it can reach at most 16383 + 1024 = 17407 bytes.
            while ((count = in.read(buffer)) != -1 && page.size() < 16384) {
                page.write(buffer, 0, count);
            }
            in.close();
            return TrackMetadata.fromStatusPage(page.toString("UTF-8"));
        } catch (IOException e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        if (metadata != null) {
            listener.onRadioStationMetadataFetched(metadata);
        } else {
            listener.onRadioStationMetadataError(R.string.unable_to_get_track_info, streamUrl);
        }
    }
}
