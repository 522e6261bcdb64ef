/*
 * Shows a modal dialog that edits one preset's name and its left and right pressure values, then
 * sends the edited preset to the device through PresetViewModel. Each text field feeds the view
 * model through a text watcher, and the view model's validity LiveData drive the field errors and
 * whether OK is enabled. OK stores the name in default shared preferences, parses the pressures
 * into the preset and starts the write. Only a true result from watchPreset puts a success flag
 * into the previous back-stack entry's saved state and closes the dialog, while cancelling removes
 * that flag.
 */
package com.garrivel.wirelessair.ui.remote;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.SavedStateHandle;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStore;
import androidx.navigation.fragment.NavHostFragment;
import androidx.preference.PreferenceManager;

import core.wireless.control.Pressure;
import core.wireless.control.PressureUnit;
import core.wireless.control.TextWatcherAdapter;
import core.wireless.control.databinding.PresetDialogBinding;
import core.wireless.control.ui.remote.PresetDialogFragmentArgs;

import com.garrivel.wirelessair.Preset;
import com.garrivel.wirelessair.R;

import java.io.Serializable;

/**
 * The fields are set once in onCreateDialog and read later by the listeners and observers
 * registered there.
 */
public class PresetDialogFragment extends DialogFragment {
    public Preset preset;
    public PresetDialogBinding binding;
    public AlertDialog dialog;
    public PresetViewModel viewModel;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Read the required "preset" navigation argument
        Bundle bundle = requireArguments();
        // The bundle needs the app's class loader so the Preset argument can be rebuilt when it is
        // read.
        bundle.setClassLoader(PresetDialogFragmentArgs.class.getClassLoader());
        if (!bundle.containsKey("preset")) {
            throw new IllegalArgumentException("Required argument \"preset\" is missing and does not have an android:defaultValue");
        }
        // Throws unless Preset implements Parcelable or Serializable.
        if (!Parcelable.class.isAssignableFrom(Preset.class) && !Serializable.class.isAssignableFrom(Preset.class)) {
            throw new UnsupportedOperationException(Preset.class.getName()
                    + " must implement Parcelable or Serializable or must be an Enum.");
        }
        // The argument must be present and non-null; this object is edited in place when OK is
        // pressed and then passed to the view model.
        preset = (Preset) bundle.get("preset");
        if (preset == null) {
            throw new IllegalArgumentException("Argument \"preset\" is marked as non-null but was passed a null value.");
        }

        // Look up the view model in this fragment's store, creating it when missing
        ViewModelProvider.Factory factory = new ViewModelProvider.NewInstanceFactory();
        ViewModelStore store = getViewModelStore();
        String canonicalName = PresetViewModel.class.getCanonicalName();
        if (canonicalName == null) {
            throw new IllegalArgumentException("Local and anonymous classes can not be ViewModels");
        }
        // This is the key ViewModelProvider.get(Class) uses by default, so a recreated dialog gets
        // back the model already held in this fragment's store.
        String key = "androidx.lifecycle.ViewModelProvider.DefaultKey:" + canonicalName;
        // Replacing an entry of a different type clears the old model so its observers and
        // work are released.
        // Init wires the validation sources; the watchers below depend on it having run first.
        viewModel = new ViewModelProvider(store, factory).get(key, PresetViewModel.class).init();

        // Inflate the layout and bind its views
        View view = requireActivity().getLayoutInflater().inflate(R.layout.dialog_preset, null, false);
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

        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        // Use the bound layout as the dialog's custom view
        // The dialog shows the inflated layout in place of a message.
        builder.setView(binding.rootView);
        // Both buttons get null listeners here; OK's real click handler is attached once the
        // dialog is shown.
        builder.setPositiveButton(android.R.string.ok, null);
        builder.setNegativeButton(android.R.string.cancel, null);
        // Back presses and outside touches do not cancel the dialog.
        builder.setCancelable(false);
        dialog = builder.create();
        // AlertDialog's buttons can be fetched once it is shown. Replacing OK's click listener
        // there stops the click from closing the dialog, so it closes through dismiss() only after
        // the write reports success.
        dialog.setOnShowListener(dialogInterface -> {
            Button okButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            okButton.setOnClickListener(button -> {
                // The name is saved under the device name followed by the preset's name key, so
                // each device keeps its own names; it is stored before the write and stays stored
                // even if the write fails.
                PreferenceManager.getDefaultSharedPreferences(requireContext()).edit()
                        .putString(PresetViewModel.getDeviceName() + preset.getNameKey(), binding.presetSettingsName.getText().toString())
                        .apply();

                // The preset is changed in place with the parsed values before setPreset builds
                // the command from it.
                preset.pressure = Pressure.parse(binding.presetSettingsLeft.getText().toString(),
                        binding.presetSettingsRight.getText().toString());
                viewModel.setPreset(preset);
            });
        });
        // Removing the flag keeps the previous destination from reading a success result left by
        // an earlier run of this dialog.
        dialog.setOnCancelListener(dialogInterface -> {
            // Clear any stored result for the previous destination
            SavedStateHandle handle = NavHostFragment.findNavController(PresetDialogFragment.this).getPreviousBackStackEntry().getSavedStateHandle();
            handle.remove("key_preset_success");
        });

        // The global pressure unit chooses the hint label, input type and error text for both
        // pressure fields.
        PressureUnit pressureUnit = Pressure.unit;

        // Each watcher is added before setText, so the preset's current value reaches the view
        // model at once and validity is computed before the user types; in the reverse order the
        // validity values would stay unset until the first edit.
        binding.presetSettingsName.addTextChangedListener(new TextWatcherAdapter(viewModel::setName));
        binding.presetSettingsName.setText(preset.presetName);

        String unit = getString(pressureUnit.getLabelRes());
        binding.presetSettingsLeftHint.setText(getString(R.string.preset_settings_left_format, unit));
        binding.presetSettingsRightHint.setText(getString(R.string.preset_settings_right_format, unit));

        binding.presetSettingsLeft.addTextChangedListener(new TextWatcherAdapter(viewModel::setLeft));
        binding.presetSettingsLeft.setText(preset.pressure.formatLeft());

        binding.presetSettingsRight.addTextChangedListener(new TextWatcherAdapter(viewModel::setRight));
        binding.presetSettingsRight.setText(preset.pressure.formatRight());

        int inputType = pressureUnit.getInputType();
        binding.presetSettingsLeft.setInputType(inputType);
        binding.presetSettingsRight.setInputType(inputType);

        // Observing _allValid here keeps it active, which the view model's per-field validation
        // needs in order to run.
        viewModel.watchAllValid().observe(this, valid -> {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(valid);
        });

        viewModel.watchNameValid().observe(this, valid -> {
            // A null error clears the field's error marker.
            binding.presetSettingsName.setError(valid ? null : getString(R.string.preset_settings_name_error));
        });

        viewModel.watchLeftValid().observe(this, valid -> {
            binding.presetSettingsLeft.setError(valid ? null : getString(pressureUnit.getErrorRes()));
        });

        viewModel.watchRightValid().observe(this, valid -> {
            binding.presetSettingsRight.setError(valid ? null : getString(pressureUnit.getErrorRes()));
        });

        // The value is true after a successful write and false after a failed one; false leaves
        // the dialog open so OK can be pressed again.
        viewModel.watchPreset().observe(this, valid -> {
            if (valid) {
                // Hand the success result back to the previous destination
                SavedStateHandle handle = NavHostFragment.findNavController(PresetDialogFragment.this).getPreviousBackStackEntry().getSavedStateHandle();
                // This mirrors the saved-state type check: only types the saved state accepts may
                // be stored, otherwise it throws.
                // A live holder receives the value directly so active observers see it; without
                // one the value is kept until it is read.
                handle.set("key_preset_success", true);
                // The flag is set before dismiss(), so it is already stored when this dialog
                // leaves the back stack.
                dismiss();
            }
        });

        return dialog;
    }
}
