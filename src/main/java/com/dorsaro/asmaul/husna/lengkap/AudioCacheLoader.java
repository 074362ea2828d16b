/*
 * Runs on the IntentService worker thread, one request at a time. It opens the file named by the
 * FILENAME extra, decodes it with AudioCacheMap.read and answers with a broadcast carrying the
 * file name and the map. Callers tell success from failure only by the broadcast's action.
 */
package com.dorsaro.asmaul.husna.lengkap;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache map from the named file in the app's files and broadcasts it with LOADED; a
 * file that does not exist yet gives an empty map. A file that cannot be read gives ERROR.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.dorsaro.asmaul.husna.lengkap.extra.FILENAME");
        Intent result = new Intent("com.dorsaro.asmaul.husna.lengkap.AudioCacheLoader.broadcast.LOADED");
        AudioCacheMap cache;
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(fileName)));
            try {
                cache = AudioCacheMap.read(in);
            } finally {
                in.close();
            }
        } catch (FileNotFoundException e) {
            cache = new AudioCacheMap();
        } catch (IOException | RuntimeException e) {
            cache = null;
            result.setAction("com.dorsaro.asmaul.husna.lengkap.AudioCacheLoader.broadcast.ERROR");
        }
        sendBroadcast(result.addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.dorsaro.asmaul.husna.lengkap.extra.FILENAME", fileName)
                .putExtra("com.dorsaro.asmaul.husna.lengkap.extra.AUDIO_CACHE", cache));
    }
}
