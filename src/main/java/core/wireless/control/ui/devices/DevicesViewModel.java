package core.wireless.control.ui.devices;

import android.bluetooth.BluetoothAdapter;
import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.welie.blessed.BluetoothPeripheral;

import core.wireless.control.ConnectionState;
import core.wireless.control.FirmwareInfo;
import core.wireless.control.data.DeviceRepository;

import io.reactivex.rxjava3.disposables.Disposable;

import java.util.List;
import java.util.concurrent.TimeoutException;

import timber.log.Timber;

public class DevicesViewModel extends ViewModel {
    /** A Bluetooth adapter switches a moment after it is asked: it is checked this often, this long. */
    public static final long RESET_CHECK_MILLIS = 500;
    /**
     * Each of the two phases of reset stops waiting at this limit. With a check every 500 ms, the
     * twentieth check, at 10 s, is the last one, so a whole reset takes at most about 20 s.
     */
    public static final long RESET_TIMEOUT_MILLIS = 10000;

    /** The device tapped last. */
    public String deviceAddress;
    public final MutableLiveData<Boolean> listVisible = new MutableLiveData<>();
    public final MutableLiveData<Boolean> connectingVisible = new MutableLiveData<>();
    public final MutableLiveData<List<BluetoothPeripheral>> devices = new MutableLiveData<>();
    public final MutableLiveData<BluetoothPeripheral> connectedDevice = new MutableLiveData<>();
    public final MutableLiveData<FirmwareInfo> firmwareVersion = new MutableLiveData<>();
    public final MutableLiveData<DevicesEvent> error = new MutableLiveData<>();
    public final MutableLiveData<DevicesEvent> bluetoothState = new MutableLiveData<>();
    /** Asks the screen to act on the current connection state again. */
    public final MutableLiveData<Boolean> refreshEvent = new MutableLiveData<>();
    public Disposable scanDisposable;

    /**
     * Uses the main looper, so the reset checks run on the main thread, where setValue is allowed.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /** From a tap until the connection fails or leads on to another screen. */
    public boolean isConnecting() {
        return Boolean.TRUE.equals(connectingVisible.getValue());
    }

    /**
     * Uses postValue, so this may be called from any thread.
     */
    public void onConnected(BluetoothPeripheral device) {
        connectedDevice.postValue(device);
    }

    /** An error while connecting says whether the device answered; any other is the scan's. */
    public void onError(Throwable throwable) {
        DevicesEvent.Type type;
        // Checked first: with no connection under way, any error, a timeout included, counts as
        // the scan's.
        if (!isConnecting()) {
            type = DevicesEvent.Type.SCAN_FAILED;
        } else if (throwable instanceof TimeoutException) {
            type = DevicesEvent.Type.CONNECT_TIMEOUT;
        } else if (DeviceRepository.stateOf(DeviceRepository.instance.findDevice(deviceAddress)) == ConnectionState.DISCONNECTED) {
            type = DevicesEvent.Type.CONNECT_REFUSED;
        } else {
            type = DevicesEvent.Type.CONNECT_LOST;
        }
        error.postValue(new DevicesEvent(type));
    }

    /** Drops the connection being made or kept, and shows the list again. */
    public void clearConnection() {
        DeviceRepository.disconnect(DeviceRepository.instance.currentAddress);
        // Uses setValue, so clearConnection must be called on the main thread.
        connectingVisible.setValue(false);
        listVisible.setValue(true);
    }

    public void stopScan() {
        // The central's scan is stopped even when scanDisposable was never set.
        DeviceRepository.instance.central.stopScan();
        if (scanDisposable != null) {
            scanDisposable.dispose();
        }
    }

    /**
     * Uses postValue, so this may be called from any thread.
     */
    public void onRestored() {
        refreshEvent.postValue(true);
    }

    /** Without the last manifold the screen scans instead. */
    public void onRestoreError(Throwable throwable) {
        Timber.w(throwable, "Restoring the last manifold failed");
        refreshEvent.postValue(true);
    }

    /** Turns Bluetooth off and on again, for a phone whose Bluetooth no longer scans or connects. */
    public void reset() {
        // Must run on the main thread, because of setValue here and in the checks.
        bluetoothState.setValue(new DevicesEvent(DevicesEvent.Type.RESET_STARTED));
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        adapter.disable();
        // If OFF is never reached, this reports RESET_FAILED_BT_ON, since Bluetooth stayed on.
        // enable runs only once OFF has been seen.
        awaitState(adapter, BluetoothAdapter.STATE_OFF, DevicesEvent.Type.RESET_FAILED_BT_ON, () -> {
            adapter.enable();
            awaitState(adapter, BluetoothAdapter.STATE_ON, DevicesEvent.Type.RESET_FAILED_BT_OFF,
                    () -> bluetoothState.setValue(new DevicesEvent(DevicesEvent.Type.RESET_DONE)), RESET_CHECK_MILLIS);
        }, RESET_CHECK_MILLIS);
    }

    /**
     * Polls every RESET_CHECK_MILLIS. waited starts at one interval and counts the time from the
     * first post, so a check runs at 500 ms with waited 500. The first matching check runs then,
     * once.
     */
    private void awaitState(BluetoothAdapter adapter, int state, DevicesEvent.Type failure, Runnable then, long waited) {
        handler.postDelayed(() -> {
            if (adapter.getState() == state) {
                then.run();
            } else if (waited >= RESET_TIMEOUT_MILLIS) {
                bluetoothState.setValue(new DevicesEvent(failure));
            } else {
                awaitState(adapter, state, failure, then, waited + RESET_CHECK_MILLIS);
            }
        }, RESET_CHECK_MILLIS);
    }
}
