package com.mivorio.dev516013.app667950;

import android.media.MediaPlayer;

/**
 * The transport controls AudioService offers over its prepared player. A live stream has no
 * position to seek to.
 */
final class MediaControls {

    enum ControlAction { SEEK_TO }

    private final MediaPlayer player;
    private final boolean seekable;

    MediaControls(MediaPlayer player, boolean seekable) {
        this.player = player;
        this.seekable = seekable;
    }

    boolean supports(ControlAction action) {
        return action != ControlAction.SEEK_TO || seekable;
    }

    void seekTo(int msec) {
        player.seekTo(msec);
    }
}
