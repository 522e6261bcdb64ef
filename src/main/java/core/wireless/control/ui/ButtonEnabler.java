/*
 * Turns a PressureButton on through both its enabled field and its View state, so they agree; the
 * shared INSTANCE holds no state.
 */
package core.wireless.control.ui;

import com.garrivel.wirelessair.ui.PressureButton;

import io.reactivex.rxjava3.functions.Consumer;

public class ButtonEnabler implements Consumer<PressureButton> {
    public static final ButtonEnabler INSTANCE = new ButtonEnabler();

    @Override
    public void accept(PressureButton button) {
        button.enabled = true;
        button.setEnabled(true);
    }
}
