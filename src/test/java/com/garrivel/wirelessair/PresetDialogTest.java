package com.garrivel.wirelessair;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.DeviceStandIn;

@RunWith(RobolectricTestRunner.class)
public class PresetDialogTest {
    /**
     * Set by start and read by stored after the dialog has written presets.
     */
    private DeviceStandIn manifold;
    private MainActivity activity;
    /**
     * The dialog most recently shown after a long press; each edit replaces it.
     */
    private AlertDialog dialog;

    /**
     * Connects the manifold before starting main; a null units value leaves the preference unset,
     * which the first tests show as PSI.
     */
    private void start(String units) {
        manifold = AppHarness.connect(DeviceStandIn.manifold(AppHarness.MANIFOLD_ADDRESS));
        if (units != null) {
            // commit() writes synchronously, so the unit is saved before MainActivity reads it.
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("units", units).commit();
        }
        activity = AppHarness.startMain().get();
    }

    /** A preset row, scrolled into view: the remote screen shows about one row at this size. */
    private View row(int position) {
        RecyclerView list = activity.findViewById(R.id.remote_preset_list);
        // Without scrolling, rows beyond the first are not laid out and
        // findViewHolderForAdapterPosition would return null.
        list.scrollToPosition(position);
        AppHarness.idle(100);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Long-presses a preset row on the remote screen, the edit gesture. */
    private void edit(int position) {
        // A long press navigates to the preset destination, which shows the dialog; half a second
        // lets it appear before the latest dialog is read.
        row(position).performLongClick();
        AppHarness.idle(500);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private EditText field(int id) {
        return dialog.findViewById(id);
    }

    private boolean okEnabled() {
        return dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled();
    }

    private void press(int button) {
        dialog.getButton(button).performClick();
        AppHarness.idle(1000);
    }

    private String rowName(int position) {
        return ((TextView) row(position).findViewById(R.id.preset_name)).getText().toString();
    }

    private int destination() {
        return AppHarness.navController(activity).getCurrentDestination().getId();
    }

    private byte[] stored(int preset) {
        // Presets sit back to back in five-byte slots, so preset 1 covers bytes 5 to 9.
        return Arrays.copyOfRange(manifold.presets, preset * 5, preset * 5 + 5);
    }

    private String savedName(String key) {
        // Names are saved under "WirelessAir" plus the key; row 0 uses KEY_PRESET_1.
        return PreferenceManager.getDefaultSharedPreferences(activity).getString("WirelessAir" + key, null);
    }

    @Test
    public void longPressOpensDialogWithPresetNamePressuresAndUnit() {
        start(null);
        edit(2);

        assertEquals(R.id.nav_preset, destination());
        assertTrue(dialog.isShowing());
        assertEquals("Preset 3", field(R.id.preset_settings_name).getText().toString());
        assertEquals("120", field(R.id.preset_settings_left).getText().toString());
        assertEquals("120", field(R.id.preset_settings_right).getText().toString());
        assertEquals("Left (PSI)", ((TextView) dialog.findViewById(R.id.preset_settings_left_hint)).getText().toString());
        assertEquals("Right (PSI)", ((TextView) dialog.findViewById(R.id.preset_settings_right_hint)).getText().toString());
        // PSI takes whole numbers only, so the field has no decimal flag.
        assertEquals(InputType.TYPE_CLASS_NUMBER, field(R.id.preset_settings_left).getInputType());
        assertTrue(okEnabled());
    }

    @Test
    public void okIsEnabledOnlyWhileNameAndBothPressuresAreValid() {
        start(null);
        edit(0);
        EditText name = field(R.id.preset_settings_name);
        EditText left = field(R.id.preset_settings_left);
        EditText right = field(R.id.preset_settings_right);
        String psiError = activity.getString(R.string.preset_settings_error_psi);

        name.setText("");
        assertEquals(activity.getString(R.string.preset_settings_name_error), name.getError().toString());
        assertFalse(okEnabled());
        name.setText("Street");
        assertNull(name.getError());
        assertTrue(okEnabled());

        // Not a number, and just outside the limits the manifold reports (10-150)
        for (String text : new String[]{"abc", "", "9", "151"}) {
            left.setText(text);
            assertEquals(text, psiError, left.getError().toString());
            assertFalse(text, okEnabled());
        }
        // 10 is the lowest accepted value and 150 the highest, as the right field shows below.
        left.setText("10");
        assertNull(left.getError());
        assertTrue(okEnabled());
        right.setText("151");
        assertEquals(psiError, right.getError().toString());
        assertFalse(okEnabled());
        right.setText("150");
        assertTrue(okEnabled());
    }

    @Test
    public void okStoresNameSendsPresetAndRemoteShowsNewName() {
        start(null);
        edit(0);
        field(R.id.preset_settings_name).setText("Track");
        field(R.id.preset_settings_left).setText("85");
        field(R.id.preset_settings_right).setText("90");
        press(DialogInterface.BUTTON_POSITIVE);

        // 85 and 90 PSI are 850 (0x0352) and 900 (0x0384) tenths; the leading byte is the slot's
        // own value and stays unchanged.
        assertArrayEquals(new byte[]{0x12, 0x03, 0x52, 0x03, (byte) 0x84}, stored(0));
        assertEquals("Track", savedName("KEY_PRESET_1"));
        assertFalse(dialog.isShowing());
        assertEquals(R.id.nav_remote, destination());
        assertEquals("Track", rowName(0));
    }

    @Test
    public void failedWriteLeavesDialogOpenAndRetryCloses() {
        start(null);
        // With writes failing, OK must keep the dialog open on the preset destination and leave
        // the slot at 80/80 PSI (0x0320).
        manifold.failWrites = true;
        edit(1);
        field(R.id.preset_settings_left).setText("70");
        press(DialogInterface.BUTTON_POSITIVE);

        assertTrue(dialog.isShowing());
        assertEquals(R.id.nav_preset, destination());
        assertArrayEquals(new byte[]{0x13, 0x03, 0x20, 0x03, 0x20}, stored(1));

        manifold.failWrites = false;
        // Once writes succeed, a second OK writes left 70 PSI as 700 (0x02BC) and closes the
        // dialog; the right side stays 0x0320.
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(dialog.isShowing());
        assertArrayEquals(new byte[]{0x13, 0x02, (byte) 0xBC, 0x03, 0x20}, stored(1));
    }

    @Test
    public void cancelClosesWithoutSavingAndLaterSaveStillReachesRemote() {
        start(null);
        edit(0);
        field(R.id.preset_settings_name).setText("Track");
        press(DialogInterface.BUTTON_POSITIVE);
        // Copy of the bytes after the first save, used to prove that cancel writes nothing.
        byte[] saved = stored(0);

        // A new dialog does not close on the earlier success
        edit(0);
        // A new dialog must not close straight away because of the earlier successful save.
        assertTrue(dialog.isShowing());
        field(R.id.preset_settings_name).setText("Other");
        field(R.id.preset_settings_left).setText("20");
        press(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(dialog.isShowing());
        assertEquals(R.id.nav_remote, destination());
        assertEquals("Track", savedName("KEY_PRESET_1"));
        // Cancel must leave both the saved name and the stored bytes as they were after the first
        // save.
        assertArrayEquals(saved, stored(0));
        assertEquals("Track", rowName(0));

        // Back cancels as well; the remote screen still hears the next success
        edit(0);
        // Back on the dialog closes it just as Cancel does; a later save must still update the row
        // on the remote screen.
        dialog.onBackPressed();
        AppHarness.idle(1000);
        assertFalse(dialog.isShowing());
        edit(0);
        field(R.id.preset_settings_name).setText("Third");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Third", rowName(0));
    }

    @Test
    public void barUnitHintsDecimalInputAndSendsTenthsOfPsi() {
        start("BAR");
        edit(1);

        assertEquals("Left (BAR)", ((TextView) dialog.findViewById(R.id.preset_settings_left_hint)).getText().toString());
        assertEquals(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL,
                field(R.id.preset_settings_right).getInputType());
        // Preset 2 stores 80 PSI (0x0320), which the dialog shows in BAR as 5.52.
        assertEquals("5.52", field(R.id.preset_settings_left).getText().toString());
        field(R.id.preset_settings_left).setText("12");
        // 12 BAR is outside the accepted range and shows the BAR-specific error.
        assertEquals(activity.getString(R.string.preset_settings_error_bar), field(R.id.preset_settings_left).getError().toString());
        field(R.id.preset_settings_left).setText("6.9");
        // 6.9 BAR is stored as 100 PSI, or 1000 tenths (0x03E8), with the right side left at
        // 0x0320.
        press(DialogInterface.BUTTON_POSITIVE);

        // 6.9 BAR is 100 PSI
        assertArrayEquals(new byte[]{0x13, 0x03, (byte) 0xE8, 0x03, 0x20}, stored(1));
    }
}
