package core.wireless.control.ui.remote;

import android.os.Handler;

import com.garrivel.wirelessair.ui.PressureButton;

/** Clicks the button again and again for as long as it is held. */
public class RepeatPressRunnable implements Runnable {
    public static final long INTERVAL_MILLIS = 150;

    private final Handler handler;
    private final PressureButton button;

    public RepeatPressRunnable(Handler handler, PressureButton button) {
        this.handler = handler;
        this.button = button;
    }

    @Override
    public void run() {
        // Checked before each click, so the repeating ends by itself once the button is released;
        // each run posts the next 150 ms later.
        if (button.isPressed()) {
            button.performClick();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    }
}
