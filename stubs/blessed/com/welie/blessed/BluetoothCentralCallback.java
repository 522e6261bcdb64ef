/*
 * Stand-in for the BLE library the app was written against (blessed-android 1.x), which no
 * registry serves: only the callbacks the app's DeviceRepository receives.
 */
package com.welie.blessed;

import android.bluetooth.le.ScanResult;

public abstract class BluetoothCentralCallback {
    public void onConnectedPeripheral(BluetoothPeripheral peripheral) {}

    public void onConnectionFailed(BluetoothPeripheral peripheral, int status) {}

    public void onDisconnectedPeripheral(BluetoothPeripheral peripheral, int status) {}

    public void onDiscoveredPeripheral(BluetoothPeripheral peripheral, ScanResult scanResult) {}

    public void onScanFailed(int errorCode) {}
}
