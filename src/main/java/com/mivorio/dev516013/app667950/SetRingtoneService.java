/*
 * Takes an AudioItem, an optional asset folder and a RingtoneManager type from its intent extras
 * and turns them into a default system sound. onHandleIntent runs on the service's worker thread.
 * It opens the source stream, builds the MediaStore columns and writes the bytes through copy. It
 * writes the bytes either into a row the MediaStore created (Q and later) or into a file it then
 * registers (earlier versions), and sets that row as the default. The result action starts as
 * ERROR and becomes RINGTONE_SET only after every step has succeeded.
 */
package com.mivorio.dev516013.app667950;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification or alarm sound. The track (a bundled asset in
 * the playlist folder, or a remote file) is copied into the matching public folder, added to the
 * MediaStore and set as the default of its type; RINGTONE_SET or ERROR is broadcast when done.
 */
public class SetRingtoneService extends IntentService {

    private static final String TAG = "SetRingtoneService";

    public SetRingtoneService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("com.mivorio.dev516013.app667950.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.mivorio.dev516013.app667950.SetRingtoneService.AUDIO_FOLDER");
        // Without the extra the type is a ringtone, which also selects the ringtones folder and
        // the IS_RINGTONE flag below.
        int type = intent.getIntExtra("com.mivorio.dev516013.app667950.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Any exception in the try leaves this value unchanged, so a failure at any step is
        // broadcast as ERROR.
        String result = "com.mivorio.dev516013.app667950.SetRingtoneService.ERROR";
        try {
            // Alarm and notification pick their own folders; every other type value, TYPE_RINGTONE
            // included, falls through to the ringtones folder.
            String folderName = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
            String name = Uri.parse(item.url).getLastPathSegment();
            // Asset URLs are relative to the playlist folder: folder "Audio194412" with url
            // "track1.wav" opens "Audio194412/track1.wav", while a null or empty folder opens the
            // url as it is.
            String assetPath = folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url;
            // The source is opened before anything is written, so a missing asset or an
            // unreachable URL fails before any MediaStore row or file exists.
            InputStream in = item.isAsset() ? getAssets().open(assetPath) : new URL(item.url).openStream();

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // One flag is true for each of the three known types; for any other type all three are
            // false even though the ringtones folder is used.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            ContentResolver resolver = getContentResolver();
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Under scoped storage the MediaStore makes the file in the public folder and
                // hands out a stream to fill it.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, folderName);
                // The row exists before its bytes do; copy then fills the file the MediaStore made
                // for it.
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                copy(in, resolver.openOutputStream(uri));
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(folderName);
                // The result of mkdirs is not checked; if the folder can't be made, the
                // FileOutputStream throws and ERROR is broadcast.
                dir.mkdirs();
                File file = new File(dir, name);
                // Below Q the file is complete before its path goes into DATA and the row is
                // inserted, so the row never points at a partial file.
                copy(in, new FileOutputStream(file));
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            }
            // A RuntimeException thrown here, such as a refused settings write, is caught below
            // like any other failure.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = "com.mivorio.dev516013.app667950.SetRingtoneService.RINGTONE_SET";
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "Could not set " + item.url, e);
        }
        // Sent on success and failure alike; setPackage limits delivery to this app's receivers.
        sendBroadcast(new Intent(result).setPackage(getPackageName()));
    }

    /**
     * Reads in 8192-byte chunks until read returns -1. The try-with-resources closes both streams
     * even when a read or write throws, so the caller hands both streams over to this method.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try (InputStream input = in; OutputStream output = out) {
            byte[] buffer = new byte[8192];
            for (int n; (n = input.read(buffer)) != -1; ) {
                output.write(buffer, 0, n);
            }
        }
    }
}
