package com.garrivel.wirelessair.ui.troubleshoot;

import static com.garrivel.wirelessair.AppHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garrivel.wirelessair.MainActivity;
import com.garrivel.wirelessair.R;

import core.wireless.control.Pressure;
import core.wireless.control.StatusFlag;
import core.wireless.control.data.AppManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.DeviceStandIn;

@RunWith(RobolectricTestRunner.class)
public class TroubleshootFragmentTest {
    /**
     * JUnit makes a new instance for each test, so faults set before openConnected are present
     * from the start.
     */
    private final DeviceStandIn manifold = DeviceStandIn.manifold(MANIFOLD_ADDRESS);

    /** Connected from the remote screen, as the app starts, then Troubleshoot opened. */
    private MainActivity openConnected() {
        connect(manifold);
        MainActivity activity = startMain().get();
        open(activity, R.id.nav_troubleshoot);
        return activity;
    }

    private static TextView text(MainActivity activity, int id) {
        return activity.findViewById(id);
    }

    /** Each row's texts, joined by " = ". */
    private static List<String> rows(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        // getChildCount counts only attached row views, so rows lists only the rows laid out.
        for (int i = 0; i < list.getChildCount(); i++) {
            // A row that is a single TextView, as a fault row is, is taken as it stands.
            if (list.getChildAt(i) instanceof TextView) {
                rows.add(((TextView) list.getChildAt(i)).getText().toString());
            } else {
                ViewGroup row = (ViewGroup) list.getChildAt(i);
                // Any other row must be a ViewGroup with a label at child 0 and a value at child
                // 1, joined by " = ".
                rows.add(((TextView) row.getChildAt(0)).getText() + " = " + ((TextView) row.getChildAt(1)).getText());
            }
        }
        return rows;
    }

    private static int destination(MainActivity activity) {
        return navController(activity).getCurrentDestination().getId();
    }

    @Test
    public void connectedListsTheLiveFaultsWithBothButtonsEnabled() {
        MainActivity activity = openConnected();
        RecyclerView list = activity.findViewById(R.id.troubleshoot_list);
        manifold.setFault(StatusFlag.COMPRESSOR_OVERHEAT, true);
        idle(500);

        assertEquals("Troubleshoot", text(activity, R.id.troubleshoot_header).getText().toString());
        // Only the set flag is listed, by its description.
        assertEquals(Arrays.asList("Compressor overheated"), rows(list));
        assertTrue(text(activity, R.id.troubleshoot_usage_data).isEnabled());
        assertTrue(text(activity, R.id.troubleshoot_email).isEnabled());

        manifold.setFault(StatusFlag.LEFT_SENSOR, true);
        manifold.setFault(StatusFlag.COMPRESSOR_OVERHEAT, false);
        idle(500);
        // Setting one flag and clearing another replaces the list rather than adding to it.
        assertEquals(Arrays.asList("Left pressure sensor fault"), rows(list));
    }

    @Test
    public void theFaultListFollowsTheDeviceAfterItReconnects() {
        MainActivity activity = openConnected();
        RecyclerView list = activity.findViewById(R.id.troubleshoot_list);
        manifold.restart(false);
        idle(2000);
        manifold.setFault(StatusFlag.RIGHT_SENSOR, true);
        idle(500);
        // After a firmware restart and reconnect, new faults still reach the list.
        assertEquals(Arrays.asList("Right pressure sensor fault"), rows(list));
    }

    @Test
    public void disconnectedDisablesTheButtonsAndTheHeaderOpensDevices() {
        bluetoothOn();
        MainActivity activity = startMain().get();
        open(activity, R.id.nav_troubleshoot);
        TextView header = text(activity, R.id.troubleshoot_header);

        assertEquals("Troubleshoot (disconnected, tap to connect)", header.getText().toString());
        assertFalse(text(activity, R.id.troubleshoot_usage_data).isEnabled());
        assertFalse(text(activity, R.id.troubleshoot_email).isEnabled());
        header.performClick();
        idle(500);
        assertEquals(R.id.nav_devices, destination(activity));
    }

    @Test
    public void reconnectingDisablesTheButtonsAndTheBootloaderOpensUpdate() {
        MainActivity activity = openConnected();
        // The manifold restarts into its bootloader, as it does for an update.
        manifold.restart(true);
        idle(100);
        TextView header = text(activity, R.id.troubleshoot_header);

        assertEquals("Troubleshoot (reconnecting\u2026)", header.getText().toString());
        // While reconnecting, the header takes no clicks, unlike in the disconnected state.
        assertFalse(header.hasOnClickListeners());
        assertFalse(text(activity, R.id.troubleshoot_usage_data).isEnabled());
        assertFalse(text(activity, R.id.troubleshoot_email).isEnabled());

        idle(2000);
        assertEquals(R.id.nav_update, destination(activity));
    }

    @Test
    public void emailOpensAChooserWithTheDescribedFaults() {
        // Faults are set before connecting, so the report describes them from the first read.
        manifold.setFault(StatusFlag.TANK_PRESSURE_LOW, true);
        manifold.setFault(StatusFlag.RIGHT_SENSOR, true);
        MainActivity activity = openConnected();
        text(activity, R.id.troubleshoot_email).performClick();
        idle(500);

        // getNextStartedActivity takes the started intent off the queue.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Send faults by email", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto:", email.getDataString());
        assertArrayEquals(activity.getResources().getStringArray(R.array.troubleshoot_email),
                email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("WirelessAir faults: WirelessAir", email.getStringExtra(Intent.EXTRA_SUBJECT));
        // The body's header line ends with the platform line separator, and the fault descriptions
        // are joined with \n in the order shown.
        assertEquals("WirelessAir fault report" + System.lineSeparator()
                + "Tank pressure low\nRight pressure sensor fault", email.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void onReturnFromAnUpdateTheEmailIsNotSentAgainNorTheOldStateActedOn() {
        MainActivity activity = openConnected();
        text(activity, R.id.troubleshoot_email).performClick();
        idle(500);
        // Taking the first chooser here leaves the queue empty, so the later null check sees only
        // starts made after the update.
        assertNotNull(shadowOf(activity).getNextStartedActivity());
        manifold.restart(true);
        idle(3000);
        assertEquals(R.id.nav_update, destination(activity));
        manifold.restart(false);
        idle(3000);

        activity.onBackPressed();
        idle(1000);
        assertEquals(R.id.nav_troubleshoot, destination(activity));
        // After returning from the update, no second email is started.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void emailWithoutAnEmailAppShowsAToast() {
        MainActivity activity = openConnected();
        // With activity checking on, an intent no registered activity can handle is refused, so
        // the screen finds no email app and shows the toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        text(activity, R.id.troubleshoot_email).performClick();
        idle(500);

        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("No email app found", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void usageDataListsOneValuePerMetricReadFromTheDevice() {
        MainActivity activity = openConnected();
        // The manifold counts a valve cycle for each target it is sent.
        AppManager.setPressure(new Pressure(90, 90)).subscribe();
        idle(500);
        text(activity, R.id.troubleshoot_usage_data).performClick();
        idle(1000);

        // Usage data opens as a dialog destination; its list is taken from that dialog.
        RecyclerView list = ShadowDialog.getLatestDialog().findViewById(R.id.usage_list);
        assertEquals(R.id.nav_usage_data, destination(activity));
        assertEquals(Arrays.asList("Compressor run time (minutes) = 120", "Compressor cycles = 34",
                "Valve cycles = 57", "Preset recalls = 7"), rows(list));
        ViewGroup row = (ViewGroup) list.getChildAt(3);
        // The last row is shown, and both its label and value have been given a non-zero width.
        assertTrue(row.isShown() && row.getChildAt(0).getWidth() > 0 && row.getChildAt(1).getWidth() > 0);
    }
}
