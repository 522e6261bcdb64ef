/*
 * Stand-in for the BLE library the app was written against (blessed-android 1.x), which no
 * registry serves. A remote device over android.bluetooth.BluetoothGatt: connects and discovers
 * services, then runs one queued read, write or notification change at a time; every result is
 * delivered on the handler.
 */
package com.welie.blessed;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;

import java.util.LinkedList;
import java.util.Queue;
import java.util.UUID;

public class BluetoothPeripheral {
    /** Client characteristic configuration descriptor, written to switch notifications. */
    public static final UUID CCC_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final Context context;
    private final BluetoothDevice device;
    private final BluetoothCentralCallback centralCallback;
    private final Handler handler;
    private final Queue<Runnable> commands = new LinkedList<>();
    private BluetoothPeripheralCallback callback;
    private BluetoothGatt gatt;
    private int state = BluetoothProfile.STATE_DISCONNECTED;
    private boolean busy;

    BluetoothPeripheral(Context context, BluetoothDevice device, BluetoothCentralCallback centralCallback, Handler handler) {
        this.context = context;
        this.device = device;
        this.centralCallback = centralCallback;
        this.handler = handler;
    }

    public String getName() {
        return device.getName();
    }

    public String getAddress() {
        return device.getAddress();
    }

    public int getState() {
        return state;
    }

    public BluetoothGattService getService(UUID service) {
        return gatt == null ? null : gatt.getService(service);
    }

    public BluetoothGattCharacteristic getCharacteristic(UUID service, UUID characteristic) {
        BluetoothGattService gattService = getService(service);
        return gattService == null ? null : gattService.getCharacteristic(characteristic);
    }

    /**
     * Unlike blessed, which returns false for a characteristic without the read property, this
     * stub queues the read whatever the characteristic's properties are. It reports a failure
     * through onCharacteristicUpdate only when the platform call refuses it.
     */
    public boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
        return enqueue(() -> {
            if (!gatt.readCharacteristic(characteristic)) {
                completed(() -> callback.onCharacteristicUpdate(this, null, characteristic, BluetoothGatt.GATT_FAILURE));
            }
        });
    }

    /**
     * Likewise, the write is queued without blessed's check that the characteristic supports the
     * requested write type.
     */
    public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] value, int writeType) {
        byte[] copy = value.clone();
        return enqueue(() -> {
            characteristic.setValue(copy);
            characteristic.setWriteType(writeType);
            if (!gatt.writeCharacteristic(characteristic)) {
                completed(() -> callback.onCharacteristicWrite(this, copy, characteristic, BluetoothGatt.GATT_FAILURE));
            }
        });
    }

    /**
     * Blessed writes the indication value to a characteristic that indicates rather than notifies,
     * and returns false when a characteristic can do neither or has no configuration descriptor.
     * This stub always writes the notification value and reports a missing descriptor as a failed
     * onNotificationStateUpdate instead.
     */
    public boolean setNotify(BluetoothGattCharacteristic characteristic, boolean enable) {
        return enqueue(() -> {
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CCC_DESCRIPTOR);
            if (descriptor == null || !gatt.setCharacteristicNotification(characteristic, enable)) {
                completed(() -> callback.onNotificationStateUpdate(this, characteristic, BluetoothGatt.GATT_FAILURE));
                return;
            }
            descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            if (!gatt.writeDescriptor(descriptor)) {
                completed(() -> callback.onNotificationStateUpdate(this, characteristic, BluetoothGatt.GATT_FAILURE));
            }
        });
    }

    void connect(boolean autoConnect, BluetoothPeripheralCallback callback) {
        this.callback = callback;
        closeGatt();
        state = BluetoothProfile.STATE_CONNECTING;
        gatt = device.connectGatt(context, autoConnect, gattCallback, BluetoothDevice.TRANSPORT_LE);
    }

    /**
     * A live connection is disconnected and reported as such; an attempt still pending is dropped
     * without a report.
     */
    void cancelConnection() {
        if (state == BluetoothProfile.STATE_CONNECTED) {
            gatt.disconnect();
        } else {
            closeGatt();
            state = BluetoothProfile.STATE_DISCONNECTED;
        }
    }

    private void closeGatt() {
        if (gatt != null) {
            gatt.close();
            gatt = null;
        }
        commands.clear();
        busy = false;
    }

    private boolean enqueue(Runnable command) {
        if (state != BluetoothProfile.STATE_CONNECTED) {
            return false;
        }
        commands.add(command);
        next();
        return true;
    }

    private void next() {
        if (!busy && gatt != null && !commands.isEmpty()) {
            busy = true;
            commands.poll().run();
        }
    }

    /** Delivers a command's result, then starts the next command. */
    private void completed(Runnable result) {
        handler.post(() -> {
            busy = false;
            result.run();
            next();
        });
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (g != gatt) {
                return; // a connection that was already dropped
            }
            if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                state = BluetoothProfile.STATE_CONNECTED;
                // A device that offers no services still counts as connected, as an unknown one
                if (!g.discoverServices()) {
                    handler.post(() -> centralCallback.onConnectedPeripheral(BluetoothPeripheral.this));
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                boolean wasConnected = state == BluetoothProfile.STATE_CONNECTED;
                closeGatt();
                state = BluetoothProfile.STATE_DISCONNECTED;
                handler.post(() -> {
                    if (wasConnected) {
                        centralCallback.onDisconnectedPeripheral(BluetoothPeripheral.this, status);
                    } else {
                        centralCallback.onConnectionFailed(BluetoothPeripheral.this, status);
                    }
                });
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            // The discovery status is ignored here, so a failed discovery still reports the
            // peripheral as connected, whereas blessed disconnects when discovery fails.
            if (g == gatt) {
                handler.post(() -> centralCallback.onConnectedPeripheral(BluetoothPeripheral.this));
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            if (g == gatt) {
                completed(() -> callback.onCharacteristicUpdate(BluetoothPeripheral.this, value, characteristic, status));
            }
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            onCharacteristicRead(g, characteristic, characteristic.getValue(), status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            if (g == gatt) {
                byte[] value = characteristic.getValue();
                completed(() -> callback.onCharacteristicWrite(BluetoothPeripheral.this, value, characteristic, status));
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            if (g == gatt) {
                completed(() -> callback.onNotificationStateUpdate(BluetoothPeripheral.this, descriptor.getCharacteristic(), status));
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value) {
            if (g == gatt) {
                handler.post(() -> callback.onCharacteristicUpdate(BluetoothPeripheral.this, value, characteristic, BluetoothGatt.GATT_SUCCESS));
            }
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            onCharacteristicChanged(g, characteristic, characteristic.getValue());
        }
    };
}
