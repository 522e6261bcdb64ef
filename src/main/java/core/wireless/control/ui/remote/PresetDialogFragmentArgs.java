package core.wireless.control.ui.remote;

/**
 * The preset dialog's argument, "preset", as PresetEditAction puts it; PresetDialogFragment reads
 * it from its bundle itself and takes only this class's loader.
 */
public class PresetDialogFragmentArgs {
}
