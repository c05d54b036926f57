/*
 * Application subclass that installs MultiDex in attachBaseContext, so secondary dex classes can
 * load before onCreate. onCreate then caches the resources and application context in static
 * fields and touches the settings and config holders and analytics, so they initialize at startup.
 */
package com.mivorio.dev516013.app667950;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

import com.squareup.a.a;

public class MivorioApplication extends AirBopApplication {
    private static Context appContext = null;
    private static Resources resources = null;
    private a libraryHandle = null;

    @Override protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    @Override public void onCreate() {
        super.onCreate();

        libraryHandle = a.a;
        resources = getResources();
        appContext = this.getApplicationContext();

        // Touch the singletons so they are created up front
        Settings2 settings = Settings2.Holder.INSTANCE;
        Analytics.init(); // Initialize the analytics

        Config config = Config.Holder.INSTANCE;
    }
}
