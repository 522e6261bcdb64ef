package core.wireless.control.ui.devices;

/** What went wrong on the devices screen, or how far a Bluetooth reset has got. */
public class DevicesEvent {
    public enum Type {
        SCAN_FAILED,
        /** The device never answered, as when it is off or out of range. */
        CONNECT_TIMEOUT,
        /** The device answered with an error, before any link was made. */
        CONNECT_REFUSED,
        /** The link was made, then lost or failed before the device info was read. */
        CONNECT_LOST,
        RESET_STARTED,
        /** Bluetooth could not be turned back on. */
        RESET_FAILED_BT_OFF,
        /** Bluetooth could not be turned off. */
        RESET_FAILED_BT_ON,
        /**
         * Sent only after Bluetooth was seen off and then seen on again.
         */
        RESET_DONE
    }

    public final Type type;

    public DevicesEvent(Type type) {
        this.type = type;
    }
}
