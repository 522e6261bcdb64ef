/*
 * Robolectric tests for SplashActivity, the start screen that gets Bluetooth turned on, asks for
 * fine location, reconnects a saved manifold and then opens MainActivity and finishes. The tests
 * move through that order: the Bluetooth request repeats until accepted, location is asked next,
 * and grant, rationale and permanent denial each lead somewhere else. With permission granted, no
 * saved address means main opens after about three seconds; a saved address means a connect that
 * either succeeds, times out near eleven seconds, or is skipped. The last test checks that a
 * Bluetooth-off broadcast asks for Bluetooth only while the splash is resumed.
 */
package com.garrivel.wirelessair;

import static com.garrivel.wirelessair.AppHarness.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;

import core.wireless.control.ConnectionState;
import core.wireless.control.data.DeviceRepository;
import core.wireless.control.data.Storage;

import io.reactivex.rxjava3.plugins.RxJavaPlugins;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import pub.devrel.easypermissions.AppSettingsDialogHolderActivity;
import standin.DeviceStandIn;
import timber.log.Timber;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    /**
     * The only permission these tests grant or expect to be requested.
     */
    private static final String LOCATION = Manifest.permission.ACCESS_FINE_LOCATION;

    private SplashActivity splash() {
        // setup() runs create, start and resume, which starts the Bluetooth and permission checks.
        return Robolectric.buildActivity(SplashActivity.class).setup().get();
    }

    private static void grantLocation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
    }

    /**
     * The preference key holding the last connected manifold's address, which the splash
     * reconnects to.
     */
    private static void saveAddress(String address) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("key_last_connected_manifold_address", address).commit();
    }

    private static void assertOpensMain(SplashActivity activity) {
        // Passing means main was started and the splash is finishing.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void startInitialisesLoggingAndTheDeviceLayer() {
        // No activity is built here, so logging, the repository, storage and the RxJava error
        // handler must already be set up when the application starts.
        assertTrue(Timber.treeCount() > 0);
        assertNotNull(DeviceRepository.instance);
        assertNotNull(Storage.preferences);
        assertNotNull(RxJavaPlugins.getErrorHandler());
    }

    @Test
    public void bluetoothOffAsksUntilTurnedOn() {
        SplashActivity activity = splash();
        ShadowActivity screen = shadowOf(activity);
        // The shadow adapter starts disabled, so the first thing the splash does is ask for
        // Bluetooth to be enabled.
        ShadowActivity.IntentForResult ask = screen.getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.intent.getAction());

        // A cancelled request is asked again, not skipped.
        screen.receiveResult(ask.intent, Activity.RESULT_CANCELED, null);
        ShadowActivity.IntentForResult again = screen.getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, again.intent.getAction());

        // Once Bluetooth is on, the next step requests fine location.
        screen.receiveResult(again.intent, Activity.RESULT_OK, null);
        idle(200);
        assertEquals(LOCATION, screen.getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void grantedLocationWithNoSavedDeviceOpensMainAfterThreeSeconds() {
        AppHarness.bluetoothOn();
        grantLocation();
        SplashActivity activity = splash();
        // At 2.9 seconds nothing has started yet; by 3.1 seconds main has opened.
        idle(2900);
        assertNull(shadowOf(activity).getNextStartedActivity());
        idle(200);
        assertOpensMain(activity);
    }

    @Test
    public void locationGrantedWhenAskedGoesOn() {
        AppHarness.bluetoothOn();
        SplashActivity activity = splash();
        idle(200);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        grantLocation();
        // A result of 0 is PERMISSION_GRANTED; the flow then goes on to the same three-second wait
        // before main.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{0});
        idle(3100);
        assertOpensMain(activity);
    }

    @Test
    public void denialShowsTheRationaleAndDenialAfterItCloses() {
        AppHarness.bluetoothOn();
        SplashActivity activity = splash();
        idle(200);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // With the rationale flag set, a denial shows a rationale dialog fragment instead of the
        // settings route.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(LOCATION, true);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{-1});
        idle(200);
        DialogFragment rationale = (DialogFragment) activity.getSupportFragmentManager().getFragments().get(0);
        TextView message = rationale.getDialog().findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.permission_rationale), message.getText().toString());

        // A denial delivered with request code 3 must finish the splash.
        activity.onRequestPermissionsResult(3, request.requestedPermissions, new int[]{-1});
        assertTrue(activity.isFinishing());
    }

    @Test
    public void permanentDenialOpensSettingsThenTheQuitDialog() {
        AppHarness.bluetoothOn();
        SplashActivity activity = splash();
        idle(200);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // With no rationale flag, the denial counts as permanent and opens the app settings dialog
        // holder for a result with request code 16061.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{-1});
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(AppSettingsDialogHolderActivity.class.getName(), settings.intent.getComponent().getClassName());
        assertEquals(16061, settings.requestCode);

        // Coming back from settings without the permission shows a quit dialog that cannot be
        // cancelled and whose message holds exactly one clickable link.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        android.app.Dialog quit = ShadowDialog.getLatestDialog();
        assertFalse(shadowOf(quit).isCancelable());
        TextView message = quit.findViewById(android.R.id.message);
        assertTrue(message.getMovementMethod() instanceof LinkMovementMethod);
        assertEquals(1, ((Spanned) message.getText()).getSpans(0, message.length(), URLSpan.class).length);
    }

    @Test
    public void savedManifoldIsReconnectedBeforeMain() {
        AppHarness.bluetoothOn();
        grantLocation();
        DeviceStandIn manifold = DeviceStandIn.manifold(AppHarness.MANIFOLD_ADDRESS);
        saveAddress(manifold.address);
        SplashActivity activity = splash();
        // With a saved address, the progress, connecting text and skip button show straight away.
        assertEquals(View.VISIBLE, activity.binding.splashProgress.getVisibility());
        assertEquals(View.VISIBLE, activity.binding.splashConnecting.getVisibility());
        assertEquals(View.VISIBLE, activity.binding.splashSkip.getVisibility());
        idle(1000);
        assertTrue(manifold.isConnected());
        assertOpensMain(activity);
    }

    @Test
    public void manifoldThatIsOffEndsInMainAfterTheTimeout() {
        AppHarness.bluetoothOn();
        grantLocation();
        DeviceStandIn manifold = DeviceStandIn.manifold(AppHarness.MANIFOLD_ADDRESS);
        manifold.powered = false;
        saveAddress(manifold.address);
        SplashActivity activity = splash();
        idle(9000);
        assertNull(shadowOf(activity).getNextStartedActivity());
        idle(2000);
        assertOpensMain(activity);
    }

    @Test
    public void skipDisconnectsAndOpensMain() {
        AppHarness.bluetoothOn();
        grantLocation();
        DeviceStandIn manifold = DeviceStandIn.manifold(AppHarness.MANIFOLD_ADDRESS);
        saveAddress(manifold.address);
        SplashActivity activity = splash();
        // Skip must cancel the reconnect, leave the repository DISCONNECTED and still open main.
        activity.binding.splashSkip.performClick();
        idle(1000);
        assertFalse(manifold.isConnected());
        assertEquals(ConnectionState.DISCONNECTED, DeviceRepository.currentState());
        assertOpensMain(activity);
    }

    @Test
    public void statusReceiverAsksForBluetoothOnlyWhileResumed() {
        AppHarness.bluetoothOn();
        grantLocation();
        // Kept as a controller so the same activity can be paused later in the test.
        org.robolectric.android.controller.ActivityController<SplashActivity> controller =
                Robolectric.buildActivity(SplashActivity.class).setup();
        // A broadcast with STATE_OFF stands for Bluetooth being switched off while the splash is
        // running.
        Intent off = new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
        RuntimeEnvironment.getApplication().sendBroadcast(off);
        idle(10);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE,
                shadowOf(controller.get()).getNextStartedActivityForResult().intent.getAction());

        // After pause the receiver no longer asks, so a second broadcast starts nothing.
        controller.pause();
        RuntimeEnvironment.getApplication().sendBroadcast(off);
        idle(10);
        assertNull(shadowOf(controller.get()).getNextStartedActivityForResult());
    }
}
