/*
 * Stand-in for the ad service's controller, which can't be had here. There is no ad service to
 * update, so update does nothing.
 */
package com.mivorio.dev516013.app667950;

final class AdController {

    private AdController() {
    }

    static void update() {
    }
}
