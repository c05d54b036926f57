/*
 * Serializes a cache map the caller sends as a parcelable extra into UTF-8 JSON through its toJson
 * method, writes it to a ".tmp" file beside the named file and renames it over that file.
 * AudioCacheLoader later reads the same name back. The result goes out as a broadcast that only
 * this app's package receives.
 */
package com.mivorio.dev516013.app667950;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes the AudioCacheMap in AUDIO_CACHE to the file FILENAME in the app's files folder and
 * broadcasts SAVED, CANCELLED (interrupted) or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev516013.app667950.extra.FILENAME");
        AudioCacheMap map = intent.getParcelableExtra("com.mivorio.dev516013.app667950.extra.AUDIO_CACHE");
        String action = "com.mivorio.dev516013.app667950.AudioCacheSaver.broadcast.ERROR";
        // Without a name or a map, nothing is written, but an ERROR broadcast is still sent,
        // carrying whatever name arrived, even null.
        if (filename != null && filename.length() > 0 && map != null) {
            // The map goes to a temporary file first, so a failed write leaves the old file whole.
            File file = new File(getFilesDir(), filename);
            File temp = new File(getFilesDir(), filename + ".tmp");
            try {
                OutputStream out = new FileOutputStream(temp);
                try {
                    out.write(map.toJson().toString().getBytes(StandardCharsets.UTF_8));
                } finally {
                    out.close();
                }
                // Only a successful rename yields SAVED. If the rename fails, the action stays
                // ERROR and the old file is left as it was.
                if (temp.renameTo(file))
                    action = "com.mivorio.dev516013.app667950.AudioCacheSaver.broadcast.SAVED";
            } catch (InterruptedIOException e) {
                action = "com.mivorio.dev516013.app667950.AudioCacheSaver.broadcast.CANCELLED";
            } catch (IOException | JSONException e) {
                action = "com.mivorio.dev516013.app667950.AudioCacheSaver.broadcast.ERROR";
            }
            // After a rename the temporary file is gone, so this delete does nothing. After a
            // failed write or rename, it removes the partial file.
            temp.delete();
        }
        Intent resultIntent = new Intent(action);
        resultIntent.addCategory("android.intent.category.DEFAULT");
        resultIntent.setPackage(getPackageName());
        // The name is echoed back so receivers can tell which save this result belongs to.
        resultIntent.putExtra("com.mivorio.dev516013.app667950.extra.FILENAME", filename);
        sendBroadcast(resultIntent);
    }
}
