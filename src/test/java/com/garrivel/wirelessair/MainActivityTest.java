package com.garrivel.wirelessair;

import static com.garrivel.wirelessair.AppHarness.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import core.wireless.control.ConnectionState;
import core.wireless.control.DeviceType;
import core.wireless.control.data.DeviceRepository;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import shared.support.app.util.AppUtils;
import standin.DeviceStandIn;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Reads the id of the current destination from the activity's NavController.
     */
    private static int destination(MainActivity activity) {
        return AppHarness.navController(activity).getCurrentDestination().getId();
    }

    /**
     * Opens the drawer first so the pick runs the way a user tap would, then returns whether the
     * menu handled the item; false means the activity refused the pick.
     */
    private static boolean pick(MainActivity activity, int item) {
        activity.binding.drawerLayout.openDrawer(GravityCompat.START);
        boolean selected = activity.binding.navView.getMenu().performIdentifierAction(item, 0);
        // One second lets the drawer close and the navigation complete.
        idle(1000);
        return selected;
    }

    @Test
    public void opensOnTheRemoteScreenWithTheToolbarAndTheDrawerItems() {
        MainActivity activity = AppHarness.startMain().get();
        assertEquals(R.id.nav_remote, destination(activity));
        assertNotNull(activity.getSupportActionBar());
        Menu menu = activity.binding.navView.getMenu();
        // The menu has to hold exactly these seven items in this order; adding or reordering items
        // breaks this test.
        int[] items = {R.id.nav_remote, R.id.nav_devices, R.id.nav_troubleshoot, R.id.nav_settings,
                R.id.nav_update, R.id.nav_help, R.id.nav_about};
        assertEquals(items.length, menu.size());
        for (int i = 0; i < items.length; i++) {
            assertEquals(items[i], menu.getItem(i).getItemId());
        }
    }

    @Test
    public void aPickClosesTheDrawerAndOpensTheDestinationThenBackReturns() {
        MainActivity activity = AppHarness.startMain().get();
        pick(activity, R.id.nav_about);
        assertFalse(activity.binding.drawerLayout.isDrawerOpen(GravityCompat.START));
        assertEquals(R.id.nav_about, destination(activity));
        // The first back press returns from About to the remote screen; the second must leave the
        // activity open on the remote screen rather than finishing it.
        activity.onBackPressed();
        idle(100);
        assertEquals(R.id.nav_remote, destination(activity));
        activity.onBackPressed();
        idle(100);
        assertEquals(R.id.nav_remote, destination(activity));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void helpOpensTheHelpPage() {
        MainActivity activity = AppHarness.startMain().get();
        pick(activity, R.id.nav_help);
        // Help opens no destination; it starts an ACTION_VIEW intent whose data is the
        // menu_help_url string.
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(activity.getString(R.string.menu_help_url), view.getDataString());
    }

    @Test
    public void upOnATopLevelScreenOpensTheDrawer() {
        MainActivity activity = AppHarness.startMain().get();
        // A one-element array lets the anonymous listener record the last drawer state.
        int[] state = {DrawerLayout.STATE_IDLE};
        activity.binding.drawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerStateChanged(int newState) {
                state[0] = newState;
            }
        });
        // On a top-level destination, up must be handled (true) by opening the drawer, which the
        // listener sees as STATE_SETTLING.
        assertTrue(activity.onSupportNavigateUp());
        assertEquals(DrawerLayout.STATE_SETTLING, state[0]);
    }

    @Test
    public void bootloaderStateOpensUpdateAndHoldsThere() {
        DeviceStandIn manifold = DeviceStandIn.manifold(AppHarness.MANIFOLD_ADDRESS);
        manifold.bootloader = true;
        AppHarness.connect(manifold);
        MainActivity activity = AppHarness.startMain().get();
        assertEquals(R.id.nav_update, destination(activity));
        assertFalse(pick(activity, R.id.nav_about));
        assertEquals(R.id.nav_update, destination(activity));
    }

    @Test
    public void savedRemoteUpdateOpensUpdateWhenConnected() {
        AppHarness.connect(DeviceStandIn.manifold(AppHarness.MANIFOLD_ADDRESS));
        // A connected manifold plus a saved REMOTE device type also routes to the update screen on
        // start.
        DeviceType.save(org.robolectric.RuntimeEnvironment.getApplication(), DeviceType.REMOTE);
        MainActivity activity = AppHarness.startMain().get();
        assertEquals(R.id.nav_update, destination(activity));
    }

    @Test
    public void eachStartPublishesTheStateThroughAFreshPublisher() {
        ActivityController<MainActivity> main = AppHarness.startMain();
        Object first = DeviceRepository.instance.statePublisher;
        // stop then start must install a new statePublisher object, and a state set afterwards
        // must reach AppUtils.stateSubject through it.
        main.stop().start();
        assertTrue(first != DeviceRepository.instance.statePublisher);
        DeviceRepository.instance.setState(ConnectionState.RECONNECTING);
        assertEquals(ConnectionState.RECONNECTING, AppUtils.stateSubject.getValue());
    }

    @Test
    public void recreatedActivityGoesBackThroughTheSplashWithoutDisconnecting() {
        DeviceStandIn manifold = AppHarness.connect(DeviceStandIn.manifold(AppHarness.MANIFOLD_ADDRESS));
        // A non-null saved-state Bundle mimics a recreated activity, which must hand over to
        // SplashActivity instead of building its UI.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).create(new Bundle());
        assertEquals(SplashActivity.class.getName(),
                shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());
        main.destroy();
        idle(100);
        assertTrue(manifold.isConnected());
    }

    @Test
    public void destroyDisconnects() {
        DeviceStandIn manifold = AppHarness.connect(DeviceStandIn.manifold(AppHarness.MANIFOLD_ADDRESS));
        AppHarness.startMain().pause().stop().destroy();
        idle(100);
        assertFalse(manifold.isConnected());
        assertEquals(ConnectionState.DISCONNECTED, DeviceRepository.currentState());
    }
}
