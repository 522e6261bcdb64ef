/*
 * Keeps the remote screen's views in final fields, set once by the constructor and never changed.
 * It holds six pressure buttons, up and down for left, right and both, the left and right label,
 * pressure and unit texts, the preset list and three status texts. Nothing is looked up or checked
 * for null here, so the caller must pass every view already found.
 */
package core.wireless.control.databinding;

import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.garrivel.wirelessair.ui.PressureButton;

/**
 * Binding for fragment_remote.
 */
public final class RemoteBinding {

    public final ConstraintLayout rootView;
    /**
     * One of the six PressureButtons here; ButtonEnabler and ButtonDisabler switch such a button's
     * own enabled field together with its View state, so the two should be changed through them.
     */
    public final PressureButton remoteBothDown;
    public final PressureButton remoteBothUp;
    /**
     * remoteLeft, remoteRight and remoteStatus are plain Views, so only View methods apply to them
     * without a cast.
     */
    public final View remoteLeft;
    public final PressureButton remoteLeftDown;
    public final TextView remoteLeftLabel;
    public final TextView remoteLeftPressure;
    public final TextView remoteLeftUnits;
    public final PressureButton remoteLeftUp;
    /**
     * Shows nothing until both an adapter and a layout manager are set on it.
     */
    public final RecyclerView remotePresetList;
    public final View remoteRight;
    public final PressureButton remoteRightDown;
    public final TextView remoteRightLabel;
    public final TextView remoteRightPressure;
    public final TextView remoteRightUnits;
    public final PressureButton remoteRightUp;
    public final View remoteStatus;
    public final TextView remoteStatusActiveFault;
    public final TextView remoteStatusConnection;
    public final TextView remoteStatusCurrentPressure;

    /**
     * Twenty parameters follow the field order, with runs of PressureButton and TextView
     * arguments; swapping two of the same type still compiles and binds the wrong view.
     */
    public RemoteBinding(ConstraintLayout rootView, PressureButton remoteBothDown,
                         PressureButton remoteBothUp, View remoteLeft, PressureButton remoteLeftDown,
                         TextView remoteLeftLabel, TextView remoteLeftPressure, TextView remoteLeftUnits,
                         PressureButton remoteLeftUp, RecyclerView remotePresetList, View remoteRight,
                         PressureButton remoteRightDown, TextView remoteRightLabel,
                         TextView remoteRightPressure, TextView remoteRightUnits,
                         PressureButton remoteRightUp, View remoteStatus,
                         TextView remoteStatusActiveFault, TextView remoteStatusConnection,
                         TextView remoteStatusCurrentPressure) {
        this.rootView = rootView;
        this.remoteBothDown = remoteBothDown;
        this.remoteBothUp = remoteBothUp;
        this.remoteLeft = remoteLeft;
        this.remoteLeftDown = remoteLeftDown;
        this.remoteLeftLabel = remoteLeftLabel;
        this.remoteLeftPressure = remoteLeftPressure;
        this.remoteLeftUnits = remoteLeftUnits;
        this.remoteLeftUp = remoteLeftUp;
        this.remotePresetList = remotePresetList;
        this.remoteRight = remoteRight;
        this.remoteRightDown = remoteRightDown;
        this.remoteRightLabel = remoteRightLabel;
        this.remoteRightPressure = remoteRightPressure;
        this.remoteRightUnits = remoteRightUnits;
        this.remoteRightUp = remoteRightUp;
        this.remoteStatus = remoteStatus;
        this.remoteStatusActiveFault = remoteStatusActiveFault;
        this.remoteStatusConnection = remoteStatusConnection;
        this.remoteStatusCurrentPressure = remoteStatusCurrentPressure;
    }
}
