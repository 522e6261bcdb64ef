package core.wireless.control.ui.about;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import core.wireless.control.ConnectionState;
import core.wireless.control.DeviceInfo;

import io.reactivex.rxjava3.disposables.Disposable;

import shared.support.app.util.AppUtils;
import timber.log.Timber;

public class AboutViewModel extends ViewModel {
    public final MutableLiveData<ConnectionState> connectionState = new MutableLiveData<>();
    /** Null while no device answered; the screen then shows the empty version texts. */
    public final MutableLiveData<DeviceInfo> deviceInfo = new MutableLiveData<>();

    /**
     * Replaced on each start, so a second start without stop leaves the earlier subscription
     * running.
     */
    public Disposable stateDisposable;

    /**
     * The current state arrives within the screen's onStart, so a view made again on return never
     * acts on the state kept from before. States are published on the main thread.
     */
    public void start() {
        stateDisposable = AppUtils.stateSubject.subscribe(connectionState::setValue);
    }

    /**
     * Must follow start: stateDisposable is null until start runs.
     */
    public void stop() {
        stateDisposable.dispose();
    }

    /**
     * Only logs the error; deviceInfo keeps whatever value it already had.
     */
    public void onRequestError(Throwable error) {
        Timber.w(error, "Reading the device info failed");
    }
}
