package com.garrivel.wirelessair.ui.devices;

import static com.garrivel.wirelessair.AppHarness.*;
import static core.wireless.control.ui.devices.DevicesViewModel.RESET_CHECK_MILLIS;
import static core.wireless.control.ui.devices.DevicesViewModel.RESET_TIMEOUT_MILLIS;
import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.garrivel.wirelessair.MainActivity;
import com.garrivel.wirelessair.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.DeviceStandIn;

@RunWith(RobolectricTestRunner.class)
public class DevicesFragmentTest {
    /**
     * Set by openDevices and used for navigation checks and string lookups.
     */
    private MainActivity main;

    private DevicesFragment openDevices(DeviceStandIn... advertised) {
        bluetoothOn();
        // Without Bluetooth nothing scans
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBleScanAlwaysAvailable(false);
        for (DeviceStandIn device : advertised) {
            device.advertise();
        }
        main = startMain().get();
        return (DevicesFragment) open(main, R.id.nav_devices);
    }

    /**
     * Reads only the rows that are laid out, and sorts the names so that scan order does not
     * matter.
     */
    private static List<String> listed(DevicesFragment devices) {
        List<String> names = new ArrayList<>();
        RecyclerView list = devices.binding.deviceList;
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.device_name)).getText().toString());
        }
        Collections.sort(names);
        return names;
    }

    private static void tap(DevicesFragment devices, int row) {
        // The row index is a child index of the RecyclerView, not an adapter position.
        devices.binding.deviceList.getChildAt(row).performClick();
    }

    private static void pullToRefresh(DevicesFragment devices) throws Exception {
        // The refresh listener is reached through SwipeRefreshLayout's private mListener field, so
        // a library that renames it breaks this helper.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(devices.binding.deviceListRefresh)).onRefresh();
        idle(1000);
    }

    private static AlertDialog dialog() {
        // Fails the test if the latest dialog is not showing, so every caller checks that first.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static String message() {
        return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
    }

    private static void press(int button) {
        dialog().getButton(button).performClick();
        // Runs tasks that are already due, enough for the button's handler to act.
        idle(0);
    }

    private int destination() {
        return navController(main).getCurrentDestination().getId();
    }

    @Test
    public void scansByTypeAndRefreshesForManifolds() throws Exception {
        DevicesFragment devices = openDevices(DeviceStandIn.manifold(MANIFOLD_ADDRESS), DeviceStandIn.remote(REMOTE_ADDRESS));
        assertEquals("Searching for manifolds…", devices.binding.deviceScanText.getText().toString());
        assertEquals(asList("WARemote", "WirelessAir"), listed(devices));

        pullToRefresh(devices);
        assertEquals(singletonList("WirelessAir"), listed(devices));

        Bundle remotes = new Bundle();
        // The "MyDeviceType" argument set to "Remote" switches the screen to a remote scan.
        remotes.putString("MyDeviceType", "Remote");
        navController(main).navigate(R.id.nav_devices, remotes);
        idle(2000);
        devices = (DevicesFragment) current(main);
        assertEquals("Searching for remotes…", devices.binding.deviceScanText.getText().toString());
        assertEquals(singletonList("WARemote"), listed(devices));
    }

    @Test
    public void tapConnectsSavesAddressAndOffersUpdate() throws Exception {
        DeviceStandIn manifold = DeviceStandIn.manifold(MANIFOLD_ADDRESS);
        DevicesFragment devices = openDevices(manifold);
        // A tap stops scanning and shows the connecting text; a refresh during the connect must
        // not bring the list back.
        tap(devices, 0);
        assertEquals("Connecting to WirelessAir…", devices.binding.deviceConnectText.getText().toString());
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans().isEmpty());
        // No rescan while connecting
        pullToRefresh(devices);
        assertEquals(View.GONE, devices.binding.deviceList.getVisibility());

        // After connecting, the address is saved and, for a default manifold, a firmware update
        // prompt is shown whose positive button opens update.
        assertTrue(manifold.isConnected());
        assertEquals(MANIFOLD_ADDRESS, PreferenceManager.getDefaultSharedPreferences(main)
                .getString("key_last_connected_manifold_address", null));
        assertEquals(main.getString(R.string.firmware_update_message), message());
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(R.id.nav_update, destination());
    }

    @Test
    public void currentFirmwareOpensRemote() {
        DeviceStandIn manifold = DeviceStandIn.manifold(MANIFOLD_ADDRESS);
        // With this firmware version the tap skips the update prompt and goes to the remote
        // screen.
        manifold.firmwareVersion = 20201802;
        manifold.restart(false);
        tap(openDevices(manifold), 0);
        idle(2000);
        assertEquals(R.id.nav_remote, destination());
    }

    @Test
    public void remoteOpensUpdate() {
        // A remote always goes on to the update screen.
        tap(openDevices(DeviceStandIn.remote(REMOTE_ADDRESS)), 0);
        idle(2000);
        assertEquals(R.id.nav_update, destination());
    }

    @Test
    public void backFromUpdateStaysOnDevicesWithoutAsking() throws Exception {
        DevicesFragment devices = openDevices(DeviceStandIn.remote(REMOTE_ADDRESS));
        tap(devices, 0);
        idle(2000);
        // Back from update must stay on devices and ask nothing.
        main.onBackPressed();
        idle(2000);
        assertEquals(R.id.nav_devices, destination());

        // An old manifold, updated from the prompt
        DeviceStandIn.manifold(MANIFOLD_ADDRESS).advertise();
        pullToRefresh(devices);
        tap(devices, 0);
        idle(2000);
        press(AlertDialog.BUTTON_POSITIVE);
        // Clears the recorded dialogs so the null check below sees only dialogs shown after the
        // back press.
        ShadowDialog.reset();
        main.onBackPressed();
        idle(2000);
        assertEquals(R.id.nav_devices, destination());
        assertNull(ShadowDialog.getLatestDialog());
        // The list takes taps again
        assertEquals(View.VISIBLE, devices.binding.deviceList.getVisibility());
        assertEquals(View.GONE, devices.binding.deviceConnectGroup.getVisibility());
    }

    @Test
    public void refusedConnectionRetriesThenOffersReset() {
        DeviceStandIn manifold = DeviceStandIn.manifold(MANIFOLD_ADDRESS);
        manifold.refuses = true;
        DevicesFragment devices = openDevices(manifold);
        // Two taps on a refusing manifold each end in the connect error; accepting it brings the
        // scan list back.
        for (int retry = 0; retry < 2; retry++) {
            tap(devices, 0);
            idle(2000);
            assertEquals(main.getString(R.string.devices_error_connect_message), message());
            press(AlertDialog.BUTTON_POSITIVE);
            idle(1000);
            assertEquals(singletonList("WirelessAir"), listed(devices));
        }
        // Each tap is tried three times
        assertEquals(6, shadowOf(manifold.device).getBluetoothGatts().size());
        // After two failed taps a third one offers a Bluetooth reset instead.
        tap(devices, 0);
        idle(2000);
        assertEquals(main.getString(R.string.devices_error_connect_reset), message());
        assertFalse(manifold.isConnected());
    }

    @Test
    public void silentDeviceTimesOut() {
        DeviceStandIn manifold = DeviceStandIn.manifold(MANIFOLD_ADDRESS);
        manifold.powered = false;
        tap(openDevices(manifold), 0);
        // Thirty-three seconds of looper time, after which the timeout message must be showing.
        idle(3 * 11000);
        assertEquals(main.getString(R.string.devices_error_connect_timeout_message), message());
    }

    @Test
    public void scanFailureResetsBluetoothAndRescans() throws Exception {
        DevicesFragment devices = openDevices(DeviceStandIn.manifold(MANIFOLD_ADDRESS));
        // Disabling the adapter makes the next scan fail, which offers a reset.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        pullToRefresh(devices);
        assertEquals(main.getString(R.string.devices_error_scan_reset), message());

        // Accepting shows the reset group; after two seconds Bluetooth is back on, the group is
        // hidden and the manifold is listed again.
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(View.VISIBLE, devices.binding.deviceResetGroup.getVisibility());
        idle(2000);
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertEquals(View.GONE, devices.binding.deviceResetGroup.getVisibility());
        assertEquals(singletonList("WirelessAir"), listed(devices));

        // Once reset, a failure only asks for a restart
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        pullToRefresh(devices);
        assertEquals(main.getString(R.string.devices_error_scan_restart), message());
    }

    @Test
    public void failedResetsAskToRestartThePhone() throws Exception {
        DevicesFragment devices = openDevices();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Bluetooth does not turn off
        adapter.disable();
        pullToRefresh(devices);
        press(AlertDialog.BUTTON_POSITIVE);
        // Enabling right after the reset starts means the adapter never reads as off, so after the
        // timeout the reset gives up with the restart-phone message under the Bluetooth-on title.
        adapter.enable();
        idle(RESET_TIMEOUT_MILLIS + RESET_CHECK_MILLIS);
        assertEquals(View.GONE, devices.binding.deviceResetGroup.getVisibility());
        assertEquals(main.getString(R.string.devices_error_bluetooth_restart_phone), message());
        assertEquals(main.getString(R.string.devices_error_bluetooth_on_title),
                ((TextView) dialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());

        // Bluetooth does not turn back on
        adapter.disable();
        pullToRefresh(devices);
        press(AlertDialog.BUTTON_POSITIVE);
        // After one check interval the adapter is disabled again and stays off, so the reset ends
        // with the Bluetooth-off title.
        idle(RESET_CHECK_MILLIS);
        adapter.disable();
        idle(RESET_TIMEOUT_MILLIS + RESET_CHECK_MILLIS);
        assertEquals(main.getString(R.string.devices_error_bluetooth_off_title),
                ((TextView) dialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
    }
}
