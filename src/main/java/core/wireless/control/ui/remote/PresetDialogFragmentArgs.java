package core.wireless.control.ui.remote;

import android.os.Bundle;

import com.garrivel.wirelessair.Preset;

/** The preset dialog's navigation argument, as PresetEditAction puts it. */
public class PresetDialogFragmentArgs {
    private final Preset preset;

    private PresetDialogFragmentArgs(Preset preset) {
        this.preset = preset;
    }

    public static PresetDialogFragmentArgs fromBundle(Bundle bundle) {
        return new PresetDialogFragmentArgs((Preset) bundle.getSerializable("preset"));
    }

    public Preset getPreset() {
        return preset;
    }
}
