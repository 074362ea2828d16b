/*
 * Runs on the IntentService worker thread. It takes the map parcelled in the AUDIO_CACHE extra and
 * writes it with AudioCacheMap.write to the FILENAME file in private mode, replacing earlier
 * contents. It then broadcasts the outcome with the file name.
 */
package com.dorsaro.asmaul.husna.lengkap;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the cache map of its intent to the named file in the app's files, then broadcasts
 * SAVED or ERROR with the file name.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.dorsaro.asmaul.husna.lengkap.extra.FILENAME");
        AudioCacheMap cache = intent.getParcelableExtra("com.dorsaro.asmaul.husna.lengkap.extra.AUDIO_CACHE");
        String result = "com.dorsaro.asmaul.husna.lengkap.AudioCacheSaver.broadcast.SAVED";
        try {
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(fileName, MODE_PRIVATE)));
            try {
                cache.write(out);
            } finally {
                out.close();
            }
        } catch (IOException | RuntimeException e) {
            result = "com.dorsaro.asmaul.husna.lengkap.AudioCacheSaver.broadcast.ERROR";
        }
        sendBroadcast(new Intent(result).addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.dorsaro.asmaul.husna.lengkap.extra.FILENAME", fileName));
    }
}
