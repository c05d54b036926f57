/*
 * Stand-in for the push-messaging library's Application base class. The push server can't be had,
 * so this base registers for nothing and only keeps the Application lifecycle.
 */
package com.mivorio.dev516013.app667950;

import android.app.Application;

public class AirBopApplication extends Application {
}
