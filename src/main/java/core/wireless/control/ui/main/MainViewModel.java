package core.wireless.control.ui.main;

import androidx.lifecycle.ViewModel;

import core.wireless.control.ConnectionState;
import core.wireless.control.data.DeviceRepository;

public class MainViewModel extends ViewModel {
    /**
     * A device in its bootloader has no firmware to run, so the app stays on the update screen:
     * Back and drawer picks are consumed.
     */
    public boolean handleBackPressed() {
        // True consumes the press; in any other state, Back and drawer picks go through.
        return DeviceRepository.currentState() == ConnectionState.CONNECTED_BOOTLOADER;
    }
}
