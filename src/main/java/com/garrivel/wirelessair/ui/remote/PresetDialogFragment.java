package com.garrivel.wirelessair.ui.remote;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertController;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.navigation.fragment.NavHostFragment;

import b.b.k.f_2;
import b.l.d.c_2;
import b.n.a0;
import b.n.b0;
import b.n.c0;
import b.n.q;
import b.n.w;
import b.n.x;
import b.n.z;
import b.r.j;

import app.wireless.core.Pressure;
import app.wireless.core.PressureUnit;
import app.wireless.core.TextWatcherAdapter;
import app.wireless.core.databinding.PresetDialogBinding;
import app.wireless.core.ui.remote.PresetDialogFragmentArgs;

import com.garrivel.wirelessair.Preset;
import com.garrivel.wirelessair.R;

import java.io.Serializable;
import java.util.HashMap;

public class PresetDialogFragment extends c_2 {
    public Preset preset;
    public PresetDialogBinding binding;
    public f_2 dialog;
    public PresetViewModel viewModel;

    @Override
    public Dialog g(Bundle savedInstanceState) {
        // Read the required "preset" navigation argument
        Bundle bundle = C();
        HashMap<String, Object> arguments = new HashMap<>();
        bundle.setClassLoader(PresetDialogFragmentArgs.class.getClassLoader());
        // The argument must be present even though it has no default value; a dialog opened
        // without it fails here rather than later on a null preset.
        if (!bundle.containsKey("preset")) {
            throw new IllegalArgumentException("Required argument \"preset\" is missing and does not have an android:defaultValue");
        }
        if (!Parcelable.class.isAssignableFrom(Preset.class) && !Serializable.class.isAssignableFrom(Preset.class)) {
            throw new UnsupportedOperationException(Preset.class.getName()
                    + " must implement Parcelable or Serializable or must be an Enum.");
        }
        // A key holding null passes the presence check above, so null is rejected separately.
        Preset presetArgument = (Preset) bundle.get("preset");
        if (presetArgument == null) {
            throw new IllegalArgumentException("Argument \"preset\" is marked as non-null but was passed a null value.");
        }
        arguments.put("preset", presetArgument);
        preset = (Preset) arguments.get("preset");

        // Look up the view model in this fragment's store, creating it when missing
        a0 factory = new a0();
        c0 store = d();
        String canonicalName = PresetViewModel.class.getCanonicalName();
        if (canonicalName == null) {
            throw new IllegalArgumentException("Local and anonymous classes can not be ViewModels");
        }
        // The key is derived from the class name, so every lookup of this view model in the same
        // store returns the same instance.
        String key = "androidx.lifecycle.ViewModelProvider.DefaultKey:" + canonicalName;
        x model = store.a.get(key);
        if (PresetViewModel.class.isInstance(model)) {
            if ((Object) factory instanceof b0) {
                ((b0) (Object) factory).a(model);
            }
        } else {
            model = (Object) factory instanceof z ? ((z) (Object) factory).a(key, PresetViewModel.class) : factory.a(PresetViewModel.class);
            // Replacing an entry of a different type clears the old model so its observers and
            // work are released.
            x previous = store.a.put(key, model);
            if (previous != null) {
                previous.onCleared();
            }
        }
        // Init wires the validation sources; the watchers below depend on it having run first.
        viewModel = ((PresetViewModel) model).init();

        // Inflate the layout and bind its views
        View view = B().getLayoutInflater().inflate(R.layout.dialog_preset, null, false);
        EditText presetSettingsLeft = view.findViewById(R.id.preset_settings_left);
        if (presetSettingsLeft == null) {
            throw new NullPointerException("Missing required view with ID: presetSettingsLeft");
        }
        TextView presetSettingsLeftHint = view.findViewById(R.id.preset_settings_left_hint);
        if (presetSettingsLeftHint == null) {
            throw new NullPointerException("Missing required view with ID: presetSettingsLeftHint");
        }
        EditText presetSettingsName = view.findViewById(R.id.preset_settings_name);
        if (presetSettingsName == null) {
            throw new NullPointerException("Missing required view with ID: presetSettingsName");
        }
        TextView presetSettingsNameHint = view.findViewById(R.id.preset_settings_name_hint);
        if (presetSettingsNameHint == null) {
            throw new NullPointerException("Missing required view with ID: presetSettingsNameHint");
        }
        EditText presetSettingsRight = view.findViewById(R.id.preset_settings_right);
        if (presetSettingsRight == null) {
            throw new NullPointerException("Missing required view with ID: presetSettingsRight");
        }
        TextView presetSettingsRightHint = view.findViewById(R.id.preset_settings_right_hint);
        if (presetSettingsRightHint == null) {
            throw new NullPointerException("Missing required view with ID: presetSettingsRightHint");
        }
        binding = new PresetDialogBinding((ConstraintLayout) view, presetSettingsLeft, presetSettingsLeftHint,
                presetSettingsName, presetSettingsNameHint, presetSettingsRight, presetSettingsRightHint);

        f_2.a_2 builder = new f_2.a_2(D());
        // Use the bound layout as the dialog's custom view
        AlertController.b_2 params = builder.a;
        // The dialog shows the inflated layout in place of a message.
        params.u = binding.rootView;
        params.t = 0;
        params.v = false;
        // Null listeners are passed on purpose; the OK handler is attached on show so a click does
        // not dismiss the dialog before the write result arrives.
        builder.b(android.R.string.ok, null);
        builder.a(android.R.string.cancel, null);
        // The dialog cannot be cancelled by tapping outside, only through the buttons or back.
        builder.a.m = false;
        dialog = builder.a();
        dialog.setOnShowListener(dialogInterface -> {
            Button okButton = dialog.a(DialogInterface.BUTTON_POSITIVE);
            okButton.setOnClickListener(button -> {
                // The name is stored under the device name followed by the preset key, so each
                // device keeps its own preset names.
                j.a(D()).edit()
                        .putString(PresetViewModel.getDeviceName() + preset.getNameKey(), binding.presetSettingsName.getText().toString())
                        .apply();

                // The pressure is parsed from the raw field text at click time; OK is only enabled
                // while both fields pass validation.
                preset.pressure = Pressure.parse(binding.presetSettingsLeft.getText().toString(),
                        binding.presetSettingsRight.getText().toString());
                viewModel.setPreset(preset);
            });
        });
        dialog.setOnCancelListener(dialogInterface -> {
            // Clear any stored result for the previous destination
            w handle = NavHostFragment.a(PresetDialogFragment.this).e().e();
            // Cancelling removes both the stored value and any live value holder, so the previous
            // screen does not see a stale success from an earlier edit.
            handle.a.remove("key_preset_success");
            w.b_2 liveData = handle.b.remove("key_preset_success");
            if (liveData != null) {
                liveData.l = null;
            }
        });

        PressureUnit pressureUnit = Pressure.unit;

        // Each watcher is added before setText, so the initial values also run validation and set
        // the OK button state.
        binding.presetSettingsName.addTextChangedListener(new TextWatcherAdapter(viewModel::setName));
        binding.presetSettingsName.setText(preset.presetName);

        String unit = a(pressureUnit.getLabelRes());
        binding.presetSettingsLeftHint.setText(a(R.string.preset_settings_left_format, unit));
        binding.presetSettingsRightHint.setText(a(R.string.preset_settings_right_format, unit));

        binding.presetSettingsLeft.addTextChangedListener(new TextWatcherAdapter(viewModel::setLeft));
        binding.presetSettingsLeft.setText(preset.pressure.getLeftText());

        binding.presetSettingsRight.addTextChangedListener(new TextWatcherAdapter(viewModel::setRight));
        binding.presetSettingsRight.setText(preset.pressure.getRightText());

        // Both fields use the unit's input type, which differs by pressure unit.
        int inputType = pressureUnit.getInputType();
        binding.presetSettingsLeft.setInputType(inputType);
        binding.presetSettingsRight.setInputType(inputType);

        // OK stays enabled only while name, left and right are all valid.
        viewModel.watchAllValid().a(this, valid -> {
            dialog.a(DialogInterface.BUTTON_POSITIVE).setEnabled(valid);
        });

        viewModel.watchNameValid().a(this, valid -> {
            binding.presetSettingsName.setError(valid ? null : a(R.string.preset_settings_name_error));
        });

        viewModel.watchLeftValid().a(this, valid -> {
            binding.presetSettingsLeft.setError(valid ? null : a(pressureUnit.getErrorRes()));
        });

        viewModel.watchRightValid().a(this, valid -> {
            binding.presetSettingsRight.setError(valid ? null : a(pressureUnit.getErrorRes()));
        });

        viewModel.watchPreset().a(this, valid -> {
            if (valid) {
                // Hand the success result back to the previous destination
                w handle = NavHostFragment.a(PresetDialogFragment.this).e().e();
                Boolean success = true;
                // This mirrors the saved-state type check: only types the saved state accepts may
                // be stored, otherwise it throws.
                if (success != null) {
                    boolean accepted = false;
                    for (Class<?> type : w.d) {
                        if (type.isInstance(success)) {
                            accepted = true;
                            break;
                        }
                    }
                    if (!accepted) {
                        throw new IllegalArgumentException("Can't put value with type " + success.getClass()
                                + " into saved state");
                    }
                }
                // A live holder receives the value directly so active observers see it; without
                // one the value is kept until it is read.
                q liveData = handle.b.get("key_preset_success");
                if (liveData != null) {
                    liveData.b(success);
                } else {
                    handle.a.put("key_preset_success", success);
                }
                // The dialog closes only after the device write succeeded; a failed write posts
                // false and leaves it open.
                a(false, false);
            }
        });

        return dialog;
    }
}
