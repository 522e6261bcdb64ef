/*
 * Keeps the devices screen's views in final fields, set once by the constructor and never changed.
 * It finds no views and checks none for null, so whoever builds it must pass each view already
 * found. Connect, reset and scan each have a group, a text and a progress bar field, beside the
 * header, the list and its pull-to-refresh wrapper.
 */
package core.wireless.control.databinding;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * Binding for fragment_devices.
 */
public final class DevicesBinding {

    public final ConstraintLayout rootView;
    /**
     * A ConstraintLayout Group sets the visibility of every view it references at once, so a whole
     * connect, reset or scan state can be shown or hidden through its group field instead of view
     * by view.
     */
    public final Group deviceConnectGroup;
    public final TextView deviceConnectText;
    public final ProgressBar deviceConnectThrobber;
    public final TextView deviceHeader;
    public final View deviceHeaderDivider;
    public final RecyclerView deviceList;
    /**
     * Wraps the list: its refresh listener runs on a pull-down gesture, and its spinner keeps
     * turning until setRefreshing(false) is called on it.
     */
    public final SwipeRefreshLayout deviceListRefresh;
    public final Group deviceResetGroup;
    public final TextView deviceResetText;
    public final ProgressBar deviceResetThrobber;
    public final Group deviceScanGroup;
    public final TextView deviceScanText;
    public final ProgressBar deviceScanThrobber;

    public DevicesBinding(ConstraintLayout rootView, Group deviceConnectGroup,
                          TextView deviceConnectText, ProgressBar deviceConnectThrobber,
                          TextView deviceHeader, View deviceHeaderDivider, RecyclerView deviceList,
                          SwipeRefreshLayout deviceListRefresh, Group deviceResetGroup,
                          TextView deviceResetText, ProgressBar deviceResetThrobber,
                          Group deviceScanGroup, TextView deviceScanText,
                          ProgressBar deviceScanThrobber) {
        this.rootView = rootView;
        this.deviceConnectGroup = deviceConnectGroup;
        this.deviceConnectText = deviceConnectText;
        this.deviceConnectThrobber = deviceConnectThrobber;
        this.deviceHeader = deviceHeader;
        this.deviceHeaderDivider = deviceHeaderDivider;
        this.deviceList = deviceList;
        this.deviceListRefresh = deviceListRefresh;
        this.deviceResetGroup = deviceResetGroup;
        this.deviceResetText = deviceResetText;
        this.deviceResetThrobber = deviceResetThrobber;
        this.deviceScanGroup = deviceScanGroup;
        this.deviceScanText = deviceScanText;
        this.deviceScanThrobber = deviceScanThrobber;
    }
}
