package core.wireless.control.ui.devices;

import android.os.Bundle;

/** The devices screen's argument: which devices to scan for, "Manifold", "Remote" or any. */
public class DevicesFragmentArgs {
    private final String myDeviceType;

    private DevicesFragmentArgs(String myDeviceType) {
        this.myDeviceType = myDeviceType;
    }

    /** The default keeps its quotes, as the navigation graph's does. */
    public static DevicesFragmentArgs fromBundle(Bundle bundle) {
        bundle.setClassLoader(DevicesFragmentArgs.class.getClassLoader());
        if (!bundle.containsKey("MyDeviceType")) {
            return new DevicesFragmentArgs("\"All\"");
        }
        String myDeviceType = bundle.getString("MyDeviceType");
        if (myDeviceType == null) {
            throw new IllegalArgumentException("Argument \"MyDeviceType\" is marked as non-null but was passed a null value.");
        }
        return new DevicesFragmentArgs(myDeviceType);
    }

    public String getMyDeviceType() {
        return myDeviceType;
    }
}
