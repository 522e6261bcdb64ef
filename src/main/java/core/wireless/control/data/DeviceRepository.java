/*
 * Keeps the app's single Bluetooth LE link in one shared instance and turns each GATT read, write
 * and notification switch into an RxJava source. Each request queues its emitter under the
 * characteristic's UUID and then asks the peripheral; the peripheral callback takes the oldest
 * emitter for that UUID when the answer arrives, and failRequests empties every queue when the
 * link drops. Connection callbacks update state, which setState passes to the optional
 * StatePublisher, and an unexpected drop is followed by an automatic reconnect unless disconnect()
 * marked it as wanted. init must run before any static method, since they all go through instance.
 */
package core.wireless.control.data;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.welie.blessed.BluetoothCentral;
import com.welie.blessed.BluetoothCentralCallback;
import com.welie.blessed.BluetoothPeripheral;
import com.welie.blessed.BluetoothPeripheralCallback;

import core.wireless.control.ConnectionState;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.CompletableEmitter;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.core.SingleEmitter;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeUnit;

/**
 * The one connection to a manifold or remote, and its GATT requests as Rx sources.
 *
 * <p>Devices: a manifold advertises as "WirelessAir", a handheld remote as "WARemote". Pressures go
 * over the air in tenths of PSI, 16-bit big-endian, left then right; versions and counters are
 * 32-bit big-endian. A device in its bootloader offers the update data characteristic. An update
 * writes to the control characteristic {1} (restart into the bootloader), then in the bootloader
 * {2, image (0 bootloader, 1 firmware), size as 4 bytes}, the image in pieces to the data
 * characteristic, and {3} to finish, after which the device restarts with the new firmware.
 */
public class DeviceRepository {
    public static DeviceRepository instance;

    public static final UUID PRIMARY_SERVICE = uuid("1000");
    /** One byte per StatusFlag (notify). */
    public static final UUID STATUS_CHARACTERISTIC = uuid("1001");
    /** The measured pressure (notify). */
    public static final UUID PRESSURE_CHARACTERISTIC = uuid("1002");
    public static final UUID CONFIG_SERVICE = uuid("2000");
    /**
     * Settings share the config service, so SETTINGS_SERVICE and CONFIG_SERVICE are the same UUID.
     */
    public static final UUID SETTINGS_SERVICE = CONFIG_SERVICE;
    /** The target pressure the device moves toward. */
    public static final UUID PRESSURE_CONFIG_CHARACTERISTIC = uuid("2001");
    /** The bag limits, low then high PSI, one byte each. */
    public static final UUID LIMITS_CHARACTERISTIC = uuid("2002");
    /**
     * The bag type is stored in the limits characteristic, so both names address the same two
     * bytes.
     */
    public static final UUID BAG_TYPE_CHARACTERISTIC = LIMITS_CHARACTERISTIC;
    public static final UUID DUTY_CYCLE_CHARACTERISTIC = uuid("2003");
    public static final UUID PRESET_SERVICE = uuid("3000");
    /** Written: one preset {code, left, right}; read: the three presets in that form. */
    public static final UUID PRESET_CHARACTERISTIC = uuid("3001");
    public static final UUID TROUBLESHOOT_SERVICE = uuid("4000");
    /** The active faults, in the form of the status. */
    public static final UUID FAULTS_CHARACTERISTIC = uuid("4001");
    public static final UUID USAGE_COMPRESSOR_RUNTIME_CHARACTERISTIC = uuid("4011");
    public static final UUID USAGE_COMPRESSOR_CYCLES_CHARACTERISTIC = uuid("4012");
    public static final UUID USAGE_VALVE_CYCLES_CHARACTERISTIC = uuid("4013");
    public static final UUID USAGE_PRESET_RECALLS_CHARACTERISTIC = uuid("4014");
    public static final UUID DEVICE_INFO_SERVICE = uuid("5000");
    public static final UUID FIRMWARE_VERSION_CHARACTERISTIC = uuid("5001");
    public static final UUID BOOTLOADER_VERSION_CHARACTERISTIC = uuid("5002");
    public static final UUID UPDATE_SERVICE = uuid("6000");
    public static final UUID UPDATE_CONTROL_CHARACTERISTIC = uuid("6001");
    public static final UUID UPDATE_DATA_CHARACTERISTIC = uuid("6002");

    public static final String MANIFOLD_NAME = "WirelessAir";
    public static final String REMOTE_NAME = "WARemote";
    /**
     * Not final, so the names a scan accepts can be changed at run time.
     */
    public static String[] defaultScanNames = {MANIFOLD_NAME, REMOTE_NAME};

    /** A device that is off or out of range never answers; the attempt ends after this. */
    public static final long CONNECT_TIMEOUT_SECONDS = 10;

    public final Context context;
    public final BluetoothCentral central;
    /**
     * Left null, state changes are stored but not published.
     */
    public StatePublisher statePublisher;
    /**
     * Receives scan results and failures from the central callback while it is set.
     */
    public ScanFilter scanner;
    /**
     * Receives status notifications that do not answer a pending read; created on demand by
     * AppManager.faultUpdates.
     */
    public PressureListener statusListener;
    public PressureListener pressureListener;
    /**
     * The address last connected or being connected, which restore disconnects before switching
     * devices.
     */
    public String currentAddress;

    /** The device connected, or being connected again after it dropped. */
    public BluetoothPeripheral connection;
    public ConnectionState state = ConnectionState.DISCONNECTED;
    /** Set by disconnect(), so the drop that follows is not reconnected. */
    public boolean userDisconnect;
    /**
     * The emitter of the pending connect; whichever of success, failure, cancel or disconnect
     * comes first clears it before signalling, so it fires once.
     */
    public CompletableEmitter connecting;

    /**
     * Waiting requests per characteristic UUID, answered first in, first out by the peripheral
     * callback.
     */
    private final Map<UUID, Queue<SingleEmitter<byte[]>>> reads = new HashMap<>();
    private final Map<UUID, Queue<CompletableEmitter>> writes = new HashMap<>();
    private final Map<UUID, Queue<SingleEmitter<Boolean>>> notifications = new HashMap<>();

    public DeviceRepository(Context context) {
        this.context = context;
        // The handler on the main looper makes the library deliver every callback on the main
        // thread.
        central = new BluetoothCentral(context, centralCallback, new Handler(Looper.getMainLooper()));
    }

    public static void init(Context context) {
        // Keeps the application context, which outlives any screen that calls init.
        instance = new DeviceRepository(context.getApplicationContext());
    }

    private static UUID uuid(String number) {
        // Puts the four-digit number into a fixed base, so 1001 and 2001 differ only in that part.
        return UUID.fromString("7d2e" + number + "-5a3b-4c1d-9e8f-0a1b2c3d4e5f");
    }

    public static ConnectionState currentState() {
        return instance.state;
    }

    public static ConnectionState stateOf(BluetoothPeripheral device) {
        // Any device other than the current connection, and null, reads as DISCONNECTED.
        return device != null && device == instance.connection ? instance.state : ConnectionState.DISCONNECTED;
    }

    public static boolean isRemote(BluetoothPeripheral device) {
        return device != null && REMOTE_NAME.equals(device.getName());
    }

    /** A remote is connected only to be updated, and a device in its bootloader needs firmware. */
    public static boolean needsUpdate(BluetoothPeripheral device) {
        return isRemote(device) || stateOf(device) == ConnectionState.CONNECTED_BOOTLOADER;
    }

    /** Starts the work on the main thread, where the device's answers arrive, and reports there. */
    public static Completable schedule(Completable work) {
        // Both are needed: subscribeOn starts the request on the main thread and observeOn
        // delivers its result there.
        return work.subscribeOn(AndroidSchedulers.mainThread()).observeOn(AndroidSchedulers.mainThread());
    }

    public static Completable connect(BluetoothPeripheral device) {
        return Completable.create(emitter -> {
            // Stored before connecting so the callbacks can complete or fail this emitter.
            instance.connecting = emitter;
            instance.currentAddress = device.getAddress();
            instance.central.connectPeripheral(device, instance.peripheralCallback);
            // A timed-out attempt is dropped, unless it connected meanwhile.
            emitter.setCancellable(() -> {
                if (instance.connecting == emitter) {
                    instance.connecting = null;
                    instance.central.cancelConnection(device);
                }
            });
        }).timeout(CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS, AndroidSchedulers.mainThread());
    }

    public Completable connect(String address) {
        // Looks the device up by address, so the static connect gets a peripheral object from the
        // central.
        return connect(findDevice(address));
    }

    /** Reads the firmware version, which a device offers in both its firmware and its bootloader. */
    public static Single<BluetoothPeripheral> readDeviceInfo(BluetoothPeripheral device) {
        // The read goes to the current connection, not to the given device, and the value is
        // dropped; success only shows the link answers.
        return instance.read(DEVICE_INFO_SERVICE, FIRMWARE_VERSION_CHARACTERISTIC).map(value -> device);
    }

    /** Replaces an unknown device with the last manifold used, if there is one. */
    public static Completable restore() {
        // Disconnecting first sets userDisconnect, so the drop of the old device is not answered
        // with a reconnect.
        String address = Storage.preferences.getString("key_last_connected_manifold_address", null);
        disconnect(instance.currentAddress);
        // With no saved address the old device is still dropped and this completes at once.
        return address == null ? Completable.complete() : schedule(instance.connect(address));
    }

    public static void disconnect(String address) {
        // A null address, such as before any connect, does nothing.
        if (address == null) {
            return;
        }
        // Set before cancelling so the disconnect callback treats the drop as wanted.
        instance.userDisconnect = true;
        if (instance.connecting != null) {
            CompletableEmitter emitter = instance.connecting;
            instance.connecting = null;
            // A pending connect ends with CancellationException instead of waiting for its
            // timeout.
            emitter.onError(new CancellationException("Connection to " + address + " cancelled"));
        }
        BluetoothPeripheral device = instance.findDevice(address);
        // Read before cancelConnection so the outcome below depends on the link as it was.
        boolean linked = device.getState() == BluetoothProfile.STATE_CONNECTED;
        instance.central.cancelConnection(device);
        // A live link reports its end through the callback; a pending attempt ends here.
        if (!linked && device == instance.connection) {
            instance.connection = null;
            instance.setState(ConnectionState.DISCONNECTED);
        }
    }

    public static Observable<byte[]> observeStatus(Boolean enabled) {
        // True gives the status listener's live updates and false an empty stream that completes
        // at once; statusListener must be set for true.
        return enabled ? instance.statusListener.updates : Observable.empty();
    }

    public static Observable<byte[]> observePressure(Boolean enabled) {
        // Same as observeStatus for the pressure listener.
        return enabled ? instance.pressureListener.updates : Observable.empty();
    }

    public BluetoothPeripheral findDevice(String address) {
        return central.getPeripheral(address);
    }

    public BluetoothPeripheral getConnection() {
        return connection;
    }

    public Single<byte[]> read(UUID service, UUID characteristic) {
        return Single.create(emitter -> {
            // find throws inside create, which turns a missing link or characteristic into an
            // IOException on the Single.
            BluetoothGattCharacteristic gattCharacteristic = find(connection, service, characteristic);
            // Queued before the request goes out, so the answer finds its emitter; reads of one
            // characteristic are answered in the order made.
            queue(reads, characteristic).add(emitter);
            connection.readCharacteristic(gattCharacteristic);
        });
    }

    public Completable write(byte[] value, UUID service, UUID characteristic) {
        return Completable.create(emitter -> {
            BluetoothGattCharacteristic gattCharacteristic = find(connection, service, characteristic);
            queue(writes, characteristic).add(emitter);
            // Uses write with response, so onCharacteristicWrite reports the outcome.
            connection.writeCharacteristic(gattCharacteristic, value, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        });
    }

    public Single<Boolean> setNotification(BluetoothPeripheral device, UUID service, UUID characteristic) {
        return Single.create(emitter -> {
            // Uses the given device rather than connection, so AppManager.faultUpdates passes the
            // current connection.
            BluetoothGattCharacteristic gattCharacteristic = find(device, service, characteristic);
            queue(notifications, characteristic).add(emitter);
            device.setNotify(gattCharacteristic, true);
        });
    }

    private static BluetoothGattCharacteristic find(BluetoothPeripheral device, UUID service, UUID characteristic)
            throws IOException {
        // A device that exists but is still connecting or reconnecting counts as not connected.
        if (device == null || device.getState() != BluetoothProfile.STATE_CONNECTED) {
            throw new IOException("Not connected");
        }
        BluetoothGattCharacteristic gattCharacteristic = device.getCharacteristic(service, characteristic);
        if (gattCharacteristic == null) {
            throw new IOException("The device has no characteristic " + characteristic);
        }
        return gattCharacteristic;
    }

    private static <T> Queue<T> queue(Map<UUID, Queue<T>> requests, UUID characteristic) {
        // Creates the queue on first use, so each map keeps one entry per characteristic ever
        // used.
        Queue<T> queue = requests.get(characteristic);
        if (queue == null) {
            queue = new LinkedList<>();
            requests.put(characteristic, queue);
        }
        return queue;
    }

    public void setState(ConnectionState state) {
        // State is stored even without a publisher, so currentState still reports it.
        this.state = state;
        if (statePublisher != null) {
            statePublisher.publish(state);
        }
    }

    private static ConnectionState identify(BluetoothPeripheral device) {
        // Checked first because a bootloader also offers the device information service; a device
        // with neither is CONNECTED_UNKNOWN.
        if (device.getCharacteristic(UPDATE_SERVICE, UPDATE_DATA_CHARACTERISTIC) != null) {
            return ConnectionState.CONNECTED_BOOTLOADER;
        }
        return device.getService(DEVICE_INFO_SERVICE) != null
                ? ConnectionState.CONNECTED_MANIFOLD : ConnectionState.CONNECTED_UNKNOWN;
    }

    /** Requests still waiting when the link drops end with an error. */
    private void failRequests() {
        // tryOnError skips emitters whose subscriber already left, rather than passing the error
        // to the global handler.
        IOException error = new IOException("Disconnected");
        for (Queue<SingleEmitter<byte[]>> queue : reads.values()) {
            while (!queue.isEmpty()) queue.poll().tryOnError(error);
        }
        for (Queue<CompletableEmitter> queue : writes.values()) {
            while (!queue.isEmpty()) queue.poll().tryOnError(error);
        }
        for (Queue<SingleEmitter<Boolean>> queue : notifications.values()) {
            while (!queue.isEmpty()) queue.poll().tryOnError(error);
        }
    }

    private final BluetoothCentralCallback centralCallback = new BluetoothCentralCallback() {
        @Override
        public void onConnectedPeripheral(BluetoothPeripheral peripheral) {
            // Also reached after an automatic reconnect, when connecting is null and only the
            // connection and state are refreshed.
            connection = peripheral;
            currentAddress = peripheral.getAddress();
            // Cleared so a later unexpected drop is reconnected again.
            userDisconnect = false;
            setState(identify(peripheral));
            if (connecting != null) {
                CompletableEmitter emitter = connecting;
                connecting = null;
                emitter.onComplete();
            }
        }

        @Override
        public void onConnectionFailed(BluetoothPeripheral peripheral, int status) {
            // Leaves state and connection as they were; only a pending connect hears of the
            // failure.
            if (connecting != null) {
                CompletableEmitter emitter = connecting;
                connecting = null;
                emitter.onError(new IOException("Connection to " + peripheral.getAddress() + " failed: " + status));
            }
        }

        @Override
        public void onDisconnectedPeripheral(BluetoothPeripheral peripheral, int status) {
            // Drops of any other peripheral, such as a cancelled attempt, are ignored.
            if (peripheral != connection) {
                return;
            }
            // Pending requests fail first, before state listeners react to the change.
            failRequests();
            if (userDisconnect) {
                connection = null;
                setState(ConnectionState.DISCONNECTED);
            } else {
                // The device dropped, as it does when it restarts: connect again once it is back.
                setState(ConnectionState.RECONNECTING);
                // connection keeps the peripheral, so stateOf reports RECONNECTING for it until it
                // returns.
                central.autoConnectPeripheral(peripheral, peripheralCallback);
            }
        }

        @Override
        public void onDiscoveredPeripheral(BluetoothPeripheral peripheral, ScanResult scanResult) {
            if (scanner != null) {
                scanner.onDiscovered(peripheral);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            if (scanner != null) {
                scanner.onScanFailed(errorCode);
            }
        }
    };

    private final BluetoothPeripheralCallback peripheralCallback = new BluetoothPeripheralCallback() {
        @Override
        public void onCharacteristicUpdate(BluetoothPeripheral peripheral, byte[] value,
                BluetoothGattCharacteristic characteristic, int status) {
            // Read answers and notifications share this callback: a waiting read of the
            // characteristic takes the value first, and only with none waiting does it go to a
            // listener.
            SingleEmitter<byte[]> read = queue(reads, characteristic.getUuid()).poll();
            if (read != null) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    read.onSuccess(value);
                } else {
                    // A failed status fails only the oldest read.
                    read.onError(new IOException("Reading " + characteristic.getUuid() + " failed: " + status));
                }
            } else if (STATUS_CHARACTERISTIC.equals(characteristic.getUuid()) && statusListener != null) {
                statusListener.onUpdate(value);
            } else if (PRESSURE_CHARACTERISTIC.equals(characteristic.getUuid()) && pressureListener != null) {
                pressureListener.onUpdate(value);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothPeripheral peripheral, byte[] value,
                BluetoothGattCharacteristic characteristic, int status) {
            CompletableEmitter write = queue(writes, characteristic.getUuid()).poll();
            // An answer with no waiting emitter, as after failRequests emptied the queue, is
            // ignored.
            if (write == null) {
                return;
            }
            if (status == BluetoothGatt.GATT_SUCCESS) {
                write.onComplete();
            } else {
                write.onError(new IOException("Writing " + characteristic.getUuid() + " failed: " + status));
            }
        }

        @Override
        public void onNotificationStateUpdate(BluetoothPeripheral peripheral,
                BluetoothGattCharacteristic characteristic, int status) {
            SingleEmitter<Boolean> notification = queue(notifications, characteristic.getUuid()).poll();
            if (notification == null) {
                return;
            }
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // True is what observeStatus and observePressure need to return the live stream.
                notification.onSuccess(true);
            } else {
                notification.onError(new IOException("Notifications of " + characteristic.getUuid() + " failed: " + status));
            }
        }
    };
}
