package core.wireless.control.ui.remote;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.garrivel.wirelessair.Preset;

import core.wireless.control.ConnectionState;
import core.wireless.control.ErrorInfo;
import core.wireless.control.FirmwareInfo;
import core.wireless.control.Pressure;
import core.wireless.control.PressureLimits;
import core.wireless.control.data.AppManager;
import core.wireless.control.data.DeviceRepository;

import io.reactivex.rxjava3.disposables.Disposable;

import java.util.Arrays;
import java.util.List;

import shared.support.app.util.AppUtils;
import timber.log.Timber;

public class RemoteViewModel extends ViewModel {
    public final MutableLiveData<ConnectionState> connectionState = new MutableLiveData<>();
    public final MutableLiveData<FirmwareInfo> firmwareVersion = new MutableLiveData<>();
    /** An empty list is kept as null, which hides the fault line. */
    public final MutableLiveData<List<ErrorInfo>> faults = new MutableLiveData<List<ErrorInfo>>() {
        @Override
        public void postValue(List<ErrorInfo> value) {
            // Only postValue maps an empty list to null; setValue still stores an empty list as it
            // is.
            super.postValue(value == null || value.isEmpty() ? null : value);
        }
    };
    /** The pressure the manifold measures. */
    public final MutableLiveData<Pressure> currentPressure = new MutableLiveData<>();
    /** The target pressure set on the manifold. */
    public final MutableLiveData<Pressure> pressure = new MutableLiveData<>();
    /** The target being changed with the buttons, before it is sent. */
    public final MutableLiveData<Pressure> requestedPressure = new MutableLiveData<>();
    public final MutableLiveData<PressureLimits> limits = new MutableLiveData<>();
    public final MutableLiveData<List<Preset>> presets = new MutableLiveData<>();

    public Disposable faultsDisposable;
    public Disposable pressureDisposable;
    public Disposable stateDisposable;

    /**
     * A pending request wins over the set target. The result is null only when neither value
     * exists yet.
     */
    public Pressure getTargetPressure() {
        Pressure requested = requestedPressure.getValue();
        return requested != null ? requested : pressure.getValue();
    }

    /**
     * The current state arrives within the screen's onStart, so a view made again on return never
     * acts on the state kept from before. States are published on the main thread.
     */
    public void start() {
        stateDisposable = AppUtils.stateSubject.subscribe(connectionState::setValue);
    }

    public void stop() {
        // Must follow start. pressureDisposable may never have been set, hence its null check.
        stateDisposable.dispose();
        if (pressureDisposable != null) {
            pressureDisposable.dispose();
        }
    }

    /** The target now set on the manifold is read back and shown. */
    public void onPressureSent() {
        // Cleared first so getTargetPressure falls back to the target read back; setValue needs
        // the main thread.
        requestedPressure.setValue(null);
        DeviceRepository.instance.read(DeviceRepository.CONFIG_SERVICE, DeviceRepository.PRESSURE_CONFIG_CHARACTERISTIC)
                .map(AppManager::parsePressure)
                .subscribe(AppUtils.resultObserver(this::onPressureRead, this::onPressureReadError));
    }

    public void onPressureSendError(Throwable error) {
        Timber.w(error, "Sending the pressure failed");
        // A failed send is handled like a sent one: the request is dropped and the manifold's
        // actual target is read back.
        onPressureSent();
    }

    public void onPressureUpdate(Pressure value) {
        // Uses postValue, so updates may come from any thread.
        currentPressure.postValue(value);
    }

    public void onPressureRead(Pressure value) {
        pressure.postValue(value);
    }

    public void onFaultsError(Throwable error) {
        Timber.w(error, "Fault updates failed");
    }

    public void onDeviceError(Throwable error) {
        Timber.w(error, "Device request failed");
    }

    public void onPressureReadError(Throwable error) {
        Timber.w(error, "Reading the pressure failed");
    }

    public void onLimitsReadError(Throwable error) {
        Timber.w(error, "Reading the limits failed");
    }

    /** Reads the three presets, each {code, left, right} as the preset dialog writes them. */
    public void loadPresets() {
        DeviceRepository.instance.read(DeviceRepository.PRESET_SERVICE, DeviceRepository.PRESET_CHARACTERISTIC)
                .subscribe(AppUtils.resultObserver(this::onPresetsRead, error -> Timber.w(error, "Reading the presets failed")));
    }

    public void onPresetsRead(byte[] value) {
        // Each record is five bytes, a code and then four pressure bytes, and a partial trailing
        // record is ignored. For example, 11 bytes give records at 0 and 5, and the last byte is
        // dropped.
        for (int i = 0; i + 5 <= value.length; i += 5) {
            // A code that matches no preset is skipped, and a preset with no record keeps its
            // earlier pressure.
            for (Preset preset : Preset.values()) {
                if (preset.getByte() == value[i]) {
                    preset.setPressure(AppManager.parsePressure(Arrays.copyOfRange(value, i + 1, i + 5)));
                }
            }
        }
        // Posts every preset, including those that had no record.
        presets.postValue(Arrays.asList(Preset.values()));
    }
}
