package core.wireless.control.ui.settings;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import core.wireless.control.ConnectionState;
import core.wireless.control.PressureLimits;
import core.wireless.control.data.AppManager;
import core.wireless.control.data.DeviceRepository;

import io.reactivex.rxjava3.disposables.Disposable;

import shared.support.app.util.AppUtils;
import timber.log.Timber;

/** The device's settings as last read; null is posted when a read or write failed. */
public class SettingsViewModel extends ViewModel {
    public final MutableLiveData<ConnectionState> connectionState = new MutableLiveData<>();
    public final MutableLiveData<Integer> dutyCycle = new MutableLiveData<>();
    public final MutableLiveData<PressureLimits> pressureLimits = new MutableLiveData<>();

    public Disposable stateDisposable;

    /**
     * The current state arrives within the screen's onStart, so a view made again on return never
     * acts on the state kept from before. States are published on the main thread.
     */
    public void start() {
        // The subject replays its latest state on subscribe, so connectionState is already set
        // when start returns.
        stateDisposable = AppUtils.stateSubject.subscribe(connectionState::setValue);
    }

    public void stop() {
        // Pairs with start: stateDisposable is null until start has run.
        stateDisposable.dispose();
    }

    public void onDutyCycleReadError(Throwable error) {
        Timber.w(error, "Reading the duty cycle failed");
        // Posted, so this may be called from any thread; null tells the screen the value is
        // unknown.
        dutyCycle.postValue(null);
    }

    public void onPressureLimitsReadError(Throwable error) {
        Timber.w(error, "Reading the bag type failed");
        pressureLimits.postValue(null);
    }

    /** The value the device now holds is read back; the preference stores only that. */
    public void onDutyCycleWritten() {
        // A failed read-back posts null, just as a failed write does.
        DeviceRepository.instance.read(DeviceRepository.SETTINGS_SERVICE, DeviceRepository.DUTY_CYCLE_CHARACTERISTIC)
                .map(AppManager::parseDutyCycle)
                .subscribe(AppUtils.resultObserver(dutyCycle::postValue, this::onDutyCycleReadError));
    }

    public void onDutyCycleWriteError(Throwable error) {
        Timber.w(error, "Writing the duty cycle failed");
        dutyCycle.postValue(null);
    }

    /**
     * Same read-back as the duty cycle, from the bag type characteristic.
     */
    public void onPressureLimitsWritten() {
        DeviceRepository.instance.read(DeviceRepository.SETTINGS_SERVICE, DeviceRepository.BAG_TYPE_CHARACTERISTIC)
                .map(AppManager::parsePressureLimits)
                .subscribe(AppUtils.resultObserver(pressureLimits::postValue, this::onPressureLimitsReadError));
    }

    public void onPressureLimitsWriteError(Throwable error) {
        Timber.w(error, "Writing the bag type failed");
        pressureLimits.postValue(null);
    }
}
