package com.mivorio.dev516013.app667950;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays a playlist.
 */
public class AudioService extends Service {

    /**
     * The names travel in the STATE extra of the state broadcasts and in saved preferences.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
