package com.mivorio.dev516013.app667950;

/**
 * How the screens' player plays a track. STREAM plays the track from its source.
 */
public enum PlayerType {
    STREAM
}
