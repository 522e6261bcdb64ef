package com.garrivel.wirelessair;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.OnBackPressedDispatcher;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegateImpl;
import androidx.appcompat.app.ToolbarActionBar;
import androidx.appcompat.app.WindowDecorActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.TaskStackBuilder;
import androidx.customview.widget.Openable;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStore;
import androidx.navigation.NavBackStackEntry;
import androidx.navigation.NavController;
import androidx.navigation.NavDestination;
import androidx.navigation.NavGraph;
import androidx.navigation.ui.ActionBarOnDestinationChangedListener;
import androidx.navigation.ui.AppBarConfiguration;

import b.q.k$a;
import b.q.w.d_2;
import b.q.w.e_2;

import core.wireless.control.ConnectionMode;
import core.wireless.control.data.DeviceRepository;
import core.wireless.control.data.StatePublisher;
import core.wireless.control.databinding.AppBarBinding;
import core.wireless.control.databinding.MainActivityBinding;
import core.wireless.control.ui.main.MainViewModel;

import com.google.android.material.navigation.NavigationView;

import io.reactivex.rxjava3.subjects.BehaviorSubject;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Set;

import shared.support.app.util.AppUtils;
import shared.text.concat.util.StringConcat;

/**
 * Hosts the drawer, toolbar and nav host for the main screens. A restore from saved state is never
 * rebuilt in place; it is sent back through the splash screen instead.
 */
public class MainActivity extends AppCompatActivity {
    public AppBarConfiguration appBarConfiguration;
    public BroadcastReceiver receiver;

    public MainActivityBinding binding;
    public MainViewModel viewModel;
    public boolean redirected;

    @Override
    public boolean j() {
        NavController navController = AppUtils.findNavController(this, R.id.nav_host_fragment);
        AppBarConfiguration appBarConfiguration = this.appBarConfiguration;
        Openable openableLayout = appBarConfiguration.b;
        NavDestination currentDestination = navController.c();
        Set<Integer> topLevelDestinations = appBarConfiguration.a;
        boolean result;
        if (openableLayout != null && currentDestination != null && AppUtils.matchDestinations(currentDestination, topLevelDestinations)) {
            openableLayout.a();
            result = true;
        } else {
            boolean popped;
            navigateUp: {
                // With exactly one entry on the back stack there is nothing to pop. Up then has to
                // rebuild a task stack that leads to the parent destination.
                if (navController.d() == 1) {
                    // Walk up while the destination is the start destination of its parent graph
                    NavDestination node = navController.c();
                    int currDestId;
                    NavGraph parent;
                    do {
                        currDestId = node.d;
                        parent = node.c_4;
                        node = parent;
                        if (node == null) {
                            popped = false;
                            break navigateUp;
                        }
                    } while (parent.k == currDestId);

                    Intent parentIntent;
                    Bundle args = new Bundle();
                    Activity activity = navController.b_4;
                    if (activity != null && activity.getIntent() != null) {
                        Uri data = navController.b_4.getIntent().getData();
                        if (data != null) {
                            // The launching intent is forwarded so the rebuilt stack can still see
                            // the deep link that opened this activity. Arguments from the matching
                            // deep link are merged in as well.
                            args.putParcelable("android-support-nav:controller:deepLinkIntent", navController.b_4.getIntent());
                            NavDestination.DeepLinkMatch matchingDeepLink = navController.d.a(data);
                            if (matchingDeepLink != null) {
                                Bundle matchingArgs = matchingDeepLink.c;
                                args.putAll(matchingArgs);
                            }
                        }
                    }

                    Context context = navController.a;
                    if (context instanceof Activity) {
                        parentIntent = new Intent(context, context.getClass());
                    } else {
                        parentIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                        if (parentIntent == null) {
                            parentIntent = new Intent();
                        }
                    }

                    // Clears the existing task and starts a new one, so the rebuilt stack replaces
                    // the current one instead of being pushed on top of it.
                    parentIntent.addFlags(268468224);
                    NavGraph graph = navController.d;
                    if (graph == null) {
                        throw new IllegalStateException("You must call setGraph() before calling getGraph()");
                    }

                    // Breadth-first search of the graph for the deep link destination
                    int deepLinkDestId = node.d;
                    ArrayDeque<NavDestination> nodesToInspect = new ArrayDeque<>();
                    nodesToInspect.add(graph);

                    NavDestination foundDestination = null;
                    // Breadth-first search stops at the first node whose id matches. Duplicate ids
                    // deeper in nested graphs are never reached.
                    while (!nodesToInspect.isEmpty() && foundDestination == null) {
                        NavDestination candidate = nodesToInspect.poll();
                        if (candidate.d == deepLinkDestId) {
                            foundDestination = candidate;
                            continue;
                        }
                        if (candidate instanceof NavGraph) {
                            k$a children = new k$a((NavGraph) candidate);
                            while (children.hasNext()) {
                                nodesToInspect.add((NavDestination) children.next());
                            }
                        }
                    }

                    // An id missing from the whole graph is a programming error, so this throws
                    // instead of silently doing nothing.
                    if (foundDestination == null) {
                        String dest = NavDestination.a(context, deepLinkDestId);
                        throw new IllegalArgumentException(StringConcat.wrap("navigation destination ", dest, " is unknown to this NavController"));
                    }

                    parentIntent.putExtra("android-support-nav:controller:deepLinkIds", foundDestination.a());
                    parentIntent.putExtra("android-support-nav:controller:deepLinkExtras", args);
                    if (parentIntent.getIntArrayExtra("android-support-nav:controller:deepLinkIds") == null) {
                        throw new IllegalStateException("You must call setDestination() before constructing the deep link");
                    }

                    TaskStackBuilder taskStackBuilder = new TaskStackBuilder(context);
                    taskStackBuilder.a(new Intent(parentIntent));

                    // Every intent in the synthetic stack carries the parent intent, so each
                    // rebuilt screen can resolve the deep link.
                    for (int index = 0; index < taskStackBuilder.b_4.size(); ++index) {
                        taskStackBuilder.b_4.get(index).putExtra("android-support-nav:controller:deepLinkIntent", parentIntent);
                    }

                    taskStackBuilder.a();
                    // Finishing this activity leaves only the rebuilt stack behind.
                    Activity activity2 = navController.b_4;
                    if (activity2 != null) {
                        activity2.finish();
                    }

                    popped = true;
                } else {
                    popped = navController.f();
                }
            }

            if (!popped) {
                AppBarConfiguration.OnNavigateUpListener fallbackOnNavigateUpListener = appBarConfiguration.c;
                result = fallbackOnNavigateUpListener != null ? fallbackOnNavigateUpListener.a() : false;
            } else {
                result = true;
            }
        }

        // The superclass is consulted only when navigation did not handle Up.
        return result || super.j();
    }

    @Override
    public void onBackPressed() {
        // The view model gets the first chance to consume Back. A null model, as after a redirect,
        // goes straight to the default behaviour.
        if (viewModel == null || !viewModel.handleBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A non-null state means the process or activity was recreated. Connection setup lives in
        // the splash flow, so this restarts it there. The redirected flag keeps onDestroy from
        // disconnecting the device.
        if (savedInstanceState != null) {
            redirected = true;
            startActivity(new Intent(this, SplashActivity.class));
            finish();
            return;
        }

        ViewModelProvider.Factory factory = new ViewModelProvider.NewInstanceFactory();
        ViewModelStore store = d();
        String canonicalName = MainViewModel.class.getCanonicalName();
        if (canonicalName == null) {
            throw new IllegalArgumentException("Local and anonymous classes can not be ViewModels");
        }
        String key = StringConcat.concat("androidx.lifecycle.ViewModelProvider.DefaultKey:", canonicalName);
        // Reuses the view model already in this activity's store under the default key, so it
        // survives configuration changes. A model only replaced under that key is cleared.
        ViewModel model = store.a.get(key);
        if (MainViewModel.class.isInstance(model)) {
            if (factory instanceof ViewModelProvider.OnRequeryFactory) {
                ((ViewModelProvider.OnRequeryFactory) factory).a(model);
            }
        } else {
            model = factory instanceof ViewModelProvider.KeyedFactory
                    ? ((ViewModelProvider.KeyedFactory) factory).a(key, MainViewModel.class)
                    : factory.a(MainViewModel.class);
            ViewModel previous = store.a.put(key, model);
            if (previous != null) {
                previous.onCleared();
            }
        }
        viewModel = (MainViewModel) model;

        // Cleared only once the view model exists, so onDestroy disconnects for a normal session.
        redirected = false;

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

                    // Install the toolbar as the support action bar
                    Toolbar supportToolbar = binding.appBar.toolbar;
                    AppCompatDelegateImpl delegate = (AppCompatDelegateImpl) h();
                    // The toolbar is installed only when the delegate's host is an activity. A
                    // theme that already supplies a window-decor action bar is rejected.
                    if (delegate.d instanceof Activity) {
                        delegate.k();
                        ActionBar actionBar = delegate.i_3;
                        if (actionBar instanceof WindowDecorActionBar) {
                            throw new IllegalStateException("This Activity already has an action bar supplied by the window decor. Do not request Window.FEATURE_SUPPORT_ACTION_BAR and set windowActionBar to false in your theme to use a Toolbar instead.");
                        }
                        delegate.j_3 = null;
                        if (actionBar != null) {
                            actionBar.f();
                        }
                        Window window;
                        Window.Callback callback;
                        if (supportToolbar != null) {
                            Object host = delegate.d;
                            ToolbarActionBar toolbarActionBar = new ToolbarActionBar(supportToolbar, host instanceof Activity ? ((Activity) host).getTitle() : delegate.k, delegate.g);
                            delegate.i_3 = toolbarActionBar;
                            window = delegate.f;
                            callback = toolbarActionBar.c;
                        } else {
                            delegate.i_3 = null;
                            window = delegate.f;
                            callback = delegate.g;
                        }
                        window.setCallback(callback);
                        delegate.b();
                    }
                    // Hides the action bar title; the destination listener supplies the screen
                    // labels.
                    i().d(false);

                    // On these destinations the toolbar shows the drawer icon instead of an Up
                    // arrow.
                    int[] topLeveLDestinationIds = { R.id.nav_remote, R.id.nav_devices, R.id.nav_troubleshoot, R.id.nav_settings, R.id.nav_update, R.id.nav_help, R.id.nav_about };

                    Set<Integer> topLevelDestinations = new HashSet<>();
                    int[] ids = topLeveLDestinationIds;
                    int count = topLeveLDestinationIds.length;

                    for (int index = 0; index < count; ++index) {
                        int id = ids[index];
                        topLevelDestinations.add(id);
                    }

                    DrawerLayout drawer = binding.drawerLayout;
                    appBarConfiguration = new AppBarConfiguration(topLevelDestinations, drawer, null, null);
                    NavController navController2 = AppUtils.findNavController(this, R.id.nav_host_fragment);
                    AppBarConfiguration appBarConfiguration = this.appBarConfiguration;
                    navController2.a(new ActionBarOnDestinationChangedListener(this, appBarConfiguration));
                    NavigationView navigationView = binding.navView;
                    // This listener is replaced further down by the custom one, which also handles
                    // the help item.
                    navigationView.setNavigationItemSelectedListener(new d_2(navController2, navigationView));
                    WeakReference<NavigationView> weakReference = new WeakReference<>(navigationView);
                    navController2.a(new e_2(weakReference, navController2));
                    OnBackPressedDispatcher onBackPressedDispatcher = this.f;
                    // Back on the remote screen does nothing; elsewhere it pops the navigation stack
                    OnBackPressedCallback callback = new OnBackPressedCallback(true) {
                        @Override
                        public void a() {
                            // A null entry counts as "not remote", so Back still pops.
                            NavBackStackEntry currentNavDestination = navController2.b();
                            if (currentNavDestination == null || currentNavDestination.b_4.d != R.id.nav_remote) {
                                navController2.f();
                            }
                        }
                    };
                    onBackPressedDispatcher.b_4.add(callback);
                    OnBackPressedDispatcher.OnBackPressedCancellable cancellable = onBackPressedDispatcher.new OnBackPressedCancellable(callback);
                    callback.b.add(cancellable);
                    // Always closes the drawer first. If the view model consumes the selection as
                    // a back action, the item is not selected. Help opens an external URL instead
                    // of a destination.
                    binding.navView.setNavigationItemSelectedListener(item -> {
                        binding.drawerLayout.a(false);
                        if (viewModel == null || !viewModel.handleBackPressed()) {
                            if (item.getItemId() == R.id.nav_help) {
                                startActivity(new Intent("android.intent.action.VIEW", Uri.parse(getString(R.string.menu_help_url))));
                                return true;
                            } else {
                                return AppUtils.onNavDestinationSelected(item, navController2);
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
        // A fresh publisher is created on every start, seeded with the current state, so
        // subscribers immediately see the latest device state.
        DeviceRepository.instance.statePublisher = new StatePublisher();
        DeviceRepository.instance.statePublisher.attach(AppUtils.stateSubject = BehaviorSubject.c(DeviceRepository.currentState()));
        super.onStart();
        NavController navController = AppUtils.findNavController(this, R.id.nav_host_fragment);
        // The first two states, and the second one in remote mode, open the update screen
        int ordinal = DeviceRepository.currentState().ordinal();
        // Ordinal 0 always opens the update screen. Ordinal 1 does so only in remote connection
        // mode.
        if (ordinal == 0 || (ordinal == 1 && ConnectionMode.REMOTE == ConnectionMode.current(this))) {
            navController.a(R.id.nav_update, null, null);
        }
    }

    @Override
    public void onDestroy() {
        // Skipped after a redirect to the splash screen, because that flow reuses the connection.
        if (!redirected) {
            DeviceRepository.disconnect(DeviceRepository.instance.currentAddress);
        }

        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Paired with the registration in onResume. The receiver is live only while the activity
        // is in the foreground.
        unregisterReceiver(receiver);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        receiver = AppUtils.registerStatusReceiver(this);
    }
}
