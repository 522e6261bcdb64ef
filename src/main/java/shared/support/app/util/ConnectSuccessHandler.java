package shared.support.app.util;

import android.app.Activity;

import io.reactivex.rxjava3.functions.Action;

/** Once the device is connected, keeps it as the last one and goes on. */
public class ConnectSuccessHandler implements Action {
    private final Activity activity;
    private final String address;
    private final Runnable onDone;

    public ConnectSuccessHandler(Activity activity, String address, Runnable onDone) {
        this.activity = activity;
        this.address = address;
        this.onDone = onDone;
    }

    @Override
    public void run() {
        // Stored before onDone runs, so whatever follows already finds this address in the
        // preferences.
        AppUtils.saveDeviceAddress(activity, address);
        onDone.run();
    }
}
