/*
 * Checks the About screen: its fixed contact texts, the versions read from a connected manifold,
 * what changes on a disconnect, and the move to the update screen when the device restarts into
 * its bootloader. Each test starts MainActivity through AppHarness, opens About through the
 * navigation graph, and reads results from TextViews by id and from the nav controller's current
 * destination.
 */
package com.garrivel.wirelessair;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import core.wireless.control.data.DeviceRepository;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.DeviceStandIn;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {
    private MainActivity activity;

    private void openAbout() {
        // Every test calls connect or bluetoothOn before this, so the activity starts with the
        // device state already in place.
        activity = AppHarness.startMain().get();
        AppHarness.open(activity, R.id.nav_about);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int destination() {
        return AppHarness.navController(activity).getCurrentDestination().getId();
    }

    @Test
    public void showsContactCallAndAppVersion() {
        AppHarness.bluetoothOn();
        openAbout();

        assertEquals("Contact us: support@example.com", text(R.id.about_contact_us));
        assertEquals("Call us: +1 555 0100", text(R.id.about_call_us));
        assertEquals("App version: 0.2.18b17", text(R.id.about_app_version));
    }

    @Test
    public void connectedManifoldShowsVersionsReadFromDevice() {
        AppHarness.connect(DeviceStandIn.manifold(AppHarness.MANIFOLD_ADDRESS));
        openAbout();

        assertEquals("About", text(R.id.about_header));
        assertEquals("Firmware version: 20200901", text(R.id.about_firmware_version));
        assertEquals("Bootloader version: 20200101", text(R.id.about_bootloader_version));
    }

    @Test
    public void disconnectClearsVersionsAndHeaderOpensDevices() {
        AppHarness.connect(DeviceStandIn.manifold(AppHarness.MANIFOLD_ADDRESS));
        openAbout();
        DeviceRepository.disconnect(AppHarness.MANIFOLD_ADDRESS);
        // The idle lets the disconnect reach the screen before the texts are read.
        AppHarness.idle(1000);

        assertEquals("Firmware version: unknown", text(R.id.about_firmware_version));
        assertEquals("Bootloader version: unknown", text(R.id.about_bootloader_version));
        assertEquals("About (disconnected, tap to connect)", text(R.id.about_header));
        activity.findViewById(R.id.about_header).performClick();
        AppHarness.idle(1000);
        assertEquals(R.id.nav_devices, destination());
    }

    @Test
    public void restartShowsReconnectingThenBootloaderOpensUpdateAndBackReturnsOnceTheFirmwareRuns() {
        DeviceStandIn manifold = AppHarness.connect(DeviceStandIn.manifold(AppHarness.MANIFOLD_ADDRESS));
        openAbout();
        manifold.restart(true);
        // After 100 ms the header shows reconnecting while the screen stays on About; the further
        // 2000 ms lets the device come back in its bootloader, which moves to the update screen.
        AppHarness.idle(100);

        assertEquals("About (reconnecting…)", text(R.id.about_header));
        assertEquals(R.id.nav_about, destination());
        AppHarness.idle(2000);
        assertEquals(R.id.nav_update, destination());

        // The state kept from before the update is not acted on again.
        manifold.restart(false);
        // restart(false) brings the device back running its firmware, so back returns to About
        // instead of opening Update again.
        AppHarness.idle(3000);
        activity.onBackPressed();
        AppHarness.idle(1000);
        assertEquals(R.id.nav_about, destination());
    }
}
