/*
 * Stand-in for the BLE library the app was written against (blessed-android 1.x), which no
 * registry serves. Only the members the app calls, working over android.bluetooth: scanning by
 * advertised name, connecting and cancelling; results arrive on the given handler.
 */
package com.welie.blessed;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BluetoothCentral {
    private final Context context;
    private final BluetoothCentralCallback callback;
    private final Handler handler;
    private final Map<String, BluetoothPeripheral> peripherals = new HashMap<>();
    private ScanCallback scanCallback;

    public BluetoothCentral(Context context, BluetoothCentralCallback callback, Handler handler) {
        this.context = context;
        this.callback = callback;
        this.handler = handler;
    }

    /** Scans for devices advertising one of the names; each one found is reported once per result. */
    public void scanForPeripheralsWithNames(String[] names) {
        stopScan();
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        if (scanner == null) {
            // Bluetooth is off
            handler.post(() -> callback.onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR));
            return;
        }
        List<ScanFilter> filters = new ArrayList<>();
        for (String name : names) {
            filters.add(new ScanFilter.Builder().setDeviceName(name).build());
        }
        scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                BluetoothPeripheral peripheral = getPeripheral(result.getDevice().getAddress());
                handler.post(() -> callback.onDiscoveredPeripheral(peripheral, result));
            }

            @Override
            public void onScanFailed(int errorCode) {
                handler.post(() -> callback.onScanFailed(errorCode));
            }
        };
        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        scanner.startScan(filters, settings, scanCallback);
    }

    public void stopScan() {
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        if (scanCallback != null && scanner != null) {
            scanner.stopScan(scanCallback);
        }
        scanCallback = null;
    }

    /** One peripheral object per address, so callers can compare them. */
    public BluetoothPeripheral getPeripheral(String address) {
        BluetoothPeripheral peripheral = peripherals.get(address);
        if (peripheral == null) {
            peripheral = new BluetoothPeripheral(context,
                    BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address), callback, handler);
            peripherals.put(address, peripheral);
        }
        return peripheral;
    }

    /**
     * Connects again even when this peripheral is already connected or connecting, where the
     * library ignores the call.
     */
    public void connectPeripheral(BluetoothPeripheral peripheral, BluetoothPeripheralCallback peripheralCallback) {
        peripheral.connect(false, peripheralCallback);
    }

    /** Connects whenever the device is next in range, as after it restarts. */
    public void autoConnectPeripheral(BluetoothPeripheral peripheral, BluetoothPeripheralCallback peripheralCallback) {
        peripheral.connect(true, peripheralCallback);
    }

    public void cancelConnection(BluetoothPeripheral peripheral) {
        peripheral.cancelConnection();
    }
}
