/*
 * Keeps the app bar's root and toolbar views in final fields set once by the constructor; it looks
 * nothing up and checks nothing for null.
 */
package core.wireless.control.databinding;


import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

/**
 * Binding for app_bar_main, included in activity_main as main_app_bar.
 */
public final class AppBarBinding {

    public final CoordinatorLayout rootView;
    public final Toolbar toolbar;

    public AppBarBinding(CoordinatorLayout rootView, Toolbar toolbar) {
        this.rootView = rootView;
        this.toolbar = toolbar;
    }
}
