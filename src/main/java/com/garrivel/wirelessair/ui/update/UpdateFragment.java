/*
 * Shows a firmware-update screen where the user connects to a manifold or remote, picks the
 * device, and flashes a bootloader and firmware resource pair through an UpdateViewModel.
 * onCreateView binds the views and gets the view model from the activity's store. onViewCreated
 * wires the click handlers and the observers that copy the view model's LiveData into the views.
 * refreshButtons chooses the visible buttons and instructions from the saved device type and the
 * repository's connection state. onConnectionStateChanged either rebuilds the buttons or resumes
 * an interrupted update, and onStart and onStop start and stop the view model.
 */
package com.garrivel.wirelessair.ui.update;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStore;
import androidx.lifecycle.ViewModelStoreOwner;
import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;

import shared.support.app.util.AppUtils;

import com.garrivel.wirelessair.R;

import core.wireless.control.ConnectionState;
import core.wireless.control.DeviceType;
import core.wireless.control.data.AppManager;
import core.wireless.control.data.DeviceRepository;
import core.wireless.control.databinding.FragmentUpdateBinding;
import core.wireless.control.ui.update.ConnectAction;
import core.wireless.control.ui.update.UpdateViewModel;

public class UpdateFragment extends Fragment {

  /**
   * Set by {@link #onConnectionStateChanged} so that the update is started again on a later
   * connection state change.
   */
  public boolean pendingStart;

  /**
   * Held in the activity's ViewModelStore, so the same instance is returned when this fragment's
   * view is recreated.
   */
  public UpdateViewModel viewModel;
  /**
   * Assigned in onCreateView; every handler, observer and button method below reads views through
   * it, so they need the view to exist.
   */
  public FragmentUpdateBinding binding;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    // attachToRoot is false because the fragment framework adds the returned view to the container
    // itself.
    View view = inflater.inflate(R.layout.fragment_update, container, false);
    String missingId;
    // Bind the views, reporting the first required one that is missing
    bindViews:
    {
      Button updateConnect = (Button) view.findViewById(R.id.update_connect);
      if (updateConnect == null) {
        missingId = "updateConnect";
        break bindViews;
      }
      Button updateConnectRemote = (Button) view.findViewById(R.id.update_connect_Remote);
      if (updateConnectRemote == null) {
        missingId = "updateConnectRemote";
        break bindViews;
      }
      Button updateDevice = (Button) view.findViewById(R.id.update_device);
      if (updateDevice == null) {
        missingId = "updateDevice";
        break bindViews;
      }
      TextView updateHeader = (TextView) view.findViewById(R.id.update_header);
      if (updateHeader == null) {
        missingId = "updateHeader";
        break bindViews;
      }
      View updateHeaderDivider = view.findViewById(R.id.update_header_divider);
      if (updateHeaderDivider == null) {
        missingId = "updateHeaderDivider";
        break bindViews;
      }
      TextView updateInstructions = (TextView) view.findViewById(R.id.update_instructions);
      if (updateInstructions == null) {
        missingId = "updateInstructions";
        break bindViews;
      }
      Button updateMarkComplete = (Button) view.findViewById(R.id.update_mark_complete);
      if (updateMarkComplete == null) {
        missingId = "updateMarkComplete";
        break bindViews;
      }
      ProgressBar updateProgress = (ProgressBar) view.findViewById(R.id.update_progress);
      if (updateProgress == null) {
        missingId = "updateProgress";
        break bindViews;
      }
      Button updateRemote = (Button) view.findViewById(R.id.update_remote);
      if (updateRemote == null) {
        missingId = "updateRemote";
        break bindViews;
      }
      Button updateStart = (Button) view.findViewById(R.id.update_start);
      if (updateStart == null) {
        missingId = "updateStart";
        break bindViews;
      }
      TextView updateStatus = (TextView) view.findViewById(R.id.update_status);
      if (updateStatus == null) {
        missingId = "updateStatus";
        break bindViews;
      }
      // The layout's root is cast to ConstraintLayout, so the root element of fragment_update must
      // be one or this cast throws.
      binding = new FragmentUpdateBinding((ConstraintLayout) view, updateConnect,
          updateConnectRemote, updateDevice, updateHeader, updateHeaderDivider,
          updateInstructions, updateMarkComplete, updateProgress, updateRemote, updateStart,
          updateStatus);

      // Look up the view model in the owner's store, creating it if needed
      ViewModelStoreOwner owner = requireActivity();
      // The first lookup for this key builds UpdateViewModel through its no-argument constructor;
      // later lookups return the stored instance.
      ViewModelProvider.Factory factory = new ViewModelProvider.NewInstanceFactory();
      ViewModelStore store = owner.getViewModelStore();
      String canonicalName = UpdateViewModel.class.getCanonicalName();
      // getCanonicalName returns null only for local and anonymous classes; UpdateViewModel is a
      // named class, so this check passes.
      if (canonicalName == null) {
        throw new IllegalArgumentException("Local and anonymous classes can not be ViewModels");
      }
      // The key has the same form as the default key that ViewModelProvider.get(Class) uses, so an
      // activity-scoped get(UpdateViewModel.class) elsewhere resolves to this same instance.
      String key = "androidx.lifecycle.ViewModelProvider.DefaultKey:" + canonicalName;
      viewModel = new ViewModelProvider(store, factory).get(key, UpdateViewModel.class);

      return binding.rootView;
    }
    // For example, if update_status is absent, the message is "Missing required view with ID:
    // updateStatus".
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    // Both connect buttons navigate with a ConnectAction; they differ only in the device-type
    // string, "Manifold" or "Remote".
    binding.updateConnect.setOnClickListener(button -> {
      NavController controller = NavHostFragment.findNavController(this);
      ConnectAction action = new ConnectAction();
      action.setMyDeviceType("Manifold");
      controller.navigate(action);
    });
    binding.updateConnectRemote.setOnClickListener(button -> {
      NavController controller = NavHostFragment.findNavController(this);
      ConnectAction action = new ConnectAction();
      action.setMyDeviceType("Remote");
      controller.navigate(action);
    });
    // The type is saved before it is set, so refreshButtons can later load it. setValue notifies
    // the deviceType observer at once, which hides the buttons and shows Start; the next line then
    // replaces that observer's instructions before the update begins.
    binding.updateRemote.setOnClickListener(button -> {
      DeviceType type = DeviceType.REMOTE;
      DeviceType.save(requireContext(), type);
      viewModel.deviceType.setValue(type);
      viewModel.setInstructions(R.string.update_instructions_remote_without_start);
      viewModel.startUpdate(R.raw.remotebootloader, R.raw.dresden_remote);
    });
    binding.updateDevice.setOnClickListener(button -> {
      DeviceType type = DeviceType.MANIFOLD;
      DeviceType.save(requireContext(), type);
      viewModel.deviceType.setValue(type);
      viewModel.setInstructions(R.string.update_instructions_manifold_without_start);
      viewModel.startUpdate(R.raw.bootloader, R.raw.loo_0);
    });
    // Clears the saved device type before the rebuild, so refreshButtons loads the cleared value
    // rather than the last chosen device.
    binding.updateMarkComplete.setOnClickListener(button -> {
      DeviceType.clear(requireContext());
      hideAllButtons();
      refreshButtons();
    });

    // Besides the user's tap, onConnectionStateChanged triggers this handler through callOnClick
    // to resume an update with the type held in the view model.
    binding.updateStart.setOnClickListener(button -> {
      // A manifold or remote starts its image pair, each a bootloader resource and a firmware
      // resource. NONE only changes the instructions and never starts an update.
      switch (viewModel.deviceType.getValue()) {
        case MANIFOLD:
          viewModel.setInstructions(R.string.update_instructions_manifold_without_start);
          viewModel.startUpdate(R.raw.bootloader, R.raw.loo_0);
          break;
        case REMOTE:
          viewModel.setInstructions(R.string.update_instructions_remote_without_start);
          viewModel.startUpdate(R.raw.remotebootloader, R.raw.dresden_remote);
          break;
        case NONE:
          viewModel.setInstructions(R.string.update_instructions_without_start);
          break;
      }
    });
    // Bind ViewModel

    viewModel.connectionState.observe(getViewLifecycleOwner(), this::onConnectionStateChanged);

    // Observers are tied to the view's lifecycle, so they stop when the view is destroyed;
    // LiveData also delivers the current value when an observer is registered.
    viewModel.instructions.observe(getViewLifecycleOwner(), binding.updateInstructions::setText);

    viewModel.statusDetail.observe(getViewLifecycleOwner(), status -> {
      // A null status clears the text; any other value is shown through its toString.
      if (status == null) {
        binding.updateStatus.setText(null);
      } else {
        binding.updateStatus.setText(status.toString());
      }
    });

    // Max and current progress come from separate LiveData, so the bar follows whichever of them
    // changed last.
    viewModel.progressMax.observe(getViewLifecycleOwner(), binding.updateProgress::setMax);
    viewModel.progress.observe(getViewLifecycleOwner(), binding.updateProgress::setProgress);

    // A version arrives after refreshButtons reads it from a manifold with no saved type. It makes
    // the device and connect-remote buttons visible and picks the instructions.
    viewModel.firmwareVersion.observe(getViewLifecycleOwner(), version -> {
      if (version == null) {
        return;
      } else {
        binding.updateDevice.setVisibility(View.VISIBLE);
        binding.updateConnectRemote.setVisibility(View.VISIBLE);
        // A version value of 20201801 selects update_available; 20201802 or higher selects
        // reflash.
        if (version.version < 20201802) {
          viewModel.setInstructions(R.string.update_instructions_update_available);
        } else {
          viewModel.setInstructions(R.string.update_instructions_reflash);
        }
      }
    });

    // A null type means no device has been chosen yet and leaves the screen unchanged; any chosen
    // type leaves Start as the only visible button.
    viewModel.deviceType.observe(getViewLifecycleOwner(), type -> {
      if (type == null) {
        return;
      } else {
        viewModel.setInstructions(R.string.update_instructions_with_start);
        hideAllButtons();
        binding.updateStart.setVisibility(View.VISIBLE);
      }
    });

    // While the screen is kept on, all buttons are hidden; turning it off does not show them
    // again, so a later refreshButtons must restore them.
    viewModel.keepScreenOn.observe(getViewLifecycleOwner(), enabled -> {
      if (enabled) {
        AppUtils.setKeepScreenOn(getActivity(), true);
        hideAllButtons();
      } else {
        AppUtils.setKeepScreenOn(getActivity(), false);
      }
    });

    // Clears the saved type, then shows a dialog that can be closed only with OK, which
    // acknowledges completion in the view model before navigating to nav_remote.
    viewModel.updateComplete.observe(getViewLifecycleOwner(), complete -> {
      if (complete) {
        DeviceType.clear(requireContext());
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(requireContext());
        alertBuilder.setTitle(R.string.update_status_complete);
        alertBuilder.setMessage(R.string.update_complete_message);
        alertBuilder.setPositiveButton(android.R.string.ok, (dialog, d) -> {
          viewModel.acknowledgeComplete();
          NavHostFragment.findNavController(this).navigate(R.id.nav_remote, null, null);
          dialog.dismiss();
        });
        // Not cancelable
        alertBuilder.setCancelable(false);
        alertBuilder.show();
      }
    });
  }

  /**
   * A saved REMOTE type is checked first and wins over the connection state; otherwise the state
   * picks the branch. Each call starts from hidden buttons and a cleared status.
   */
  public final void refreshButtons() {
    hideAllButtons();

    viewModel.statusDetail.setValue(null);

    // Reads the device type saved by the remote and device buttons and cleared by Mark Complete or
    // on completion.
    DeviceType type = DeviceType.load(requireContext());
    if (DeviceType.REMOTE == type) {
      viewModel.setInstructions(R.string.update_instructions_previous_remote);

      // When a remote is connected, the remote update can start at once; otherwise the user gets
      // the connect buttons, with the manifold device button kept hidden.
      if (DeviceRepository.isRemote(DeviceRepository.instance.getConnection())) {
        binding.updateRemote.setVisibility(View.VISIBLE);
      } else {
        binding.updateConnect.setVisibility(View.VISIBLE);
        binding.updateDevice.setVisibility(View.GONE);
        binding.updateConnectRemote.setVisibility(View.VISIBLE);
      }
      binding.updateMarkComplete.setVisibility(View.VISIBLE);
      return;
    }
    // DISCONNECTED and CONNECTED_UNKNOWN are handled alike, because neither tells which device is
    // attached.
    ConnectionState state = DeviceRepository.currentState();
    if (state == ConnectionState.DISCONNECTED || state == ConnectionState.CONNECTED_UNKNOWN) {
      viewModel.setInstructions(R.string.update_instructions_disconnected);
      binding.updateDevice.setVisibility(View.GONE);
      binding.updateConnect.setVisibility(View.VISIBLE);
      binding.updateConnectRemote.setVisibility(View.VISIBLE);
    } else if (DeviceRepository.isRemote(DeviceRepository.instance.getConnection())) {
      viewModel.setInstructions(R.string.update_instructions_remote_without_start);
      viewModel.statusDetail.setValue(null);
      binding.updateConnectRemote.setVisibility(View.GONE);
      binding.updateRemote.setVisibility(View.VISIBLE);
      // Connected to remote.
      return;
    } else if (state == ConnectionState.CONNECTED_MANIFOLD) {
      // MANIFOLD and NONE are handled. Any other saved type leaves every button hidden and keeps
      // the instructions set earlier.
      switch (type) {
        case MANIFOLD:
          viewModel.setInstructions(R.string.update_instructions_previous_manifold_success);
          binding.updateConnect.setVisibility(View.GONE);
          binding.updateDevice.setVisibility(View.VISIBLE);
          binding.updateMarkComplete.setVisibility(View.VISIBLE);
          break;
        case NONE:
          // The read runs asynchronously; postValue hands the version to the main thread, where
          // the firmwareVersion observer shows the buttons. A failure goes to onRequestFailed.
          AppManager.readFirmwareVersion().subscribe(AppUtils.resultObserver(
              viewModel.firmwareVersion::postValue, viewModel::onRequestFailed));
          break;
      }
    } else if (state == ConnectionState.CONNECTED_BOOTLOADER) {
      // Only MANIFOLD and NONE reach the lines after the switch, which show the device button; any
      // other type returns with every button hidden.
      switch (type) {
        case MANIFOLD:
          viewModel.setInstructions(R.string.update_instructions_previous_manifold_bootloader);
          break;
        case NONE:
          viewModel.setInstructions(R.string.update_instructions_unknown);
          break;
        default:
          return;
      }
      binding.updateConnect.setVisibility(View.GONE);
      binding.updateDevice.setVisibility(View.VISIBLE);
    }
  }

  /**
   * GONE removes each button from the layout, so the ConstraintLayout lays out the rest as if it
   * were absent.
   */
  public final void hideAllButtons() {
    binding.updateRemote.setVisibility(View.GONE);
    binding.updateConnect.setVisibility(View.GONE);
    binding.updateConnectRemote.setVisibility(View.GONE);
    binding.updateDevice.setVisibility(View.GONE);
    binding.updateMarkComplete.setVisibility(View.GONE);
    binding.updateStart.setVisibility(View.GONE);
  }

  /**
   * While no update is running, any state change just rebuilds the buttons. During an update,
   * RECONNECTING arms pendingStart and a later CONNECTED_BOOTLOADER consumes it by clicking Start
   * again, so the update resumes once the device comes back. DISCONNECTED rebuilds the buttons, and
   * other states are ignored.
   */
  public final void onConnectionStateChanged(ConnectionState state) {
    // isUpdating decides whether a state change is only a button refresh or part of a running
    // update.
    if (!viewModel.isUpdating()) {
      refreshButtons();
      return;
    }
    switch (state) {
      case CONNECTED_BOOTLOADER:
        // Cleared before the click so a repeated bootloader event cannot start the update twice.
        if (pendingStart) {
          pendingStart = false;
          // Proceed with the update
          binding.updateStart.callOnClick();
        }
        break;
      case RECONNECTING:
        pendingStart = true;
        break;
      case DISCONNECTED:
        refreshButtons();
        break;
    }
  }

  /**
   * State updates arrive only between these two callbacks.
   */
  @Override
  public void onStart() {
    super.onStart();
    viewModel.start();
  }

  @Override
  public void onStop() {
    // Stops the view model before the fragment's own stop, reversing the order used in onStart.
    viewModel.stop();
    super.onStop();
  }
}
