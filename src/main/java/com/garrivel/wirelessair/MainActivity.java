/*
 * Hosts the app's navigation graph behind a drawer and toolbar, and ties the device connection to
 * the activity lifecycle. onCreate builds the view binding by hand and sets up the toolbar, drawer
 * menu and back handling. A restored instance is sent back through SplashActivity instead. onStart
 * installs a fresh state publisher and subject, then may jump to the update screen depending on
 * the connection state. onResume and onPause register and unregister the status receiver as a
 * pair, and onDestroy disconnects the current device unless the instance only redirected.
 */
package com.garrivel.wirelessair;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.customview.widget.Openable;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStore;
import androidx.navigation.NavBackStackEntry;
import androidx.navigation.NavController;
import androidx.navigation.NavDestination;
import androidx.navigation.Navigation;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;

import core.wireless.control.ConnectionState;
import core.wireless.control.DeviceType;
import core.wireless.control.data.DeviceRepository;
import core.wireless.control.data.StatePublisher;
import core.wireless.control.databinding.AppBarBinding;
import core.wireless.control.databinding.MainActivityBinding;
import core.wireless.control.ui.main.MainViewModel;

import com.google.android.material.navigation.NavigationView;

import io.reactivex.rxjava3.subjects.BehaviorSubject;

import java.util.HashSet;
import java.util.Set;

import shared.support.app.util.AppUtils;

public class MainActivity extends AppCompatActivity {
    /**
     * Built in onCreate and read by onSupportNavigateUp, so Up handling depends on onCreate having
     * completed.
     */
    public AppBarConfiguration appBarConfiguration;
    public BroadcastReceiver receiver;

    public MainActivityBinding binding;
    public MainViewModel viewModel;
    /**
     * True when onCreate handed a restored instance to SplashActivity; onDestroy then skips the
     * disconnect, so the existing connection is kept.
     */
    public boolean redirected;

    @Override
    public boolean onSupportNavigateUp() {
        NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment);
        Openable openableLayout = appBarConfiguration.getOpenableLayout();
        NavDestination currentDestination = navController.getCurrentDestination();
        Set<Integer> topLevelDestinations = appBarConfiguration.getTopLevelDestinations();
        boolean result;
        // On a top-level screen there is no parent, so Up opens the drawer instead of navigating;
        // AppUtils.matchDestinations decides whether the current destination belongs to the
        // top-level set.
        if (openableLayout != null && currentDestination != null && AppUtils.matchDestinations(currentDestination, topLevelDestinations)) {
            openableLayout.open();
            result = true;
        } else {
            // With exactly one entry on the back stack there is nothing to pop. Up then rebuilds
            // a task stack that leads to the parent destination.
            boolean popped = navController.navigateUp();

            // navigateUp returned false, so the configuration's fallback listener decides; with
            // none set the result is false.
            if (!popped) {
                AppBarConfiguration.OnNavigateUpListener fallbackOnNavigateUpListener = appBarConfiguration.getFallbackOnNavigateUpListener();
                result = fallbackOnNavigateUpListener != null ? fallbackOnNavigateUpListener.onNavigateUp() : false;
            } else {
                result = true;
            }
        }

        // The support default runs only when neither the drawer, the navigation controller nor the
        // fallback handled Up.
        return result || super.onSupportNavigateUp();
    }

    @Override
    public void onBackPressed() {
        // MainViewModel gets the first chance and a true return consumes back; otherwise super
        // dispatches to the OnBackPressedCallback registered in onCreate.
        if (viewModel == null || !viewModel.handleBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A non-null bundle means the activity was recreated from saved state; instead of
        // restoring, it restarts the flow at SplashActivity and finishes, with redirected set so
        // onDestroy keeps the connection.
        if (savedInstanceState != null) {
            redirected = true;
            startActivity(new Intent(this, SplashActivity.class));
            finish();
            return;
        }

        ViewModelProvider.Factory factory = new ViewModelProvider.NewInstanceFactory();
        ViewModelStore store = getViewModelStore();
        String canonicalName = MainViewModel.class.getCanonicalName();
        if (canonicalName == null) {
            throw new IllegalArgumentException("Local and anonymous classes can not be ViewModels");
        }
        // The key is the canonical class name behind a fixed prefix, so repeated lookups in this
        // activity's ViewModelStore return the same MainViewModel instance.
        String key = "androidx.lifecycle.ViewModelProvider.DefaultKey:" + canonicalName;
        viewModel = new ViewModelProvider(store, factory).get(key, MainViewModel.class);

        redirected = false;

        // Each required view is looked up in turn. A missing toolbar throws at once; otherwise the
        // first missing view, in the order drawerLayout, mainAppBar, navView, is named by the
        // NullPointerException at the end of the method.
        View root = LayoutInflater.from(this).inflate(R.layout.activity_main, null, false);
        DrawerLayout drawerLayout = (DrawerLayout) root.findViewById(R.id.drawer_layout);
        String missingId;
        if (drawerLayout != null) {
            View mainAppBar = root.findViewById(R.id.main_app_bar);
            if (mainAppBar != null) {
                Toolbar toolbar = (Toolbar) mainAppBar.findViewById(R.id.toolbar);
                if (toolbar == null) {
                    throw new NullPointerException("Missing required view with ID: ".concat("toolbar"));
                }
                AppBarBinding appBar = new AppBarBinding((CoordinatorLayout) mainAppBar, toolbar);
                NavigationView navView = (NavigationView) root.findViewById(R.id.nav_view);
                if (navView != null) {
                    binding = new MainActivityBinding((DrawerLayout) root, drawerLayout, appBar, navView);
                    setContentView(binding.rootView);

                    // Install the toolbar as the support action bar. A theme that already supplies a
                    // window-decor action bar is rejected.
                    setSupportActionBar(binding.appBar.toolbar);
                    // getSupportActionBar is non-null here because setSupportActionBar has just
                    // installed the toolbar; the title is hidden.
                    getSupportActionBar().setDisplayShowTitleEnabled(false);

                    // Up on any of these seven screens opens the drawer rather than showing a back
                    // arrow.
                    int[] topLevelDestinationIds = { R.id.nav_remote, R.id.nav_devices, R.id.nav_troubleshoot, R.id.nav_settings, R.id.nav_update, R.id.nav_help, R.id.nav_about };

                    Set<Integer> topLevelDestinations = new HashSet<>();
                    for (int id : topLevelDestinationIds) {
                        topLevelDestinations.add(id);
                    }

                    appBarConfiguration = new AppBarConfiguration.Builder(topLevelDestinations).setOpenableLayout(binding.drawerLayout).build();
                    NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment);
                    // Keeps the toolbar's Up or drawer icon in step with the current destination.
                    NavigationUI.setupActionBarWithNavController(this, navController, appBarConfiguration);
                    NavigationUI.setupWithNavController(binding.navView, navController);
                    // Back on the remote screen does nothing; elsewhere it pops the navigation stack
                    OnBackPressedCallback callback = new OnBackPressedCallback(true) {
                        @Override
                        public void handleOnBackPressed() {
                            NavBackStackEntry currentEntry = navController.getCurrentBackStackEntry();
                            if (currentEntry == null || currentEntry.getDestination().getId() != R.id.nav_remote) {
                                navController.popBackStack();
                            }
                        }
                    };
                    // Registered with this activity as lifecycle owner, so the dispatcher drops
                    // the callback when the activity is destroyed.
                    getOnBackPressedDispatcher().addCallback(this, callback);
                    // This replaces the item listener installed by setupWithNavController, so this
                    // lambda alone decides what a menu tap does.
                    binding.navView.setNavigationItemSelectedListener(item -> {
                        binding.drawerLayout.closeDrawers();
                        // If the view model consumes the tap as a back action, false is returned
                        // and the item is not selected.
                        if (viewModel == null || !viewModel.handleBackPressed()) {
                            if (item.getItemId() == R.id.nav_help) {
                                // Help opens the menu_help_url address in an external viewer
                                // instead of a destination in the graph.
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.menu_help_url))));
                                return true;
                            } else {
                                // Other items navigate to the destination whose id matches the
                                // menu item id; the return says whether that succeeded.
                                return NavigationUI.onNavDestinationSelected(item, navController);
                            }
                        } else {
                            return false;
                        }
                    });
                    return;
                }
                missingId = "navView";
            } else {
                missingId = "mainAppBar";
            }
        } else {
            missingId = "drawerLayout";
        }
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    @Override
    public void onStart() {
        // A new publisher is made on every start. The subject is seeded with the current state so
        // subscribers get it at once, and it is stored in AppUtils.stateSubject. Both are set
        // before super.onStart starts the fragments.
        DeviceRepository.instance.statePublisher = new StatePublisher();
        DeviceRepository.instance.statePublisher.attach(AppUtils.stateSubject = BehaviorSubject.createDefault(DeviceRepository.currentState()));
        super.onStart();
        NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment);
        // The bootloader, and a connected device in remote mode, open the update screen
        ConnectionState state = DeviceRepository.currentState();
        // The bootloader always opens the update screen. A connected device does so only in remote
        // connection mode.
        if (state == ConnectionState.CONNECTED_BOOTLOADER || (state == ConnectionState.CONNECTED_MANIFOLD && DeviceType.REMOTE == DeviceType.load(this))) {
            navController.navigate(R.id.nav_update, null, null);
        }
    }

    @Override
    public void onDestroy() {
        if (!redirected) {
            // Drops the connection to the repository's current address whenever the activity ends
            // normally.
            DeviceRepository.disconnect(DeviceRepository.instance.currentAddress);
        }

        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Undoes the registration made in onResume.
        unregisterReceiver(receiver);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        receiver = AppUtils.registerStatusReceiver(this);
    }
}
