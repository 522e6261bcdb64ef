/*
 * Robolectric tests of the firmware update screen: the instruction text and buttons for each
 * connection and saved device type, the manifold and remote update flows run against
 * DeviceStandIn, failure and resume, and following state only while started. DeviceType, saved in
 * the application, marks an update in progress. Starting an update saves it, finishing or Mark
 * complete clears it to NONE, and a saved type found at launch sends the main screen straight to
 * update. buttons reads the visible Button children of the root, in order, so each expected string
 * checks both which buttons show and their layout order. Progress, status and flags are read from
 * the fragment's binding and viewModel.
 */
package com.garrivel.wirelessair.ui.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.navigation.NavBackStackEntry;

import com.garrivel.wirelessair.AppHarness;
import com.garrivel.wirelessair.MainActivity;
import com.garrivel.wirelessair.R;

import core.wireless.control.ConnectionState;
import core.wireless.control.DeviceType;
import core.wireless.control.ui.update.UpdateViewModel;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.DeviceStandIn;

@RunWith(RobolectricTestRunner.class)
public class UpdateFragmentTest {
  private MainActivity activity;

  private UpdateFragment openUpdate() {
    activity = AppHarness.startMain().get();
    return (UpdateFragment) AppHarness.open(activity, R.id.nav_update);
  }

  private String instructions(UpdateFragment fragment) {
    return fragment.binding.updateInstructions.getText().toString();
  }

  /** The texts of the buttons the user sees, in layout order. */
  private static String buttons(UpdateFragment fragment) {
    List<String> shown = new ArrayList<>();
    ViewGroup root = fragment.binding.rootView;
    for (int i = 0; i < root.getChildCount(); i++) {
      View child = root.getChildAt(i);
      if (child instanceof Button && child.getVisibility() == View.VISIBLE) {
        shown.add(((Button) child).getText().toString());
      }
    }
    // With no visible button, as during an update, the result is the empty string.
    return String.join(", ", shown);
  }

  private boolean screenKeptOn() {
    // True while the window asks to keep the screen on, as it does during an update.
    return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
  }

  private static int version(int image) throws Exception {
    // The first four bytes of the image, read big-endian as ByteBuffer does by default, give the
    // version the device reports after flashing it.
    return ByteBuffer.wrap(UpdateViewModel.readImage(image)).getInt();
  }

  private String devicesTypeAfterClicking(Button button) {
    button.performClick();
    AppHarness.idle(100);
    NavBackStackEntry entry = AppHarness.navController(activity).getCurrentBackStackEntry();
    assertEquals(R.id.nav_devices, entry.getDestination().getId());
    // Returns the "MyDeviceType" argument handed to the devices destination, which tells the
    // connect buttons apart.
    return entry.getArguments().getString("MyDeviceType");
  }

  @Test
  public void disconnectedOffersConnectButtonsThatOpenDevicesForTheirType() {
    UpdateFragment fragment = openUpdate();
    assertEquals(activity.getString(R.string.update_instructions_disconnected), instructions(fragment));
    assertEquals("Connect manifold, Connect remote", buttons(fragment));
    assertEquals("Manifold", devicesTypeAfterClicking(fragment.binding.updateConnect));

    // Popping back to update and re-reading the current fragment lets the second button be tried
    // on the screen now shown.
    AppHarness.navController(activity).popBackStack();
    AppHarness.idle(100);
    fragment = (UpdateFragment) AppHarness.current(activity);
    assertEquals("Remote", devicesTypeAfterClicking(fragment.binding.updateConnectRemote));
  }

  @Test
  public void manifoldWithNothingSavedOffersUpdateOrReflashByItsVersion() {
    DeviceStandIn manifold = AppHarness.connect(DeviceStandIn.manifold(AppHarness.MANIFOLD_ADDRESS));
    UpdateFragment fragment = openUpdate();
    assertEquals(activity.getString(R.string.update_instructions_update_available), instructions(fragment));
    assertEquals("Connect remote, Update manifold", buttons(fragment));

    manifold.firmwareVersion = 20201802;
    manifold.restart(false);
    AppHarness.idle(2000);
    assertEquals(activity.getString(R.string.update_instructions_reflash), instructions(fragment));
    assertEquals("Connect remote, Update manifold", buttons(fragment));
  }

  @Test
  public void savedTypeShowsPreviousInstructionsAndMarkCompleteClearsIt() {
    DeviceStandIn manifold = AppHarness.connect(DeviceStandIn.manifold(AppHarness.MANIFOLD_ADDRESS));
    // Saved before the activity starts, so the launch finds an unfinished remote update.
    DeviceType.save(RuntimeEnvironment.getApplication(), DeviceType.REMOTE);
    // An unfinished remote update brings the main screen straight here
    activity = AppHarness.startMain().get();
    UpdateFragment fragment = (UpdateFragment) AppHarness.current(activity);
    assertEquals(activity.getString(R.string.update_instructions_previous_remote), instructions(fragment));
    assertEquals("Connect manifold, Connect remote, Mark complete", buttons(fragment));

    // Changing the saved type to manifold while a manifold reconnects gives the
    // previous-manifold-success text.
    DeviceType.save(activity, DeviceType.MANIFOLD);
    manifold.restart(false);
    AppHarness.idle(2000);
    assertEquals(activity.getString(R.string.update_instructions_previous_manifold_success), instructions(fragment));
    assertEquals("Update manifold, Mark complete", buttons(fragment));

    fragment.binding.updateMarkComplete.performClick();
    AppHarness.idle(100);
    // Mark complete clears the saved type, and the screen falls back to the update-available
    // instructions.
    assertEquals(DeviceType.NONE, DeviceType.load(activity));
    assertEquals(activity.getString(R.string.update_instructions_update_available), instructions(fragment));
  }

  @Test
  public void manifoldUpdateGoesThroughTheBootloaderAndResumesAfterADrop() throws Exception {
    DeviceStandIn manifold = AppHarness.connect(DeviceStandIn.manifold(AppHarness.MANIFOLD_ADDRESS));
    UpdateFragment fragment = openUpdate();
    fragment.binding.updateDevice.performClick();
    // The click saves MANIFOLD, keeps the screen on and hides every button, all before any idle.
    assertEquals(DeviceType.MANIFOLD, DeviceType.load(activity));
    assertTrue(screenKeptOn());
    assertEquals("", buttons(fragment));

    // Back in its bootloader, the device takes the images piece by piece
    TextView status = fragment.binding.updateStatus;
    // Main-looper tasks run one at a time until the status text appears, capped at 10000, so the
    // first progress is caught instead of idling past it.
    for (int i = 0; i < 10000 && status.getText().length() == 0; i++) {
      shadowOf(Looper.getMainLooper()).runOneTask();
    }
    assertTrue(manifold.bootloader);
    // The status counts the bootloader image on its own (20 of 256), while the bar runs over both
    // images, 256 + 512.
    assertEquals("bootloader: 20 / 256", status.getText().toString());
    assertEquals(20, fragment.binding.updateProgress.getProgress());
    assertEquals(256 + 512, fragment.binding.updateProgress.getMax());

    // A drop mid-way: the device comes back in its bootloader and the update starts again
    manifold.restart(true);
    AppHarness.idle(3000);
    assertArrayEquals(UpdateViewModel.readImage(R.raw.bootloader), manifold.images[0].toByteArray());
    assertArrayEquals(UpdateViewModel.readImage(R.raw.loo_0), manifold.images[1].toByteArray());
    assertFalse(manifold.bootloader);
    assertEquals(version(R.raw.loo_0), manifold.firmwareVersion);
    assertEquals(version(R.raw.bootloader), manifold.bootloaderVersion);
    // After the drop and restart the bar is full at 256 + 512, and the keep-screen-on flag is
    // gone.
    assertEquals(256 + 512, fragment.binding.updateProgress.getProgress());
    assertFalse(screenKeptOn());
  }

  @Test
  public void remoteUpdateEndsInADialogWhoseOkOpensRemote() throws Exception {
    DeviceStandIn remote = AppHarness.connect(DeviceStandIn.remote(AppHarness.REMOTE_ADDRESS));
    UpdateFragment fragment = openUpdate();
    // With a remote connected, only the remote's update button shows.
    assertEquals("Update remote", buttons(fragment));
    fragment.binding.updateRemote.performClick();
    assertEquals(DeviceType.REMOTE, DeviceType.load(activity));
    AppHarness.idle(3000);
    assertArrayEquals(UpdateViewModel.readImage(R.raw.remotebootloader), remote.images[0].toByteArray());
    assertEquals(version(R.raw.dresden_remote), remote.firmwareVersion);
    assertEquals(DeviceType.NONE, DeviceType.load(activity));

    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    // The dialog cannot be cancelled, so the user must press OK.
    assertFalse(shadowOf(dialog).isCancelable());
    TextView message = dialog.findViewById(android.R.id.message);
    assertEquals(activity.getString(R.string.update_complete_message), message.getText().toString());
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    AppHarness.idle(100);
    assertFalse(dialog.isShowing());
    // OK closes the dialog, sets updateComplete back to false and opens the remote destination.
    assertFalse(fragment.viewModel.updateComplete.getValue());
    assertEquals(R.id.nav_remote, AppHarness.navController(activity).getCurrentDestination().getId());
  }

  @Test
  public void refusedWriteEndsTheUpdateAndShowsTheButtonsAgain() {
    DeviceStandIn manifold = AppHarness.connect(DeviceStandIn.manifold(AppHarness.MANIFOLD_ADDRESS));
    UpdateFragment fragment = openUpdate();
    // Writes fail from the start, so the device never reaches its bootloader.
    manifold.failWrites = true;
    fragment.binding.updateDevice.performClick();
    AppHarness.idle(2000);
    assertFalse(manifold.bootloader);
    assertFalse(fragment.viewModel.isUpdating());
    assertFalse(screenKeptOn());
    // The saved type is kept after the failure, so Mark complete shows next to Update manifold.
    assertEquals("Update manifold, Mark complete", buttons(fragment));
  }

  @Test
  public void returningAfterAFailedUpdateOffersOnlyStartWhichResumesIt() throws Exception {
    DeviceStandIn manifold = AppHarness.connect(DeviceStandIn.manifold(AppHarness.MANIFOLD_ADDRESS));
    UpdateFragment fragment = openUpdate();
    manifold.failWrites = true;
    fragment.binding.updateDevice.performClick();
    AppHarness.idle(2000);
    manifold.failWrites = false;
    // Leaving for the remote and opening update again offers only Start.
    AppHarness.open(activity, R.id.nav_remote);
    fragment = (UpdateFragment) AppHarness.open(activity, R.id.nav_update);
    assertEquals(activity.getString(R.string.update_instructions_with_start), instructions(fragment));
    assertEquals("Start", buttons(fragment));

    fragment.binding.updateStart.performClick();
    AppHarness.idle(5000);
    assertEquals(version(R.raw.loo_0), manifold.firmwareVersion);
    // Start resumes the update to the end, and the saved type is cleared.
    assertEquals(DeviceType.NONE, DeviceType.load(activity));
  }

  @Test
  public void stateIsFollowedOnlyWhileTheScreenIsStarted() {
    ActivityController<MainActivity> main = AppHarness.startMain();
    activity = main.get();
    UpdateFragment fragment = (UpdateFragment) AppHarness.open(activity, R.id.nav_update);
    main.pause().stop();
    AppHarness.connect(DeviceStandIn.manifold(AppHarness.MANIFOLD_ADDRESS));
    assertEquals(ConnectionState.DISCONNECTED, fragment.viewModel.connectionState.getValue());

    main.start().resume();
    AppHarness.idle(2000);
    // After start and resume, the view model catches up to the connected manifold and the
    // instructions follow.
    assertEquals(ConnectionState.CONNECTED_MANIFOLD, fragment.viewModel.connectionState.getValue());
    assertEquals(activity.getString(R.string.update_instructions_update_available), instructions(fragment));
  }
}
