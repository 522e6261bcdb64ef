package com.garrivel.wirelessair.ui.settings;

import static com.garrivel.wirelessair.AppHarness.MANIFOLD_ADDRESS;
import static com.garrivel.wirelessair.AppHarness.bluetoothOn;
import static com.garrivel.wirelessair.AppHarness.connect;
import static com.garrivel.wirelessair.AppHarness.idle;
import static com.garrivel.wirelessair.AppHarness.navController;
import static com.garrivel.wirelessair.AppHarness.open;
import static com.garrivel.wirelessair.AppHarness.startMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceManager;

import com.garrivel.wirelessair.MainActivity;
import com.garrivel.wirelessair.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.DeviceStandIn;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {
    private final DeviceStandIn device = DeviceStandIn.manifold(MANIFOLD_ADDRESS);
    private MainActivity activity;
    private SettingsFragment settings;

    @After
    public void resetNightMode() {
        // AppCompatDelegate keeps the default night mode process-wide, so without this reset the
        // mode set in nightModeAppliesAtOnce would carry into later tests.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_UNSPECIFIED);
    }

    private void openSettings() {
        activity = startMain().get();
        settings = (SettingsFragment) open(activity, R.id.nav_settings);
    }

    private TextView header() {
        TextView header = activity.findViewById(R.id.settings_header);
        // The view found in the activity must be the same object the fragment's header holder
        // keeps, so later clicks reach the fragment's listener.
        assertSame(header, settings.header.headerView);
        return header;
    }

    /** Picks an entry in the preference's list dialog, as the user does. */
    private void choose(ListPreference preference, int index) {
        preference.performClick();
        // The idle lets the list dialog show before it is fetched as the latest dialog; the second
        // idle lets the chosen entry take effect.
        idle(100);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(dialog.getListView()).performItemClick(index);
        idle(100);
    }

    private String string(int id) {
        return activity.getString(id);
    }

    @Test
    public void connectedShowsTheDeviceValuesAndEnablesThem() {
        connect(device);
        openSettings();

        assertEquals(string(R.string.settings_header), header().getText().toString());
        assertEquals("50 %", settings.dutyCyclePref.getSummary().toString());
        assertEquals("Heavy (10–150 psi)", settings.bagTypePref.getSummary().toString());
        assertTrue(settings.dutyCyclePref.isEnabled());
        assertTrue(settings.bagTypePref.isEnabled());
    }

    @Test
    public void aNewChoiceIsWrittenAndStoredOnTheDeviceEcho() {
        connect(device);
        openSettings();

        // The list dialog stores only what the change listener accepts, and it accepts nothing.
        assertFalse(settings.dutyCyclePref.callChangeListener("75"));
        // Until the device answers, the summary shows the in-flight text instead of a value.
        assertEquals(string(R.string.update_in_flight), settings.dutyCyclePref.getSummary().toString());
        assertFalse(settings.bagTypePref.callChangeListener("15-200"));
        assertEquals(string(R.string.update_in_flight), settings.bagTypePref.getSummary().toString());
        // The stored value is still the old 50, since the listener refused it.
        assertEquals("50", settings.dutyCyclePref.getValue());
        idle(1000);

        // A second later the device holds the new values; the bag choice "15-200" became low 15
        // and high 200.
        assertEquals(75, device.dutyCycle);
        assertEquals(15, device.low);
        assertEquals(200, device.high);
        assertEquals("75", settings.dutyCyclePref.getValue());
        assertEquals("75 %", settings.dutyCyclePref.getSummary().toString());
        assertEquals("15-200", settings.bagTypePref.getValue());
        assertEquals("Extra heavy (15–200 psi)", settings.bagTypePref.getSummary().toString());
        // A successful write shows no toast.
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void theStoredValueSendsNothingAndAFailedWriteRestoresTheSummary() {
        connect(device);
        openSettings();
        device.failWrites = true;

        // "50" equals the stored value, so nothing is sent: the summary stays and no failure toast
        // appears even though writes would fail.
        settings.dutyCyclePref.callChangeListener("50");
        assertEquals("50 %", settings.dutyCyclePref.getSummary().toString());
        idle(1000);
        assertNull(ShadowToast.getLatestToast());

        // "5-100" differs from the stored "10-150", so it is sent, and the failing write is
        // checked next.
        settings.bagTypePref.callChangeListener("5-100");
        idle(1000);
        // The failed write puts back the old summary, leaves the device's low at 10 and the stored
        // value unchanged, and toasts the bag type title.
        assertEquals("Heavy (10–150 psi)", settings.bagTypePref.getSummary().toString());
        assertEquals(activity.getString(R.string.format_update_failed, string(R.string.settings_bag_type_title)),
                ShadowToast.getTextOfLatestToast());
        assertEquals(10, device.low);
        assertEquals("10-150", settings.bagTypePref.getValue());
    }

    @Test
    public void disconnectedDisablesTheSettingsAndTheHeaderOpensDevices() {
        // Bluetooth on but no device connected gives the disconnected state.
        bluetoothOn();
        openSettings();

        assertFalse(settings.dutyCyclePref.isEnabled());
        assertFalse(settings.bagTypePref.isEnabled());
        assertEquals(string(R.string.settings_disconnected), settings.dutyCyclePref.getSummary().toString());
        assertEquals(string(R.string.settings_disconnected), settings.bagTypePref.getSummary().toString());
        // The header wraps the settings title in the disconnected format.
        assertEquals(activity.getString(R.string.header_format_disconnected, string(R.string.settings_header)),
                header().getText().toString());

        header().performClick();
        // Tapping the header opens the devices destination.
        idle(1000);
        assertEquals(R.id.nav_devices, navController(activity).getCurrentDestination().getId());
    }

    @Test
    public void aConnectionAfterDisconnectedShowsTheDeviceValues() {
        // Values stored in an earlier session that the device still holds
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("duty_cycle", "50").putString("bag_type", "10-150").commit();
        bluetoothOn();
        openSettings();

        connect(device);
        assertTrue(settings.dutyCyclePref.isEnabled());
        assertEquals("50 %", settings.dutyCyclePref.getSummary().toString());
        assertEquals("Heavy (10–150 psi)", settings.bagTypePref.getSummary().toString());
    }

    @Test
    public void aDropShowsReconnectingAndTheBootloaderOpensUpdateUntilTheFirmwareRuns() {
        connect(device);
        openSettings();

        device.restart(true);
        idle(100);
        assertFalse(settings.dutyCyclePref.isEnabled());
        assertFalse(settings.bagTypePref.isEnabled());
        assertEquals(activity.getString(R.string.header_format_reconnecting, string(R.string.settings_header)),
                header().getText().toString());

        idle(2000);
        // By 2.1 s the app has moved to the update destination.
        assertEquals(R.id.nav_update, navController(activity).getCurrentDestination().getId());

        device.restart(false);
        idle(3000);
        activity.onBackPressed();
        idle(1000);
        // Once the firmware runs again, back returns to settings.
        assertEquals(R.id.nav_settings, navController(activity).getCurrentDestination().getId());
    }

    @Test
    public void nightModeAppliesAtOnce() {
        openSettings();

        // Each click toggles the mode: from the unspecified start the first gives yes and the
        // second no.
        settings.findPreference("night_mode").performClick();
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        settings.findPreference("night_mode").performClick();
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
    }

    @Test
    public void theUnitsChoiceIsWhatTheRemoteShows() {
        connect(device);
        openSettings();

        // Entry index 1 of the units list is bar.
        choose(settings.findPreference("units"), 1);
        assertEquals(string(R.string.unit_bar), ((ListPreference) settings.findPreference("units")).getSummary().toString());

        // The remote screen opened afterwards shows bar on both sides, so both screens read the
        // same stored units.
        open(activity, R.id.nav_remote);
        assertEquals(string(R.string.unit_bar), ((TextView) activity.findViewById(R.id.remote_left_units)).getText().toString());
        assertEquals(string(R.string.unit_bar), ((TextView) activity.findViewById(R.id.remote_right_units)).getText().toString());
    }
}
