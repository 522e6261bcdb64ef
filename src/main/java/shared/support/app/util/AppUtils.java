/*
 * Shared helpers for the app's screens: the connection state stream that view models subscribe to,
 * Rx observers that turn results and failures into callbacks, and small tasks around the Bluetooth
 * adapter, navigation, preferences, the window and fault e-mails. State lives in two static
 * fields. The observer factories hand any exception thrown by a callback to RxJavaPlugins.onError
 * rather than letting it escape into the stream. Several helpers reach the device through
 * DeviceRepository.instance, so it has to be set up before they run.
 */
package shared.support.app.util;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.navigation.NavDestination;
import androidx.preference.PreferenceManager;

import com.garrivel.wirelessair.R;
import com.welie.blessed.BluetoothPeripheral;

import core.wireless.control.ConnectionState;
import core.wireless.control.ErrorInfo;
import core.wireless.control.data.DeviceRepository;

import io.reactivex.rxjava3.core.CompletableObserver;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.core.SingleObserver;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Action;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.plugins.RxJavaPlugins;
import io.reactivex.rxjava3.subjects.BehaviorSubject;

import java.util.List;
import java.util.Set;

import timber.log.Timber;

public class AppUtils {
    /** The connection state the screens observe; MainActivity installs a fresh one on every start. */
    public static BehaviorSubject<ConnectionState> stateSubject = BehaviorSubject.createDefault(ConnectionState.DISCONNECTED);

    /** Set when the splash found no device to reconnect to. */
    public static boolean noSavedDevice;

    /** True when the destination or one of its parent graphs is among the ids. */
    public static boolean matchDestinations(NavDestination destination, Set<Integer> destinationIds) {
        // Walks up from the destination through each parent graph until the root, whose parent is
        // null, so the id of a nested graph matches every destination inside it.
        for (NavDestination node = destination; node != null; node = node.getParent()) {
            if (destinationIds.contains(node.getId())) {
                return true;
            }
        }
        return false;
    }

    /** Asks again to turn Bluetooth on whenever it is switched off while the activity shows. */
    public static BroadcastReceiver registerStatusReceiver(Activity activity) {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only the switch to off triggers the prompt; turning on and the states in between
                // pass through, and -1 covers an intent without the extra.
                if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_OFF) {
                    activity.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 1);
                }
            }
        };
        activity.registerReceiver(receiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        return receiver;
    }

    public static CompletableObserver completionObserver(Action onComplete, Consumer<Throwable> onError) {
        return new CompletableObserver() {
            @Override
            public void onSubscribe(Disposable d) {}

            @Override
            public void onComplete() {
                // A callback that throws is handed to RxJavaPlugins.onError, since an observer's
                // methods must not throw back into the source.
                try {
                    onComplete.run();
                } catch (Throwable t) {
                    RxJavaPlugins.onError(t);
                }
            }

            @Override
            public void onError(Throwable e) {
                try {
                    onError.accept(e);
                } catch (Throwable t) {
                    RxJavaPlugins.onError(t);
                }
            }
        };
    }

    public static CompletableObserver completionObserver(Action onComplete) {
        // Without an error callback, failures are only logged as warnings.
        return completionObserver(onComplete, error -> Timber.w(error));
    }

    public static <T> SingleObserver<T> resultObserver(Consumer<T> onSuccess, Consumer<Throwable> onError) {
        return new SingleObserver<T>() {
            @Override
            public void onSubscribe(Disposable d) {}

            @Override
            public void onSuccess(T value) {
                try {
                    onSuccess.accept(value);
                } catch (Throwable t) {
                    RxJavaPlugins.onError(t);
                }
            }

            @Override
            public void onError(Throwable e) {
                try {
                    onError.accept(e);
                } catch (Throwable t) {
                    RxJavaPlugins.onError(t);
                }
            }
        };
    }

    public static <T> SingleObserver<T> resultObserver(Consumer<T> onSuccess) {
        return resultObserver(onSuccess, error -> Timber.w(error));
    }

    /** The splash goes on to the main screen whether or not the last device answered. */
    public static void handleConnectionError(Activity activity, Runnable then, Throwable error) {
        // The error is logged with the calling activity's class name and goes no further; then
        // runs just as it would after a success.
        Timber.w(error, "Could not reconnect from %s", activity.getLocalClassName());
        then.run();
    }

    /** The connected device's name; presets are named per device under it. */
    public static String getDeviceName() {
        BluetoothPeripheral device = DeviceRepository.instance.getConnection();
        // No connection and a peripheral without a name both give the empty string, so callers
        // never get null.
        String name = device == null ? null : device.getName();
        return name == null ? "" : name;
    }

    /** One line per fault, emitted at once; no faults give an empty text. */
    public static Single<String> describeFaults(Context context, List<ErrorInfo> faults) {
        // Each fault becomes its flag's description in list order; toList collects them and join
        // puts a newline between them, so one fault gives no trailing newline and an empty list
        // gives the empty string.
        return Observable.fromIterable(faults)
                .map(fault -> context.getString(fault.flag.descriptionRes))
                .toList()
                .map(lines -> TextUtils.join("\n", lines));
    }

    public static String emailSubject() {
        // The subject resource gets the device name as its format argument, and that name is empty
        // when nothing is connected.
        return DeviceRepository.instance.context.getString(R.string.fault_email_subject, getDeviceName());
    }

    public static void applyNightMode(Activity activity, boolean nightMode) {
        // Sets the default mode for the whole process, so it applies to every AppCompat activity.
        AppCompatDelegate.setDefaultNightMode(nightMode ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO);
    }

    public static void saveDeviceAddress(Context context, String address) {
        // This is the key that AppStart fills in before opening the splash; apply saves in the
        // background without blocking the caller.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("key_last_connected_manifold_address", address).apply();
    }

    public static void setKeepScreenOn(Activity activity, boolean keepOn) {
        // A null activity is ignored rather than failing.
        if (activity == null) {
            return;
        }
        if (keepOn) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }
}
