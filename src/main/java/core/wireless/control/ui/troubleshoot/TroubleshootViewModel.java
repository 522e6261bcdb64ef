package core.wireless.control.ui.troubleshoot;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import core.wireless.control.ConnectionState;
import core.wireless.control.ErrorInfo;

import io.reactivex.rxjava3.disposables.Disposable;

import java.util.List;

import shared.support.app.util.AppUtils;
import timber.log.Timber;

/**
 * Connection state and fault lists for the troubleshoot screen. Errors are only logged, so the
 * last list posted stays shown.
 */
public class TroubleshootViewModel extends ViewModel {
    public final MutableLiveData<ConnectionState> connectionState = new MutableLiveData<>();
    /** The faults the status shows now. */
    public final MutableLiveData<List<ErrorInfo>> faults = new MutableLiveData<>();
    /** The faults read again for an e-mail. */
    public final MutableLiveData<List<ErrorInfo>> emailFaults = new MutableLiveData<>();

    public Disposable faultSubscription;
    public Disposable stateDisposable;

    /**
     * The current state arrives within the screen's onStart, so a view made again on return never
     * acts on the state kept from before. States are published on the main thread.
     */
    public void start() {
        // The subject replays its latest state on subscribe, so connectionState is set before
        // start returns.
        stateDisposable = AppUtils.stateSubject.subscribe(connectionState::setValue);
    }

    public void stop() {
        stateDisposable.dispose();
    }

    /**
     * A second call does nothing, because the subscription is reset to null after disposing.
     */
    public void clearSubscription() {
        if (faultSubscription != null) {
            faultSubscription.dispose();
            faultSubscription = null;
        }
    }

    public void onFaultError(Throwable error) {
        Timber.w(error, "Fault updates failed");
    }

    public void onEmailFaultsError(Throwable error) {
        Timber.w(error, "Reading the faults for the e-mail failed");
    }
}
