package com.mivorio.dev516013.app667950;

/**
 * The app's settings singleton, created up front by MivorioApplication.
 */
final class Settings2 {

    static final class Holder {
        static final Settings2 INSTANCE = new Settings2();
    }

    private Settings2() {
    }
}
