package core.wireless.control;

/**
 * Built from the firmware version characteristic, read as a 32-bit big-endian int.
 */
public class FirmwareInfo {
    /** A date-like number; versions below 20201802 are offered an update. */
    public final int version;

    public FirmwareInfo(int version) {
        this.version = version;
    }
}
