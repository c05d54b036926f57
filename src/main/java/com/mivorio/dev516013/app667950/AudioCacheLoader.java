package com.mivorio.dev516013.app667950;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;

/**
 * Reads the file FILENAME in the app's files folder into an AudioCacheMap and broadcasts LOADED
 * with FILENAME and the map in AUDIO_CACHE, or CANCELLED (interrupted) or ERROR with FILENAME.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev516013.app667950.extra.FILENAME");
        AudioCacheMap map = null;
        String action = "com.mivorio.dev516013.app667950.AudioCacheLoader.broadcast.ERROR";
        if (filename != null && filename.length() > 0) {
            File file = new File(getFilesDir(), filename);
            try {
                if (!file.exists()) {
                    // No file yet: the cache starts empty. It is LOADED all the same, so the
                    // service takes the name and saves to it later.
                    map = new AudioCacheMap();
                } else {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    InputStream in = new FileInputStream(file);
                    try {
                        byte[] buffer = new byte[8192];
                        for (int n; (n = in.read(buffer)) > 0; )
                            bytes.write(buffer, 0, n);
                    } finally {
                        in.close();
                    }
                    map = AudioCacheMap.fromJson(new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8)));
                }
                action = "com.mivorio.dev516013.app667950.AudioCacheLoader.broadcast.LOADED";
            } catch (InterruptedIOException e) {
                action = "com.mivorio.dev516013.app667950.AudioCacheLoader.broadcast.CANCELLED";
            } catch (IOException | JSONException e) {
                action = "com.mivorio.dev516013.app667950.AudioCacheLoader.broadcast.ERROR";
            }
        }
        Intent resultIntent = new Intent(action);
        resultIntent.addCategory("android.intent.category.DEFAULT");
        resultIntent.setPackage(getPackageName());
        resultIntent.putExtra("com.mivorio.dev516013.app667950.extra.FILENAME", filename);
        if (map != null)
            resultIntent.putExtra("com.mivorio.dev516013.app667950.extra.AUDIO_CACHE", map);
        sendBroadcast(resultIntent);
    }
}
