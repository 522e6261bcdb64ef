/*
 * Gives the navigation controller the action to the preset dialog and a bundle holding the preset
 * to edit.
 */
package core.wireless.control.ui.remote;

import android.os.Bundle;

import androidx.navigation.NavDirections;

import com.garrivel.wirelessair.Preset;
import com.garrivel.wirelessair.R;

/** Opens the preset dialog for one preset. */
public class PresetEditAction implements NavDirections {
    private final Preset preset;

    public PresetEditAction(Preset preset) {
        this.preset = preset;
    }

    @Override
    public int getActionId() {
        return R.id.action_nav_remote_to_nav_preset;
    }

    @Override
    public Bundle getArguments() {
        // A new Bundle is built on each call, so changes to one returned bundle never reach the
        // next.
        Bundle arguments = new Bundle();
        arguments.putSerializable("preset", preset);
        return arguments;
    }
}
