package com.garrivel.wirelessair.ui.remote;

import shared.util.common.helpers.AppUtils;

import android.text.TextUtils;

import androidx.annotation.Keep;
import androidx.lifecycle.LiveData;

import b.n.o;
import b.n.q;
import b.n.x;

import app.wireless.core.Pressure;
import app.wireless.core.device.Schedulers;
import app.wireless.core.device.DeviceRepository;

import com.garrivel.wirelessair.Preset;

/**
 * Holds the preset form state and sends a preset to the device.
 */
@Keep
public class PresetViewModel extends x {
    public final o<Boolean> _allValid = new o<>();

    public final q<String> _name = new q<>();
    public final q<Boolean> _nameValid = new q<>();

    public final q<String> _left = new q<>();
    public final q<Boolean> _leftValid = new q<>();

    public final q<String> _right = new q<>();
    public final q<Boolean> _rightValid = new q<>();

    public final q<Boolean> _preset = new q<>();

    public static String getDeviceName() {
        return AppUtils.getDeviceName();
    }

    public void setPreset(Preset preset) {
        // The command is five bytes: preset id, then left and right as 16-bit big-endian values.
        byte[] command = new byte[5];

        // Pressure is sent in tenths; for example 85 becomes 850, sent as bytes 0x03 and 0x52.
        // Values above 6553 do not fit in 16 bits and their high bits are lost.
        int left = preset.pressure.left * 10;
        int right = preset.pressure.right * 10;

        command[0] = preset.getByte();

        command[1] = (byte) (left >> 8);
        command[2] = (byte) (left & 0xFF);

        command[3] = (byte) (right >> 8);
        command[4] = (byte) (right & 0xFF);

        // The write runs on the background scheduler; success posts true and an error posts false
        // to the preset result.
        DeviceRepository.instance.write(command, DeviceRepository.presetService, DeviceRepository.presetCharacteristic)
                .b(Schedulers.background).a(AppUtils.observer(
                () -> _preset.b(true),
                error -> _preset.b(false)
        ));
    }

    private boolean validateAll() {
        // An unset validity counts as invalid, so the form is only valid once every field has been
        // reported at least once.
        return Boolean.TRUE.equals(_nameValid.a()) &&
                Boolean.TRUE.equals(_leftValid.a()) &&
                Boolean.TRUE.equals(_rightValid.a());
    }

    public PresetViewModel init() {
        // Each source updates its own flag and then recomputes the combined result, so the
        // combined value always reflects the latest flags.
        _allValid.a(_name, value -> {
            // A name is valid when it is not empty; whitespace alone still counts as valid.
            _nameValid.b(!TextUtils.isEmpty(value));
            _allValid.b(validateAll());
        });

        _allValid.a(_left, value -> {
            _leftValid.b(Pressure.isValid(value));
            _allValid.b(validateAll());
        });

        _allValid.a(_right, value -> {
            _rightValid.b(Pressure.isValid(value));
            _allValid.b(validateAll());
        });

        return this;
    }

    public void setLeft(String text) {
        _left.b(text);
    }

    public void setName(String text) {
        _name.b(text);
    }

    public void setRight(String text) {
        _right.b(text);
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
