/*
 * Keeps the splash screen's connecting text, progress bar and skip button in final fields set once
 * by the constructor, with no lookup or null check.
 */
package core.wireless.control.databinding;

import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

/**
 * Binding for activity_splash.
 */
public final class SplashActivityBinding {

    public final ConstraintLayout rootView;
    public final TextView splashConnecting;
    public final ProgressBar splashProgress;
    /**
     * Only a handle: what a press does is decided by whoever sets its listener.
     */
    public final Button splashSkip;

    public SplashActivityBinding(ConstraintLayout rootView, TextView splashConnecting,
                                 ProgressBar splashProgress, Button splashSkip) {
        this.rootView = rootView;
        this.splashConnecting = splashConnecting;
        this.splashProgress = splashProgress;
        this.splashSkip = splashSkip;
    }
}
