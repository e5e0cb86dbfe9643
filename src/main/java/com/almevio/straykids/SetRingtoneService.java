/*
 * Each intent runs on the IntentService worker thread. The service reads the AudioItem, the asset
 * folder and the sound type from the extras. copyOut writes the audio into the public directory
 * for that type. onHandleIntent then inserts a MediaStore row with the matching flag and, when the
 * insert returns a Uri, makes it the default for that type. A broadcast goes out for every intent:
 * RINGTONE_SET on success, otherwise ERROR.
 */
package com.almevio.straykids;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track's audio (an asset, the cached copy or the remote file) to the public folder of
 * its sound type, registers it in MediaStore and makes it the default ringtone, notification sound
 * or alarm. Answers with the local broadcast RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    public static final String AUDIO_ITEM = "com.almevio.straykids.SetRingtoneService.AUDIO_ITEM";
    public static final String AUDIO_FOLDER = "com.almevio.straykids.SetRingtoneService.AUDIO_FOLDER";
    public static final String RINGTONE_TYPE = "com.almevio.straykids.SetRingtoneService.RINGTONE_TYPE";
    public static final String RINGTONE_SET = "com.almevio.straykids.SetRingtoneService.RINGTONE_SET";
    public static final String ERROR = "com.almevio.straykids.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        // With no type extra, the sound becomes the ringtone.
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // Starts as ERROR, and only a non-null insert Uri changes it. Any thrown exception or a
        // null Uri therefore reports ERROR.
        String result = ERROR;
        try {
            File file = copyOut(item, folder, type);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // The MIME type comes from the extension of the item's URI and is null when
            // MimeTypeMap does not know the extension.
            values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(item.uri)));
            // Exactly one of the three flags is true for the three known types. Any other type
            // leaves all three false.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (uri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                result = RINGTONE_SET;
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        // LocalBroadcastManager matches categories like an IntentFilter, so a receiver's filter
        // has to include CATEGORY_DEFAULT.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result).addCategory(Intent.CATEGORY_DEFAULT));
    }

    private File copyOut(AudioItem item, String folder, int type) throws IOException {
        InputStream in;
        // Asset paths are relative to the folder. For example, folder "audio" with uri "a.mp3"
        // opens "audio/a.mp3", while a null or empty folder opens "a.mp3" at the assets root.
        if (item.isAsset()) {
            String path = item.uri;
            if (folder != null && folder.length() > 0)
                path = folder + "/" + path;
            in = getAssets().open(path);
        } else {
            // A cached copy is read in preference to opening the remote URL.
            String cachedPath = AudioService.getCachedPath(item.uri);
            in = cachedPath != null ? new FileInputStream(cachedPath) : new URL(item.uri).openStream();
        }
        // Alarm goes to Alarms and notification to Notifications. Any other type, ringtone
        // included, goes to Ringtones.
        String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        dir.mkdirs();
        // The file takes the last path segment of the URI as its name, and FileOutputStream
        // overwrites any existing file with that name.
        File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());
        // Try-with-resources closes both streams even when reading or writing throws, and the
        // exception then reaches onHandleIntent.
        try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int n;
            // read returns -1 at end of stream, which ends the loop.
            while ((n = input.read(buffer)) > 0)
                out.write(buffer, 0, n);
        }
        return file;
    }
}
