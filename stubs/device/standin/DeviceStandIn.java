/*
 * Stand-in for the devices themselves, which are not rebuilt: a manifold ("WirelessAir") or a
 * handheld remote ("WARemote") plugged into Robolectric's Bluetooth shadows. It advertises its
 * name, accepts, refuses or ignores a connection, offers the GATT services of the app's
 * DeviceRepository and answers reads, writes and notifications the way the app's code expects:
 * pressures that move toward a written target, status and fault bytes, presets, limits, duty
 * cycle, usage counters, versions, and firmware images taken in pieces in its bootloader.
 */
package standin;

import static core.wireless.control.data.DeviceRepository.*;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import com.welie.blessed.BluetoothPeripheral;

import core.wireless.control.StatusFlag;
import core.wireless.control.UsageMetric;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

public class DeviceStandIn {
    /** Time the device takes to answer a connection, and to restart. */
    public static final long ANSWER_MILLIS = 500;
    /** One pressure step of the compressor or valves, in tenths of PSI per tick. */
    public static final int STEP_TENTHS = 20;
    public static final long STEP_MILLIS = 200;

    public final String name;
    public final String address;
    public final BluetoothDevice device;

    /** Off or out of range: connections are never answered. */
    public boolean powered = true;
    /** Connections are answered with an error. */
    public boolean refuses;
    /** Writes are answered with an error. */
    public boolean failWrites;
    public boolean bootloader;

    public int firmwareVersion = 20200901;
    public int bootloaderVersion = 20200101;
    /** Measured and target pressures, tenths of PSI. */
    public int left = 800, right = 800, targetLeft = 800, targetRight = 800;
    public final byte[] status = new byte[StatusFlag.values().length];
    public final byte[] presets = {0x12, 0x02, 0x58, 0x02, 0x58, 0x13, 0x03, 0x20, 0x03, 0x20, 0x14, 0x04, (byte) 0xB0, 0x04, (byte) 0xB0};
    public int low = 10, high = 150;
    public int dutyCycle = 50;
    public final int[] usage = {120, 34, 56, 7};
    /** Images received in the bootloader: 0 the bootloader, 1 the firmware. */
    public final ByteArrayOutputStream[] images = {new ByteArrayOutputStream(), new ByteArrayOutputStream()};
    public final int[] imageSizes = new int[2];
    public int image = -1;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<UUID, BluetoothGattCharacteristic> characteristics = new HashMap<>();
    private final Map<UUID, BluetoothGattService> services = new HashMap<>();
    private final Set<UUID> notifying = new HashSet<>();
    private BluetoothGatt gatt;
    private BluetoothGatt waiting;
    private BluetoothGattCallback app;

    public DeviceStandIn(String name, String address) {
        this.name = name;
        this.address = address;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        ShadowBluetoothDevice shadow = Shadow.extract(device);
        shadow.setName(name);
        shadow.setGattConnectionInterceptor(this::onNewGattConnection);
    }

    public static DeviceStandIn manifold(String address) {
        return new DeviceStandIn(MANIFOLD_NAME, address);
    }

    public static DeviceStandIn remote(String address) {
        return new DeviceStandIn(REMOTE_NAME, address);
    }

    /** A scan for the device's name finds it from now on; Bluetooth must be on. */
    public DeviceStandIn advertise() {
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        byte[] record = new byte[nameBytes.length + 2];
        record[0] = (byte) (nameBytes.length + 1);
        record[1] = 0x09; // complete local name
        System.arraycopy(nameBytes, 0, record, 2, nameBytes.length);
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record), -50, 0);
        ShadowBluetoothLeScanner scanner = Shadow.extract(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        scanner.addScanResult(result);
        return this;
    }

    public boolean isConnected() {
        return gatt != null;
    }

    public void setFault(StatusFlag flag, boolean active) {
        status[flag.ordinal()] = (byte) (active ? 1 : 0);
        value(FAULTS_CHARACTERISTIC, status);
        notifyApp(STATUS_CHARACTERISTIC, status);
    }

    /** Drops the connection and comes back in the bootloader or the firmware. */
    public void restart(boolean intoBootloader) {
        handler.post(() -> {
            BluetoothGatt connected = gatt;
            bootloader = intoBootloader;
            if (connected != null) {
                ShadowBluetoothGatt shadow = Shadow.extract(connected);
                shadow.notifyDisconnection(address);
            }
        });
    }

    /** Every connection sees the services and values the device has at that moment. */
    private void onNewGattConnection(BluetoothGatt newGatt) {
        buildServices();
        ShadowBluetoothGatt shadow = Shadow.extract(newGatt);
        app = shadow.getGattCallback();
        shadow.setGattCallback(relay);
        for (BluetoothGattService service : services.values()) {
            shadow.addDiscoverableService(service);
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                shadow.allowCharacteristicNotification(characteristic);
            }
        }
        waiting = newGatt;
        if (powered) {
            answer(newGatt);
        }
    }

    private void answer(BluetoothGatt newGatt) {
        handler.postDelayed(() -> {
            ShadowBluetoothGatt shadow = Shadow.extract(newGatt);
            if (waiting != newGatt || shadow.isClosed()) {
                return; // the app gave up on this connection
            }
            waiting = null;
            if (refuses) {
                app.onConnectionStateChange(newGatt, 133, BluetoothProfile.STATE_DISCONNECTED);
            } else {
                gatt = newGatt;
                newGatt.connect();
            }
        }, ANSWER_MILLIS);
    }

    private void buildServices() {
        services.clear();
        characteristics.clear();
        notifying.clear();
        service(DEVICE_INFO_SERVICE, FIRMWARE_VERSION_CHARACTERISTIC, BOOTLOADER_VERSION_CHARACTERISTIC);
        if (bootloader) {
            service(UPDATE_SERVICE, UPDATE_CONTROL_CHARACTERISTIC, UPDATE_DATA_CHARACTERISTIC);
        } else {
            service(UPDATE_SERVICE, UPDATE_CONTROL_CHARACTERISTIC);
        }
        if (MANIFOLD_NAME.equals(name) && !bootloader) {
            service(PRIMARY_SERVICE, STATUS_CHARACTERISTIC, PRESSURE_CHARACTERISTIC);
            service(CONFIG_SERVICE, PRESSURE_CONFIG_CHARACTERISTIC, LIMITS_CHARACTERISTIC, DUTY_CYCLE_CHARACTERISTIC);
            service(PRESET_SERVICE, PRESET_CHARACTERISTIC);
            service(TROUBLESHOOT_SERVICE, FAULTS_CHARACTERISTIC, USAGE_COMPRESSOR_RUNTIME_CHARACTERISTIC,
                    USAGE_COMPRESSOR_CYCLES_CHARACTERISTIC, USAGE_VALVE_CYCLES_CHARACTERISTIC,
                    USAGE_PRESET_RECALLS_CHARACTERISTIC);
        }
        value(FIRMWARE_VERSION_CHARACTERISTIC, ByteBuffer.allocate(4).putInt(firmwareVersion).array());
        value(BOOTLOADER_VERSION_CHARACTERISTIC, ByteBuffer.allocate(4).putInt(bootloaderVersion).array());
        value(STATUS_CHARACTERISTIC, status);
        value(FAULTS_CHARACTERISTIC, status);
        value(PRESSURE_CHARACTERISTIC, pressures(left, right));
        value(PRESSURE_CONFIG_CHARACTERISTIC, pressures(targetLeft, targetRight));
        value(LIMITS_CHARACTERISTIC, new byte[]{(byte) low, (byte) high});
        value(DUTY_CYCLE_CHARACTERISTIC, new byte[]{(byte) dutyCycle});
        value(PRESET_CHARACTERISTIC, presets);
        for (UsageMetric metric : UsageMetric.values()) {
            value(metric.characteristic, ByteBuffer.allocate(4).putInt(usage[metric.ordinal()]).array());
        }
    }

    private void service(UUID uuid, UUID... characteristicUuids) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (UUID characteristicUuid : characteristicUuids) {
            boolean notifies = characteristicUuid.equals(STATUS_CHARACTERISTIC) || characteristicUuid.equals(PRESSURE_CHARACTERISTIC);
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(characteristicUuid,
                    BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                            | (notifies ? BluetoothGattCharacteristic.PROPERTY_NOTIFY : 0),
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            if (notifies) {
                characteristic.addDescriptor(new BluetoothGattDescriptor(BluetoothPeripheral.CCC_DESCRIPTOR,
                        BluetoothGattDescriptor.PERMISSION_WRITE));
            }
            characteristic.setValue(new byte[0]);
            service.addCharacteristic(characteristic);
            characteristics.put(characteristicUuid, characteristic);
        }
        services.put(uuid, service);
    }

    private void value(UUID uuid, byte[] value) {
        BluetoothGattCharacteristic characteristic = characteristics.get(uuid);
        if (characteristic != null) {
            characteristic.setValue(value.clone());
        }
    }

    private void notifyApp(UUID uuid, byte[] value) {
        value(uuid, value);
        if (gatt != null && notifying.contains(uuid)) {
            app.onCharacteristicChanged(gatt, characteristics.get(uuid), value.clone());
        }
    }

    private static byte[] pressures(int leftTenths, int rightTenths) {
        return ByteBuffer.allocate(4).putShort((short) leftTenths).putShort((short) rightTenths).array();
    }

    /** Handles a write from the app; returns the GATT status it answers with. */
    private int written(UUID uuid, byte[] value) {
        ByteBuffer buffer = ByteBuffer.wrap(value);
        if (uuid.equals(PRESSURE_CONFIG_CHARACTERISTIC)) {
            targetLeft = buffer.getShort() & 0xFFFF;
            targetRight = buffer.getShort() & 0xFFFF;
            value(PRESSURE_CONFIG_CHARACTERISTIC, value);
            usage[UsageMetric.VALVE_CYCLES.ordinal()]++;
            value(USAGE_VALVE_CYCLES_CHARACTERISTIC, ByteBuffer.allocate(4).putInt(usage[UsageMetric.VALVE_CYCLES.ordinal()]).array());
            handler.removeCallbacks(move);
            handler.postDelayed(move, STEP_MILLIS);
        } else if (uuid.equals(LIMITS_CHARACTERISTIC)) {
            low = value[0] & 0xFF;
            high = value[1] & 0xFF;
            value(LIMITS_CHARACTERISTIC, value);
        } else if (uuid.equals(DUTY_CYCLE_CHARACTERISTIC)) {
            dutyCycle = value[0] & 0xFF;
            value(DUTY_CYCLE_CHARACTERISTIC, value);
        } else if (uuid.equals(PRESET_CHARACTERISTIC)) {
            int index = (value[0] - 0x12) * 5;
            if (value.length != 5 || index < 0 || index >= presets.length) {
                return BluetoothGatt.GATT_FAILURE;
            }
            System.arraycopy(value, 0, presets, index, 5);
            value(PRESET_CHARACTERISTIC, presets);
        } else if (uuid.equals(UPDATE_CONTROL_CHARACTERISTIC)) {
            return control(buffer);
        } else if (uuid.equals(UPDATE_DATA_CHARACTERISTIC)) {
            if (image < 0 || images[image].size() + value.length > imageSizes[image]) {
                return BluetoothGatt.GATT_FAILURE;
            }
            images[image].write(value, 0, value.length);
        }
        return BluetoothGatt.GATT_SUCCESS;
    }

    private int control(ByteBuffer command) {
        byte code = command.get();
        if (code == 1 && !bootloader) {
            restart(true);
        } else if (code == 2 && bootloader) {
            image = command.get();
            imageSizes[image] = command.getInt();
            images[image].reset();
        } else if (code == 3 && bootloader && images[1].size() == imageSizes[1] && images[1].size() >= 4) {
            // Each image starts with its version
            if (images[0].size() == imageSizes[0] && images[0].size() >= 4) {
                bootloaderVersion = ByteBuffer.wrap(images[0].toByteArray()).getInt();
            }
            firmwareVersion = ByteBuffer.wrap(images[1].toByteArray()).getInt();
            image = -1;
            restart(false);
        } else {
            return BluetoothGatt.GATT_FAILURE;
        }
        return BluetoothGatt.GATT_SUCCESS;
    }

    /** Moves the measured pressures one step toward the target and notifies them. */
    private final Runnable move = new Runnable() {
        @Override
        public void run() {
            left += Math.max(-STEP_TENTHS, Math.min(STEP_TENTHS, targetLeft - left));
            right += Math.max(-STEP_TENTHS, Math.min(STEP_TENTHS, targetRight - right));
            notifyApp(PRESSURE_CHARACTERISTIC, pressures(left, right));
            if (left != targetLeft || right != targetRight) {
                handler.postDelayed(this, STEP_MILLIS);
            }
        }
    };

    /** Sits between the shadow and the app's callback, so the device sees what the app writes. */
    private final BluetoothGattCallback relay = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED && g == gatt) {
                gatt = null;
                notifying.clear();
            }
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            app.onCharacteristicRead(g, characteristic, value, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            int result = failWrites ? BluetoothGatt.GATT_FAILURE
                    : written(characteristic.getUuid(), characteristic.getValue());
            app.onCharacteristicWrite(g, characteristic, result);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            UUID uuid = descriptor.getCharacteristic().getUuid();
            boolean enabled = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            if (enabled) {
                notifying.add(uuid);
            }
            app.onDescriptorWrite(g, descriptor, status);
            // The device sends its current value as soon as it is asked to notify.
            if (enabled) {
                handler.post(() -> notifyApp(uuid, descriptor.getCharacteristic().getValue()));
            }
        }
    };
}
