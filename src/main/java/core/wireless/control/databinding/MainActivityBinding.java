/*
 * Keeps the main activity's drawer, its navigation view and the nested app bar binding in final
 * fields set once by the constructor.
 */
package core.wireless.control.databinding;


import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

/**
 * Binding for activity_main.
 */
public final class MainActivityBinding {

    public final DrawerLayout rootView;
    /**
     * Has the same type as rootView; nothing here requires the two to be the same object.
     */
    public final DrawerLayout drawerLayout;
    public final AppBarBinding appBar;
    public final NavigationView navView;

    public MainActivityBinding(DrawerLayout rootView, DrawerLayout drawerLayout, AppBarBinding appBar,
                               NavigationView navView) {
        this.rootView = rootView;
        this.drawerLayout = drawerLayout;
        this.appBar = appBar;
        this.navView = navView;
    }
}
