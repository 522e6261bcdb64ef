package com.garrivel.wirelessair;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.fragment.NavHostFragment;

import core.wireless.control.data.DeviceRepository;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import standin.DeviceStandIn;

/** Test helpers: Bluetooth, a connected stand-in, the main screen and its destinations. */
public final class AppHarness {
    public static final String MANIFOLD_ADDRESS = "00:11:22:33:44:55";
    public static final String REMOTE_ADDRESS = "00:11:22:33:44:66";

    public static void idle(long millis) {
        // Moves the paused main looper's clock forward by millis and runs every task that falls
        // due in that window, so delays and timeouts in the app code elapse in test time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    public static void bluetoothOn() {
        // Only the shadow adapter's flag changes; scans and other adapter behaviour still follow
        // the shadow's other settings.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /** Bluetooth on and the device connected through the app's repository, as the splash does. */
    public static DeviceStandIn connect(DeviceStandIn device) {
        bluetoothOn();
        DeviceRepository.schedule(DeviceRepository.instance.connect(device.address)).subscribe();
        // Two seconds of looper time lets the connect finish before the device is returned.
        idle(2000);
        return device;
    }

    public static ActivityController<MainActivity> startMain() {
        // setup() runs create, start and resume, then the idle lets startup navigation and
        // observers settle.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        idle(2000);
        return main;
    }

    public static NavController navController(MainActivity activity) {
        // Finds the NavController of the activity's nav host view, so it needs an activity that
        // has already been created.
        return Navigation.findNavController(activity, R.id.nav_host_fragment);
    }

    /** Opens a destination and lets the screen settle. */
    public static Fragment open(MainActivity activity, int destination) {
        // Navigates with no arguments; a destination that needs arguments has to be opened through
        // navController directly.
        navController(activity).navigate(destination);
        idle(2000);
        return current(activity);
    }

    public static Fragment current(MainActivity activity) {
        // The nav host holds the visible destination as the primary navigation fragment of its
        // child fragment manager, which is what current returns.
        NavHostFragment host = (NavHostFragment) activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        return host.getChildFragmentManager().getPrimaryNavigationFragment();
    }
}
