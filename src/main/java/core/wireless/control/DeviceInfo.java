/*
 * Pairs the firmware and bootloader version numbers read from a device's information service.
 */
package core.wireless.control;

public class DeviceInfo {
    public final int firmwareVersion;
    public final int bootloaderVersion;

    public DeviceInfo(int firmwareVersion, int bootloaderVersion) {
        this.firmwareVersion = firmwareVersion;
        this.bootloaderVersion = bootloaderVersion;
    }
}
