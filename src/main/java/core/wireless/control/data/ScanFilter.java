package core.wireless.control.data;

import com.welie.blessed.BluetoothPeripheral;

import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.subjects.BehaviorSubject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Gathers the devices one scan finds; every new device publishes the whole list. */
public class ScanFilter {
    public final List<BluetoothPeripheral> devices = new ArrayList<>();
    public final BehaviorSubject<List<BluetoothPeripheral>> results = BehaviorSubject.create();

    public void onDiscovered(BluetoothPeripheral device) {
        // A device already listed is neither added nor published again.
        if (!devices.contains(device)) {
            devices.add(device);
            // Publishes a copy, so later additions do not change a list a subscriber already
            // holds.
            results.onNext(new ArrayList<>(devices));
        }
    }

    public void onScanFailed(int errorCode) {
        // After this error the subject is terminated, and later devices are no longer published.
        results.onError(new IOException("Scan failed: " + errorCode));
    }

    /** Disposing the subscription ends the scan, as a tap on a device does before connecting. */
    public Disposable subscribe(Consumer<List<BluetoothPeripheral>> onDevices, Consumer<Throwable> onError) {
        // results is a BehaviorSubject, so a new subscriber gets the list found so far at once.
        return results.doOnDispose(DeviceRepository.instance.central::stopScan).subscribe(onDevices, onError);
    }
}
