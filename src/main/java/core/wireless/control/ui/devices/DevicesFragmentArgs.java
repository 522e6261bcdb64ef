package core.wireless.control.ui.devices;

/**
 * The devices screen's argument, MyDeviceType ("Manifold", "Remote" or any other value for all);
 * DevicesFragment reads it from its bundle itself and takes only this class's loader.
 */
public class DevicesFragmentArgs {
}
