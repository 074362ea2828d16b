/*
 * Handles one intent at a time on IntentService's worker thread. It opens the track from the app's
 * assets or from its URL and writes it into the public folder for its sound type. From Android Q
 * on, the media store creates the row first and the bytes go to its URI; before Q, the file is
 * written first and then registered by its path.
 */
package com.dorsaro.asmaul.husna.lengkap;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track to external storage, adds it to the media store and makes it the default
 * ringtone, notification sound or alarm sound, as its intent's RingtoneManager type says. It
 * broadcasts RINGTONE_SET, or ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("com.dorsaro.asmaul.husna.lengkap.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.dorsaro.asmaul.husna.lengkap.SetRingtoneService.AUDIO_FOLDER");
        // When the extra is missing, the type falls back to TYPE_RINGTONE.
        int type = intent.getIntExtra("com.dorsaro.asmaul.husna.lengkap.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // The result starts as success and is replaced only in the catch block, so exactly one
        // broadcast is always sent.
        String result = "com.dorsaro.asmaul.husna.lengkap.SetRingtoneService.RINGTONE_SET";
        try {
            // Ringtone and notification each choose their own folder; every other type, alarm
            // included, uses the alarms folder.
            String directory = type == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_ALARMS;
            String name = AudioItem.getFilename(item.uri);
            InputStream in;
            // An asset path is taken relative to the folder extra when that extra is set; other
            // items are opened from their uri as a URL.
            if (item.isAsset()) {
                in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
            } else {
                in = new URL(item.uri).openStream();
            }

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // Exactly one of the three flags is true for the ringtone, notification or alarm type,
            // and IS_MUSIC is always false.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);
            ContentResolver resolver = getContentResolver();
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The media store makes the file in the shared folder of that sound type.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                // A null URI means no row was created, so there would be nothing to write the
                // bytes to.
                if (uri == null) {
                    throw new IOException("Not added to the media store: " + name);
                }
                copy(in, resolver.openOutputStream(uri));
            } else {
                // Before Q the file is written first, so that DATA can point the new media store
                // row at a path that already exists.
                File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
                // mkdirs creates the shared folder if it is missing; if it fails, opening the
                // FileOutputStream throws an IOException, which ends in ERROR.
                file.getParentFile().mkdirs();
                copy(in, new FileOutputStream(file));
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            }
            // A SecurityException here, like any other RuntimeException, ends in the ERROR
            // broadcast.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (IOException | RuntimeException e) {
            result = "com.dorsaro.asmaul.husna.lengkap.SetRingtoneService.ERROR";
        }
        // Sent after success and failure alike; only the action tells the two apart.
        sendBroadcast(new Intent(result).addCategory(Intent.CATEGORY_DEFAULT));
    }

    /**
     * Takes ownership of both streams: the finally block closes them even when a read or a write
     * throws.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
            in.close();
        }
    }
}
