package com.garrivel.wirelessair.ui.remote;

import static com.garrivel.wirelessair.AppHarness.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garrivel.wirelessair.AppHarness;
import com.garrivel.wirelessair.MainActivity;
import com.garrivel.wirelessair.Preset;
import com.garrivel.wirelessair.R;
import com.garrivel.wirelessair.ui.PressureButton;

import core.wireless.control.StatusFlag;
import core.wireless.control.data.DeviceRepository;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import standin.DeviceStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class RemoteFragmentTest {
    private DeviceStandIn manifold;
    private MainActivity activity;
    private RemoteFragment remote;

    private void start() {
        manifold = AppHarness.connect(manifold != null ? manifold : DeviceStandIn.manifold(AppHarness.MANIFOLD_ADDRESS));
        activity = AppHarness.startMain().get();
        // The cast holds only if the main activity opens on the remote screen once a manifold is
        // connected; any other current fragment throws ClassCastException.
        remote = (RemoteFragment) AppHarness.current(activity);
    }

    private String text(int id) {
        return ((android.widget.TextView) remote.requireView().findViewById(id)).getText().toString();
    }

    private View presetRow(int index) {
        RecyclerView list = remote.binding.remotePresetList;
        // findViewHolderForAdapterPosition gives null for a row that is not laid out, so index
        // must be a row visible on the w360dp-h800dp screen set by @Config.
        return list.findViewHolderForAdapterPosition(index).itemView;
    }

    private int rowColor(int index) {
        // getCurrent picks the drawable for the row's present state, so the cast needs that
        // state's background to be a ColorDrawable.
        return ((ColorDrawable) presetRow(index).getBackground().getCurrent()).getColor();
    }

    private static void touch(PressureButton button, int action) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the same instant, and the touch lands at (10, 10) inside
        // the button.
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10, 10, 0));
    }

    @Test
    public void connectedShowsTheDeviceItsPressuresAndPresets() {
        start();
        assertEquals("Connected to WirelessAir", text(R.id.remote_status_connection));
        assertEquals("80", text(R.id.remote_left_pressure));
        assertEquals("PSI", text(R.id.remote_left_units));
        assertTrue(remote.binding.remoteBothUp.isEnabled());
        assertEquals(3, remote.adapter.getItemCount());
        assertEquals("Preset 1", Preset.PRESET_1.presetName);
        assertEquals(60, Preset.PRESET_1.getPressure().left);
    }

    @Test
    public void tapsChangeTheRequestAtOnceAndTheDeviceASecondLater() {
        start();
        remote.binding.remoteLeftUp.performClick();
        remote.binding.remoteBothUp.performClick();
        // The shown request changes before any idle: left goes 80 + 1 (left up) + 1 (both up) =
        // 82, right goes 80 + 1 = 81.
        assertEquals("82", text(R.id.remote_left_pressure));
        assertEquals("81", text(R.id.remote_right_pressure));
        idle(900);
        assertEquals(800, manifold.targetLeft);
        idle(200);
        // By 1100 ms both targets arrived together, 82 and 81 shown as 820 and 810.
        assertEquals(820, manifold.targetLeft);
        assertEquals(810, manifold.targetRight);
        idle(1000);
        assertEquals(View.VISIBLE, remote.binding.remoteStatusCurrentPressure.getVisibility());
        // One more second lets the device report back, and the current line shows its readings.
        assertEquals("Current: 82 / 81 PSI", text(R.id.remote_status_current_pressure));
    }

    @Test
    public void longPressRepeatsUntilReleaseAndLocksTheOtherButtons() {
        start();
        touch(remote.binding.remoteRightDown, MotionEvent.ACTION_DOWN);
        // The button's enabled field is read, not isEnabled, to see the lock the held button puts
        // on the others.
        assertFalse(remote.binding.remoteLeftUp.enabled);
        idle(1500);
        touch(remote.binding.remoteRightDown, MotionEvent.ACTION_UP);
        // Each repeat lowers the right request by one from 80, so the difference counts repeats;
        // 1.5 s must give at least five.
        int repeated = 80 - Integer.parseInt(text(R.id.remote_right_pressure));
        assertTrue("repeats: " + repeated, repeated >= 5);
        assertTrue(remote.binding.remoteLeftUp.enabled);
        idle(1000);
        // A second after release the value has not moved, so repeating stopped at ACTION_UP, and
        // the left side never changed.
        assertEquals(80 - repeated, Integer.parseInt(text(R.id.remote_right_pressure)));
        assertEquals("80", text(R.id.remote_left_pressure));
    }

    @Test
    public void activeFaultsShowAndTheLineHidesWhenTheyClear() {
        start();
        assertEquals(View.GONE, remote.binding.remoteStatusActiveFault.getVisibility());
        manifold.setFault(StatusFlag.LEFT_SENSOR, true);
        idle(100);
        assertEquals(View.VISIBLE, remote.binding.remoteStatusActiveFault.getVisibility());
        assertEquals(remote.getString(R.string.fault_left_sensor), text(R.id.remote_status_active_fault));
        manifold.setFault(StatusFlag.LEFT_SENSOR, false);
        idle(100);
        assertEquals(View.GONE, remote.binding.remoteStatusActiveFault.getVisibility());
    }

    @Test
    public void oldFirmwarePromptsForTheUpdateAndNoStays() {
        start();
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(100);
        // Choosing the negative button leaves the user on the remote destination.
        assertEquals(R.id.nav_remote, AppHarness.navController(activity).getCurrentDestination().getId());
    }

    @Test
    public void currentFirmwareDoesNotPrompt() {
        manifold = DeviceStandIn.manifold(AppHarness.MANIFOLD_ADDRESS);
        manifold.firmwareVersion = 20201802;
        start();
        assertEquals(null, ShadowDialog.getLatestDialog());
    }

    @Test
    public void presetSelectsOnFirstTapAndSendsCappedOnTheSecond() {
        manifold = DeviceStandIn.manifold(AppHarness.MANIFOLD_ADDRESS);
        manifold.high = 100; // preset 3 holds 120 PSI
        start();
        // Row index 2 is preset 3; the first tap only selects it.
        presetRow(2).performClick();
        assertTrue(Preset.PRESET_3.selected);
        idle(1000);
        // The selected row shows the selection colour; a plain row does not.
        int selectedColor = remote.requireContext().getColor(R.color.preset_selected);
        assertEquals(selectedColor, rowColor(2));
        assertNotEquals(selectedColor, rowColor(1));
        presetRow(2).performClick();
        idle(200);
        // The second tap sends the preset capped at the device's high limit: 100 PSI reads as
        // 1000, not the preset's 120.
        assertEquals(1000, manifold.targetLeft);
        assertTrue(Preset.PRESET_3.active);
        assertFalse(Preset.PRESET_3.selected);
        // Sending clears the selection, and the row loses the selection colour.
        assertNotEquals(selectedColor, rowColor(2));

        remote.binding.remoteLeftDown.performClick();
        idle(1100);
        // Any manual change after a preset is sent clears its active mark.
        assertFalse(Preset.PRESET_3.active);
    }

    @Test
    public void selectionLapsesAfterThreeSeconds() {
        start();
        presetRow(0).performClick();
        // After 3.1 s the selection has lapsed, so the next tap selects again instead of sending,
        // and the target stays at 800.
        idle(3100);
        assertFalse(Preset.PRESET_1.selected);
        presetRow(0).performClick();
        idle(500);
        assertEquals(800, manifold.targetLeft);
    }

    @Test
    public void reconnectingDisablesTheControlsAndClearsThePressures() {
        start();
        manifold.restart(false);
        idle(100);
        assertEquals("Reconnecting to WirelessAir…", text(R.id.remote_status_connection));
        assertFalse(remote.binding.remoteLeftUp.isEnabled());
        assertEquals(remote.getString(R.string.remote_pressure_empty), text(R.id.remote_left_pressure));
        idle(2000);
        // Two seconds later the link is back and the controls are enabled again.
        assertTrue(remote.binding.remoteLeftUp.isEnabled());
    }

    @Test
    public void theBootloaderOpensUpdateAndBackReturnsOnceTheFirmwareRuns() {
        start();
        // restart(true) comes back in the bootloader, and the app moves to the update destination;
        // after the firmware runs again, back returns to the remote.
        manifold.restart(true);
        idle(3000);
        assertEquals(R.id.nav_update, AppHarness.navController(activity).getCurrentDestination().getId());
        manifold.restart(false);
        idle(3000);
        activity.onBackPressed();
        idle(1000);
        assertEquals(R.id.nav_remote, AppHarness.navController(activity).getCurrentDestination().getId());
    }

    @Test
    public void disconnectedShowsSoAndTheStatusOpensDevices() {
        start();
        // Disconnecting by address through the repository shows the disconnected status and turns
        // off the buttons.
        DeviceRepository.disconnect(manifold.address);
        idle(100);
        assertEquals(remote.getString(R.string.remote_status_disconnected), text(R.id.remote_status_connection));
        assertFalse(remote.binding.remoteBothDown.isEnabled());
        remote.binding.remoteStatus.performClick();
        idle(100);
        assertEquals(R.id.nav_devices, AppHarness.navController(activity).getCurrentDestination().getId());
    }

    @Test
    public void barUnitsShowConvertedPressures() {
        // commit writes synchronously before start, so the remote reads BAR from its first frame.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("units", "BAR").commit();
        start();
        assertEquals("BAR", text(R.id.remote_right_units));
        // The right side's 80 PSI converts to about 5.516 bar, shown rounded to two places as
        // 5.52.
        assertEquals("5.52", text(R.id.remote_right_pressure));
    }
}
