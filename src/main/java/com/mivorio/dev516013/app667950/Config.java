package com.mivorio.dev516013.app667950;

/**
 * The app's configuration singleton, created up front by MivorioApplication.
 */
final class Config {

    static final class Holder {
        static final Config INSTANCE = new Config();
    }

    private Config() {
    }
}
