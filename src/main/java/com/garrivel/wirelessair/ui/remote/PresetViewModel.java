/*
 * Keeps the preset dialog's three text inputs as LiveData, validates each as it changes and
 * combines the results into one all-valid flag. init() must run before the setters for validation
 * to happen, and the per-field checks run only while _allValid has an active observer. setPreset
 * packs a preset into a five-byte command, writes it to the device's preset characteristic and
 * reports the outcome through _preset.
 */
package com.garrivel.wirelessair.ui.remote;

import shared.support.app.util.AppUtils;

import android.text.TextUtils;

import androidx.annotation.Keep;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import core.wireless.control.Pressure;
import core.wireless.control.data.DeviceRepository;

import com.garrivel.wirelessair.Preset;

@Keep
public class PresetViewModel extends ViewModel {
    /**
     * Each change to _name, _left or _right updates that field's own flag and then recomputes this
     * one.
     */
    public final MediatorLiveData<Boolean> _allValid = new MediatorLiveData<>();

    public final MutableLiveData<String> _name = new MutableLiveData<>();
    public final MutableLiveData<Boolean> _nameValid = new MutableLiveData<>();

    public final MutableLiveData<String> _left = new MutableLiveData<>();
    public final MutableLiveData<Boolean> _leftValid = new MutableLiveData<>();

    public final MutableLiveData<String> _right = new MutableLiveData<>();
    public final MutableLiveData<Boolean> _rightValid = new MutableLiveData<>();

    /**
     * True once a preset write completes, false if it fails; unset until the first write.
     */
    public final MutableLiveData<Boolean> _preset = new MutableLiveData<>();

    public static String getDeviceName() {
        return AppUtils.getDeviceName();
    }

    public void setPreset(Preset preset) {
        // Layout: the preset's byte, then left and right as big-endian 16-bit values in tenths.
        byte[] command = new byte[5];

        // For example, left 35 becomes 350, sent as bytes 0x01 and 0x5E; only the low 16 bits are
        // kept.
        int left = preset.pressure.left * 10;
        int right = preset.pressure.right * 10;

        command[0] = preset.getByte();

        command[1] = (byte) (left >> 8);
        command[2] = (byte) (left & 0xFF);

        command[3] = (byte) (right >> 8);
        command[4] = (byte) (right & 0xFF);

        // The write runs on the repository scheduler; success posts true and an error posts false
        // to the preset result.
        DeviceRepository.schedule(DeviceRepository.instance.write(command, DeviceRepository.PRESET_SERVICE, DeviceRepository.PRESET_CHARACTERISTIC))
                .subscribe(AppUtils.completionObserver(
                () -> _preset.postValue(true),
                error -> _preset.postValue(false)
        ));
    }

    /**
     * A flag that has never been set counts as invalid, so all three fields must have reported
     * valid.
     */
    private boolean validateAll() {
        return Boolean.TRUE.equals(_nameValid.getValue()) &&
                Boolean.TRUE.equals(_leftValid.getValue()) &&
                Boolean.TRUE.equals(_rightValid.getValue());
    }

    /**
     * The name must be non-empty, and left and right must pass Pressure.isValid.
     */
    public PresetViewModel init() {
        _allValid.addSource(_name, value -> {
            _nameValid.setValue(!TextUtils.isEmpty(value));
            _allValid.setValue(validateAll());
        });

        _allValid.addSource(_left, value -> {
            _leftValid.setValue(Pressure.isValid(value));
            _allValid.setValue(validateAll());
        });

        _allValid.addSource(_right, value -> {
            _rightValid.setValue(Pressure.isValid(value));
            _allValid.setValue(validateAll());
        });

        return this;
    }

    public void setLeft(String text) {
        _left.setValue(text);
    }

    public void setName(String text) {
        _name.setValue(text);
    }

    public void setRight(String text) {
        _right.setValue(text);
    }

    public LiveData<Boolean> watchAllValid() {
        return _allValid;
    }

    public LiveData<Boolean> watchLeftValid() {
        return _leftValid;
    }

    public LiveData<Boolean> watchNameValid() {
        return _nameValid;
    }

    public LiveData<Boolean> watchPreset() {
        return _preset;
    }

    public LiveData<Boolean> watchRightValid() {
        return _rightValid;
    }
}
