/*
 * Keeps the preset dialog's views in final fields, set once by the constructor and never changed.
 * It holds three pairs, each an edit field with the text view beside it, for the name and the left
 * and right values.
 */
package core.wireless.control.databinding;

import android.widget.EditText;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

/**
 * Binding for dialog_preset.
 */
public final class PresetDialogBinding {

    public final ConstraintLayout rootView;
    /**
     * EditText.getText returns an Editable, so a value typed here reaches the caller as text and
     * must be parsed there.
     */
    public final EditText presetSettingsLeft;
    public final TextView presetSettingsLeftHint;
    public final EditText presetSettingsName;
    public final TextView presetSettingsNameHint;
    public final EditText presetSettingsRight;
    public final TextView presetSettingsRightHint;

    /**
     * The three EditText and TextView pairs alternate in position; swapping two arguments of the
     * same type still compiles and binds the wrong field.
     */
    public PresetDialogBinding(ConstraintLayout rootView, EditText presetSettingsLeft,
                               TextView presetSettingsLeftHint, EditText presetSettingsName,
                               TextView presetSettingsNameHint, EditText presetSettingsRight,
                               TextView presetSettingsRightHint) {
        this.rootView = rootView;
        this.presetSettingsLeft = presetSettingsLeft;
        this.presetSettingsLeftHint = presetSettingsLeftHint;
        this.presetSettingsName = presetSettingsName;
        this.presetSettingsNameHint = presetSettingsNameHint;
        this.presetSettingsRight = presetSettingsRight;
        this.presetSettingsRightHint = presetSettingsRightHint;
    }
}
