/*
 * Keeps the update screen's views in final fields, set once by the constructor and never changed.
 * There are six buttons, three texts, a divider and a progress bar. Nothing is looked up or
 * checked for null here, so the caller must pass each view already found and in the right
 * position.
 */
package core.wireless.control.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

/**
 * Binding for fragment_update.
 */
public final class FragmentUpdateBinding {

    public final ConstraintLayout rootView;
    public final Button updateConnect;
    public final Button updateConnectRemote;
    public final Button updateDevice;
    public final TextView updateHeader;
    public final View updateHeaderDivider;
    public final TextView updateInstructions;
    public final Button updateMarkComplete;
    public final ProgressBar updateProgress;
    public final Button updateRemote;
    public final Button updateStart;
    public final TextView updateStatus;

    /**
     * Six Button parameters sit among the others by field order; swapping any two still compiles
     * and wires each button's handler to the wrong control.
     */
    public FragmentUpdateBinding(ConstraintLayout rootView, Button updateConnect,
                                 Button updateConnectRemote, Button updateDevice,
                                 TextView updateHeader, View updateHeaderDivider,
                                 TextView updateInstructions, Button updateMarkComplete,
                                 ProgressBar updateProgress, Button updateRemote, Button updateStart,
                                 TextView updateStatus) {
        this.rootView = rootView;
        this.updateConnect = updateConnect;
        this.updateConnectRemote = updateConnectRemote;
        this.updateDevice = updateDevice;
        this.updateHeader = updateHeader;
        this.updateHeaderDivider = updateHeaderDivider;
        this.updateInstructions = updateInstructions;
        this.updateMarkComplete = updateMarkComplete;
        this.updateProgress = updateProgress;
        this.updateRemote = updateRemote;
        this.updateStart = updateStart;
        this.updateStatus = updateStatus;
    }
}
