/*
 * Plants a Timber debug tree, then initialises DeviceRepository, Storage and Logger with the
 * application once per process, before any activity runs.
 */
package com.garrivel.wirelessair;

import android.app.Application;

import core.wireless.control.Logger;
import core.wireless.control.data.DeviceRepository;
import core.wireless.control.data.Storage;

import timber.log.Timber;

public class WirelessAirApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        Timber.plant(new Timber.DebugTree());
        DeviceRepository.init(this);
        Storage.init(this);
        Logger.init(this);
    }
}
