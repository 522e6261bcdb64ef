/*
 * Turns the manifold's raw characteristic bytes into pressures, limits, faults and version numbers
 * and back, building each request on DeviceRepository's single instance. Reads and writes go to
 * the repository's connection, while fault streams come either from the shared status subject or
 * from the repository's status listener once notifications are switched on.
 */
package core.wireless.control.data;

import core.wireless.control.DeviceInfo;
import core.wireless.control.ErrorInfo;
import core.wireless.control.FirmwareInfo;
import core.wireless.control.Pressure;
import core.wireless.control.PressureLimits;
import core.wireless.control.StatusFlag;
import core.wireless.control.UsageMetric;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.subjects.BehaviorSubject;

import java.nio.ByteBuffer;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** What the app reads from and sends to the manifold, in the app's terms. */
public class AppManager {
    /** The latest status notification; set up by the remote screen on every connect. */
    public static BehaviorSubject<byte[]> statusSubject;
    /** The latest pressure notification. */
    public static BehaviorSubject<byte[]> pressureSubject;

    public static Completable setPressure(Pressure pressure) {
        // Goes through schedule so the write starts and reports on the main thread.
        return DeviceRepository.schedule(DeviceRepository.instance.write(encode(pressure),
                DeviceRepository.CONFIG_SERVICE, DeviceRepository.PRESSURE_CONFIG_CHARACTERISTIC));
    }

    /** Tenths of PSI, 16-bit big-endian, left then right. */
    public static byte[] encode(Pressure pressure) {
        // Multiplies by ten and casts to short, so 50 PSI becomes 500, bytes 0x01 0xF4.
        return ByteBuffer.allocate(4).putShort((short) (pressure.left * 10)).putShort((short) (pressure.right * 10)).array();
    }

    public static Pressure parsePressure(byte[] value) {
        ByteBuffer buffer = ByteBuffer.wrap(value);
        // Reads both shorts as unsigned and drops the tenths, so bytes 0x01 0xF5 (501) give 50
        // PSI; fewer than four bytes throw.
        return new Pressure((buffer.getShort() & 0xFFFF) / 10, (buffer.getShort() & 0xFFFF) / 10);
    }

    public static PressureLimits parsePressureLimits(byte[] value) {
        // Each limit is one unsigned byte, so 0xFF reads as 255, not -1.
        return new PressureLimits(value[0] & 0xFF, value[1] & 0xFF);
    }

    public static Integer parseDutyCycle(byte[] value) {
        return value[0] & 0xFF;
    }

    /** The faults the status shows, as long as the status notifications go on. */
    public static Observable<List<ErrorInfo>> observeFaults() {
        // statusSubject must be set before this is called; each status value is parsed into a
        // fresh fault list.
        return statusSubject.flatMapSingle(AppManager::parseFaults);
    }

    /** The faults of the current connection, its status notifications switched on for them. */
    public static Observable<List<ErrorInfo>> faultUpdates() {
        DeviceRepository repository = DeviceRepository.instance;
        // The listener must exist before notifications start, because the peripheral callback
        // forwards status updates only to a non-null statusListener and observeStatus reads its
        // subject.
        if (repository.statusListener == null) {
            repository.statusListener = new PressureListener();
        }
        return repository.setNotification(repository.getConnection(), DeviceRepository.PRIMARY_SERVICE,
                DeviceRepository.STATUS_CHARACTERISTIC).flatMapObservable(DeviceRepository::observeStatus)
                .flatMapSingle(AppManager::parseFaults);
    }

    public static Single<List<ErrorInfo>> parseFaults(byte[] value) {
        List<ErrorInfo> faults = new ArrayList<>();
        for (StatusFlag flag : StatusFlag.values()) {
            // Bytes past the end count as inactive, so {0, 1} gives only COMPRESSOR_TIMEOUT.
            if (flag.ordinal() < value.length && value[flag.ordinal()] != 0) {
                faults.add(new ErrorInfo(flag));
            }
        }
        return Single.just(faults);
    }

    public static Single<FirmwareInfo> readFirmwareVersion() {
        return DeviceRepository.instance.read(DeviceRepository.DEVICE_INFO_SERVICE,
                DeviceRepository.FIRMWARE_VERSION_CHARACTERISTIC).map(value -> new FirmwareInfo(toInt(value)));
    }

    public static Single<DeviceInfo> readDeviceInfo() {
        // Both reads are issued on the current connection and their results paired, firmware
        // first.
        return readFirmwareVersion().zipWith(DeviceRepository.instance.read(DeviceRepository.DEVICE_INFO_SERVICE,
                DeviceRepository.BOOTLOADER_VERSION_CHARACTERISTIC),
                (firmware, bootloader) -> new DeviceInfo(firmware.version, toInt(bootloader)));
    }

    public static Single<Map.Entry<UsageMetric, Integer>> readUsage(UsageMetric metric) {
        return DeviceRepository.instance.read(DeviceRepository.TROUBLESHOOT_SERVICE, metric.characteristic)
                .map(value -> new AbstractMap.SimpleEntry<>(metric, toInt(value)));
    }

    public static int toInt(byte[] value) {
        // Reads the first four bytes as a big-endian int; shorter arrays throw.
        return ByteBuffer.wrap(value).getInt();
    }
}
