/*
 * Stand-in for the BLE library the app was written against (blessed-android 1.x), which no
 * registry serves: only the callbacks the app's DeviceRepository receives.
 */
package com.welie.blessed;

import android.bluetooth.BluetoothGattCharacteristic;

public abstract class BluetoothPeripheralCallback {
    /** A read result (status 0) or failure, or a notification. */
    public void onCharacteristicUpdate(BluetoothPeripheral peripheral, byte[] value,
            BluetoothGattCharacteristic characteristic, int status) {}

    public void onCharacteristicWrite(BluetoothPeripheral peripheral, byte[] value,
            BluetoothGattCharacteristic characteristic, int status) {}

    public void onNotificationStateUpdate(BluetoothPeripheral peripheral,
            BluetoothGattCharacteristic characteristic, int status) {}
}
