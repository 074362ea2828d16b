/*
 * Application class that installs MultiDex during attachBaseContext. In onCreate it creates a bus,
 * stores the resources and the application context in static fields, and reads holder INSTANCE
 * fields so that those singletons initialize before and after AdHelper.init.
 */
package com.dorsaro.asmaul.husna.lengkap;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

import com.squareup.otto.Bus;

public class AndromoApplication extends AirBopApplication {
    static Context appContext;
    private static Resources resources;
    private Bus sharedBus;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        sharedBus = new Bus();
        // These static fields stay null until onCreate runs, so code that reads them earlier gets
        // null.
        resources = getResources();
        appContext = getApplicationContext();

        // Load the startup singletons
        StartupRegistry startupRegistry = StartupRegistry.Holder.INSTANCE;

        // Initialize Ad Helper
        AdHelper.init();

        StartupManager startupManager = StartupManager.Holder.INSTANCE;
    }
}
