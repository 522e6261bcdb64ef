/*
 * Turns a PressureButton off through both its own enabled field and its View state, keeping them
 * in step; INSTANCE holds no state and can be shared.
 */
package core.wireless.control.ui;

import com.garrivel.wirelessair.ui.PressureButton;

import io.reactivex.rxjava3.functions.Consumer;

public class ButtonDisabler implements Consumer<PressureButton> {
    public static final ButtonDisabler INSTANCE = new ButtonDisabler();

    @Override
    public void accept(PressureButton button) {
        button.enabled = false;
        button.setEnabled(false);
    }
}
