package core.wireless.control;

/**
 * Connection to a device.
 */
public enum ConnectionState {
    /** Connected to a device that runs its bootloader, waiting for firmware. */
    CONNECTED_BOOTLOADER,
    /** Connected to a manifold or remote running its firmware. */
    CONNECTED_MANIFOLD,
    /** Connected to a device that offers neither. */
    CONNECTED_UNKNOWN,
    /** The connection dropped and the device is being connected again. */
    RECONNECTING,
    /**
     * The start state, and what stateOf() reports for any device other than the current
     * connection.
     */
    DISCONNECTED
}
