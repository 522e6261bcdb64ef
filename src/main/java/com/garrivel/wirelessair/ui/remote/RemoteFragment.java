/*
 * Drives a remote-control screen that shows and changes a left and a right pressure on a connected
 * device, alongside a list of stored presets. onCreateView builds the binding and fetches a
 * RemoteViewModel from this fragment's store; onViewCreated then wires the preset adapter, the six
 * step buttons and the LiveData observers, so it relies on both already existing. When the
 * connection state becomes CONNECTED_MANIFOLD, the fragment subscribes to device status and
 * pressure notifications and reads firmware, pressure and limits. It feeds the results into the
 * view model, whose LiveData then redraws the screen. Taps and preset choices send a new target
 * through AppManager.setPressure, with timing handled by three separate Handlers. The unit, the
 * limits and the button list live in static fields on Pressure and PressureButton, so their values
 * are shared beyond this screen.
 */
package com.garrivel.wirelessair.ui.remote;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.SavedStateHandle;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStore;
import androidx.navigation.fragment.NavHostFragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import core.wireless.control.ConnectionState;
import core.wireless.control.ErrorInfo;
import core.wireless.control.FirmwareInfo;
import core.wireless.control.Pressure;
import core.wireless.control.PressureLimits;
import core.wireless.control.PressureUnit;
import core.wireless.control.StatusFlag;
import core.wireless.control.data.AppManager;
import core.wireless.control.data.DeviceRepository;
import core.wireless.control.data.PressureListener;
import core.wireless.control.databinding.RemoteBinding;
import core.wireless.control.ui.ButtonDisabler;
import core.wireless.control.ui.ButtonEnabler;
import core.wireless.control.ui.remote.PresetAdapter;
import core.wireless.control.ui.remote.PresetEditAction;
import core.wireless.control.ui.remote.RemoteViewModel;
import core.wireless.control.ui.remote.RepeatPressRunnable;

import com.garrivel.wirelessair.Preset;
import com.garrivel.wirelessair.R;
import com.garrivel.wirelessair.ui.PressureButton;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.subjects.BehaviorSubject;

import shared.support.app.util.AppUtils;

import java.util.List;

/**
 * Holds no device state of its own: connection, pressure, fault and preset data sit in the view
 * model, and this class translates them into view changes and user actions into device requests.
 */
public class RemoteFragment extends Fragment {

    /**
     * Set in onCreateView and read by every later callback, so none of them may run before the
     * view is created.
     */
    public RemoteBinding binding;

    /**
     * Obtained from this fragment's ViewModelStore, so the same instance survives the view being
     * destroyed and rebuilt.
     */
    public RemoteViewModel viewModel;

    /**
     * Created in onViewCreated; enableButtons and disableButtons toggle its enabled flag together
     * with the pressure buttons.
     */
    public PresetAdapter adapter;

    /**
     * Runs the three-second timeout that clears a pending preset selection; each preset tap
     * cancels whatever it has queued.
     */
    public final Handler presetHandler = new Handler();
    /**
     * Debounces manual pressure changes: each step clears the pending send and queues a new one a
     * second later.
     */
    public final Handler pressureHandler = new Handler();
    /**
     * Drives long-press repeating; startRepeat clears it before posting, so at most one repeat
     * chain is queued from here.
     */
    public final Handler repeatHandler = new Handler();

    @Override
    public View onCreateView(LayoutInflater inflater,
                             final ViewGroup root, Bundle savedInstanceState) {
        // The view is inflated without attaching it, because the fragment returns it and the
        // container attaches it.
        View view = inflater.inflate(R.layout.fragment_remote, root, false);
        // Each required view is looked up in turn, and the binding is built only when all of them
        // are found. The first lookup that returns null falls through to the else branch that
        // records its name, and the exception after the chain reports that name.
        PressureButton remoteBothDown = (PressureButton) view.findViewById(R.id.remote_both_down);
        String missingId;
        if (remoteBothDown != null) {
            PressureButton remoteBothUp = (PressureButton) view.findViewById(R.id.remote_both_up);
            if (remoteBothUp != null) {
                View remoteLeft = view.findViewById(R.id.remote_left);
                if (remoteLeft != null) {
                    PressureButton remoteLeftDown = (PressureButton) view.findViewById(R.id.remote_left_down);
                    if (remoteLeftDown != null) {
                        TextView remoteLeftLabel = (TextView) view.findViewById(R.id.remote_left_label);
                        if (remoteLeftLabel != null) {
                            TextView remoteLeftPressure = (TextView) view.findViewById(R.id.remote_left_pressure);
                            if (remoteLeftPressure != null) {
                                TextView remoteLeftUnits = (TextView) view.findViewById(R.id.remote_left_units);
                                if (remoteLeftUnits != null) {
                                    PressureButton remoteLeftUp = (PressureButton) view.findViewById(R.id.remote_left_up);
                                    if (remoteLeftUp != null) {
                                        RecyclerView remotePresetList = (RecyclerView) view.findViewById(R.id.remote_preset_list);
                                        if (remotePresetList != null) {
                                            View remoteRight = view.findViewById(R.id.remote_right);
                                            if (remoteRight != null) {
                                                PressureButton remoteRightDown = (PressureButton) view.findViewById(R.id.remote_right_down);
                                                if (remoteRightDown != null) {
                                                    TextView remoteRightLabel = (TextView) view.findViewById(R.id.remote_right_label);
                                                    if (remoteRightLabel != null) {
                                                        TextView remoteRightPressure = (TextView) view.findViewById(R.id.remote_right_pressure);
                                                        if (remoteRightPressure != null) {
                                                            TextView remoteRightUnits = (TextView) view.findViewById(R.id.remote_right_units);
                                                            if (remoteRightUnits != null) {
                                                                PressureButton remoteRightUp = (PressureButton) view.findViewById(R.id.remote_right_up);
                                                                if (remoteRightUp != null) {
                                                                    View remoteStatus = view.findViewById(R.id.remote_status);
                                                                    if (remoteStatus != null) {
                                                                        TextView remoteStatusActiveFault = (TextView) view.findViewById(R.id.remote_status_active_fault);
                                                                        if (remoteStatusActiveFault != null) {
                                                                            TextView remoteStatusConnection = (TextView) view.findViewById(R.id.remote_status_connection);
                                                                            if (remoteStatusConnection != null) {
                                                                                TextView remoteStatusCurrentPressure = (TextView) view.findViewById(R.id.remote_status_current_pressure);
                                                                                if (remoteStatusCurrentPressure != null) {
                                                                                    // The binding takes all nineteen views found above,
                                                                                    // and the root view must be a ConstraintLayout or
                                                                                    // the cast fails.
                                                                                    binding = new RemoteBinding((ConstraintLayout) view, remoteBothDown,
                                                                                            remoteBothUp, remoteLeft, remoteLeftDown, remoteLeftLabel, remoteLeftPressure,
                                                                                            remoteLeftUnits, remoteLeftUp, remotePresetList, remoteRight, remoteRightDown,
                                                                                            remoteRightLabel, remoteRightPressure, remoteRightUnits, remoteRightUp, remoteStatus,
                                                                                            remoteStatusActiveFault, remoteStatusConnection, remoteStatusCurrentPressure);
                                                                                    // Look up the view model in this fragment's store, creating it if needed
                                                                                    ViewModelProvider.Factory factory = new ViewModelProvider.NewInstanceFactory();
                                                                                    // The store belongs to this fragment, so the model
                                                                                    // is scoped to it rather than to the activity.
                                                                                    ViewModelStore store = getViewModelStore();
                                                                                    // Local and anonymous classes have no canonical
                                                                                    // name, so the check that follows rejects them
                                                                                    // before a key is built.
                                                                                    String canonicalName = RemoteViewModel.class
                                                                                            .getCanonicalName();
                                                                                    if (canonicalName == null) {
                                                                                        throw new IllegalArgumentException("Local and anonymous classes can not be ViewModels");
                                                                                    }
                                                                                    // This prefix matches the key ViewModelProvider uses
                                                                                    // when asked for a class alone, so any default
                                                                                    // lookup of RemoteViewModel from this store returns
                                                                                    // the same instance.
                                                                                    String key = "androidx.lifecycle.ViewModelProvider.DefaultKey:" + canonicalName;
                                                                                    // An existing model stored under the default key is
                                                                                    // reused, so it outlives the view being recreated.
                                                                                    // Any model that was replaced is cleared, so it can
                                                                                    // release what it holds.
                                                                                    viewModel = new ViewModelProvider(store, factory).get(key, RemoteViewModel.class);
                                                                                    // The returned root is the view that onViewCreated
                                                                                    // then receives.
                                                                                    return binding.rootView;
                                                                                }
                                                                                missingId = "remoteStatusCurrentPressure";
                                                                            } else {
                                                                                missingId = "remoteStatusConnection";
                                                                            }
                                                                        } else {
                                                                            missingId = "remoteStatusActiveFault";
                                                                        }
                                                                    } else {
                                                                        missingId = "remoteStatus";
                                                                    }
                                                                } else {
                                                                    missingId = "remoteRightUp";
                                                                }
                                                            } else {
                                                                missingId = "remoteRightUnits";
                                                            }
                                                        } else {
                                                            missingId = "remoteRightPressure";
                                                        }
                                                    } else {
                                                        missingId = "remoteRightLabel";
                                                    }
                                                } else {
                                                    missingId = "remoteRightDown";
                                                }
                                            } else {
                                                missingId = "remoteRight";
                                            }
                                        } else {
                                            missingId = "remotePresetList";
                                        }
                                    } else {
                                        missingId = "remoteLeftUp";
                                    }
                                } else {
                                    missingId = "remoteLeftUnits";
                                }
                            } else {
                                missingId = "remoteLeftPressure";
                            }
                        } else {
                            missingId = "remoteLeftLabel";
                        }
                    } else {
                        missingId = "remoteLeftDown";
                    }
                } else {
                    missingId = "remoteLeft";
                }
            } else {
                missingId = "remoteBothUp";
            }
        } else {
            missingId = "remoteBothDown";
        }
        // For example, if remote_left_up is absent, missingId is "remoteLeftUp" and the message
        // reads "Missing required view with ID: remoteLeftUp".
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Presets are listed vertically, with a divider between rows.
        binding.remotePresetList.setLayoutManager(new LinearLayoutManager(getContext()));
        binding.remotePresetList.addItemDecoration(new DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL));

        // The first lambda handles taps with a two-step rule: an unselected preset is only
        // selected, and a second tap on the selected preset sends it. The second lambda opens the
        // preset editor for the given item.
        adapter = new PresetAdapter(item -> {
            if (item.getSelected()) {
                // Cancels the pending timeout so it cannot clear the selection after the preset
                // has been sent.
                presetHandler.removeCallbacksAndMessages(null);
                Pressure pressure = item.getPressure();
                // Each side is capped at the device's upper limit; for example, with limits.high
                // at 150, a preset left of 180 is sent as 150. The lower bound is not applied
                // here.
                int left = Math.min(pressure.left, Pressure.limits.high);
                int right = Math.min(pressure.right, Pressure.limits.high);
                Pressure newPressure = new Pressure(left, right);
                // Success and failure of the send are reported to the view model, which owns the
                // outcome.
                AppManager.setPressure(newPressure).subscribe(AppUtils.completionObserver(() -> {
                    viewModel.onPressureSent();
                }, (Throwable t) -> {
                    viewModel.onPressureSendError(t);
                }));
                // The sent preset stops being the pending selection and becomes the active one.
                adapter.setSelectedPreset(null);
                adapter.setActivePreset(item);
            } else {
                presetHandler.removeCallbacksAndMessages(null);
                adapter.setSelectedPreset(item);
                // A selection that is not confirmed with a second tap within three seconds is
                // cleared.
                presetHandler.postDelayed(() -> adapter.setSelectedPreset(null), 3000L);
            }
        }, item -> NavHostFragment.findNavController(this).navigate(new PresetEditAction(item)));

        binding.remotePresetList.setAdapter(adapter);

        // Registers the six buttons in PressureButton's static list, which enableButtons and
        // disableButtons iterate over.
        PressureButton.setButtons(new PressureButton[]{
                binding.remoteLeftUp, binding.remoteLeftDown, binding.remoteRightUp,
                binding.remoteRightDown, binding.remoteBothUp, binding.remoteBothDown
        });

        // The arguments are left and right step counts; for example, left-up is (+1, 0) and
        // both-down is (-1, -1).
        binding.remoteLeftUp.setOnClickListener((v) -> adjustPressure(+1, 0));
        binding.remoteLeftDown.setOnClickListener((v) -> adjustPressure(-1, 0));
        binding.remoteRightUp.setOnClickListener((v) -> adjustPressure(0, +1));
        binding.remoteRightDown.setOnClickListener((v) -> adjustPressure(0, -1));
        binding.remoteBothUp.setOnClickListener((v) -> adjustPressure(+1, +1));
        binding.remoteBothDown.setOnClickListener((v) -> adjustPressure(-1, -1));

        // Returning true from startRepeat consumes the long press, so releasing the button does
        // not also fire the single-step click.
        binding.remoteLeftUp.setOnLongClickListener((v) -> startRepeat(binding.remoteLeftUp));
        binding.remoteLeftDown.setOnLongClickListener((v) -> startRepeat(binding.remoteLeftDown));
        binding.remoteRightUp.setOnLongClickListener((v) -> startRepeat(binding.remoteRightUp));
        binding.remoteRightDown.setOnLongClickListener((v) -> startRepeat(binding.remoteRightDown));
        binding.remoteBothUp.setOnLongClickListener((v) -> startRepeat(binding.remoteBothUp));
        binding.remoteBothDown.setOnLongClickListener((v) -> startRepeat(binding.remoteBothDown));

        // Every observer is tied to the view lifecycle, so all of them are removed when the view
        // is destroyed and re-added when it is recreated.
        viewModel.connectionState.observe(getViewLifecycleOwner(), this::onConnectionStateChanged);
        viewModel.firmwareVersion.observe(getViewLifecycleOwner(), this::checkFirmware);

        viewModel.faults.observe(getViewLifecycleOwner(), this::showErrors);

        viewModel.currentPressure.observe(getViewLifecycleOwner(), this::showCurrentPressure);
        if (viewModel.pressure.getValue() == null) {
            viewModel.pressure.setValue(null);
        }
        // pressure holds the value reported by the device; null means it is unknown, and in that
        // case the buttons are disabled.
        viewModel.pressure.observe(getViewLifecycleOwner(), this::updatePressureState);
        // requestedPressure holds the value the user is composing, shown at once before anything
        // is sent.
        viewModel.requestedPressure.observe(getViewLifecycleOwner(), this::updatePressureText);
        // Limits are copied into the static Pressure.limits, which the preset clamp reads.
        viewModel.limits.observe(getViewLifecycleOwner(), this::setLimits);

        viewModel.presets.observe(getViewLifecycleOwner(), this::showPresets);

        // Reload the presets when the preset screen reports success
        SavedStateHandle handle = NavHostFragment.findNavController(this).getCurrentBackStackEntry().getSavedStateHandle();
        // The cached LiveData is reused if one exists, so the same key does not end up with two
        // live objects. A value already saved under the key becomes the initial value, so a
        // result posted before this observer was attached is not lost.
        LiveData<Boolean> data = handle.getLiveData("key_preset_success");
        // A true result, for example after a preset is saved in the editor, reloads the list from
        // the view model.
        data.observe(getViewLifecycleOwner(), success -> {
            if (success) {
                viewModel.loadPresets();
            }
        });
    }

    @Override
    public void onStop() {
        // The pressure values are cleared, so observers that become active again start from null
        // until the device reports fresh values.
        viewModel.requestedPressure.setValue(null);
        viewModel.pressure.setValue(null);
        viewModel.currentPressure.setValue(null);
        // Stops the view model before the fault subscription is disposed; onConnectionStateChanged
        // recreates that subscription on the next manifold connection.
        viewModel.stop();
        Disposable disposable = viewModel.faultsDisposable;
        if (disposable != null) {
            disposable.dispose();
        }
        super.onStop();
    }

    @Override
    public void onStart() {
        super.onStart();
        Context context = requireContext();
        String defaultValue = getString(R.string.unit_psi);
        // The unit is read from the "units" preference, falling back to the PSI label string when
        // none is stored.
        String units = PreferenceManager.getDefaultSharedPreferences(context).getString("units", defaultValue);
        binding.remoteLeftUnits.setText(units);
        binding.remoteRightUnits.setText(units);
        // Only a stored value equal to the PSI label selects PSI; any other string selects BAR.
        // This global setting affects how every Pressure formats itself.
        Pressure.unit = TextUtils.equals(units, defaultValue) ?
                PressureUnit.PSI :
                PressureUnit.BAR;
        // Starts the view model only after the unit is set, so values that arrive afterwards are
        // formatted in the chosen unit.
        viewModel.start();
    }

    /**
     * A null list hides the fault line. A non-null list is turned into text asynchronously, and an
     * empty description leaves the line's visibility and text unchanged.
     */
    public final void showErrors(List<ErrorInfo> errors) {
        if (errors != null) {
            AppUtils.describeFaults(requireContext(), errors)
                    .subscribe(AppUtils.resultObserver(s -> {
                        if (!TextUtils.isEmpty(s)) {
                            binding.remoteStatusActiveFault.setVisibility(View.VISIBLE);
                            binding.remoteStatusActiveFault.setText(s);
                        }
                    }));
        } else {
            binding.remoteStatusActiveFault.setVisibility(View.GONE);
        }
    }

    /**
     * Hidden both for null and for Pressure.EMPTY; otherwise both sides are shown with the current
     * unit label, using the screen's format string.
     */
    public final void showCurrentPressure(Pressure pressure) {
        if (pressure != null && !Pressure.EMPTY.equals(pressure)) {
            binding.remoteStatusCurrentPressure.setVisibility(View.VISIBLE);
            String unit = getString(Pressure.unit.getLabelRes());
            binding.remoteStatusCurrentPressure.setText(getString(R.string.remote_current_pressure_format,
                    pressure.formatLeft(), pressure.formatRight(), unit));
        } else {
            binding.remoteStatusCurrentPressure.setVisibility(View.GONE);
        }
    }

    /**
     * A null list empties the adapter. Otherwise each preset gets its display name before the list
     * replaces the adapter contents.
     */
    public final void showPresets(List<Preset> presets) {
        if (presets == null) {
            adapter.presets.clear();
            adapter.notifyDataSetChanged();
            return;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(requireContext());
        // fromIterable emits synchronously on subscribe, so every name is set before dispose runs
        // and before the list reaches the adapter. The name is read from the key formed by the
        // device name plus the preset's name key, falling back to the preset's default name
        // string.
        Observable.fromIterable(presets)
                .subscribe(item -> {
                    item.presetName = prefs.getString(
                            AppUtils.getDeviceName() + item.getNameKey(),
                            getString(item.defaultName())
                    );
                })
                .dispose();
        adapter.presets.clear();
        adapter.presets.addAll(presets);
        adapter.notifyDataSetChanged();
    }

    /**
     * Cancels any running repeat before starting a new one for this button, so switching buttons
     * never leaves two repeats running. Returns true so the long press counts as handled.
     */
    public final boolean startRepeat(PressureButton button) {
        repeatHandler.removeCallbacksAndMessages(null);
        repeatHandler.post(new RepeatPressRunnable(repeatHandler, button));
        return true;
    }

    /**
     * Does nothing while the view model has no target pressure. Otherwise it shows the adjusted
     * value at once and sends it only after a second with no further taps.
     */
    public final void adjustPressure(int leftDelta, int rightDelta) {
        Pressure pressure = viewModel.getTargetPressure();
        if (pressure != null) {
            // adjust is given the current side value and its step; a zero step is passed through
            // adjust like any other.
            Pressure newPressure = new Pressure(
                    pressure.adjust(pressure.left, leftDelta),
                    pressure.adjust(pressure.right, rightDelta)
            );

            // The new value is published through requestedPressure, whose observer updates the
            // pressure text before any send.
            viewModel.requestedPressure.setValue(newPressure);

            // Send the request once the buttons have been idle for a second
            pressureHandler.removeCallbacksAndMessages(null);
            // For example, three left-up taps within a second produce three displayed values but a
            // single send, one second after the last tap.
            pressureHandler.postDelayed(() -> {
                Pressure current = viewModel.pressure.getValue();
                // Nothing is sent while the device pressure is unknown, for example after
                // reconnecting or stopping, which cleared it.
                if (current != null) {
                    // The target is read again when the send runs rather than reusing newPressure,
                    // so the send reflects the view model's state at that moment.
                    AppManager.setPressure(viewModel.getTargetPressure()).subscribe(AppUtils.completionObserver(() -> {
                        viewModel.onPressureSent();
                    }, (Throwable t) -> {
                        viewModel.onPressureSendError(t);
                    }));
                    // Once a manual value is sent, no preset is shown as active or selected.
                    adapter.setActivePreset(null);
                    adapter.setSelectedPreset(null);
                }
            }, 1000L);
        }
    }

    public final void checkFirmware(FirmwareInfo firmware) {
        // Any version below this threshold shows a dialog that cannot be dismissed by tapping
        // outside it. Yes opens the update screen and No simply closes the dialog. The check runs
        // on every firmwareVersion emission.
        if (firmware.version < 20201802) {
            AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
            builder.setTitle(R.string.firmware_update_title);
            builder.setMessage(R.string.firmware_update_message);
            builder.setPositiveButton(android.R.string.yes, ((dialog, which) -> {
                NavHostFragment.findNavController(this).navigate(R.id.nav_update, null, null);
            }));
            builder.setNegativeButton(android.R.string.no, null);
            builder.setCancelable(false);
            builder.show();
        }
    }

    /**
     * Each state sets the status text, whether tapping the status area does anything, and whether
     * the controls are usable.
     */
    public final void onConnectionStateChanged(ConnectionState connectionState) {
        switch (connectionState) {
            // On a manifold connection, status and pressure notifications are enabled first, and
            // the streams that depend on them are then attached.
            case CONNECTED_MANIFOLD: {
                binding.remoteStatusConnection.setText(
                        getString(R.string.remote_status_format_connected, AppUtils.getDeviceName())
                );
                binding.remoteStatus.setOnClickListener(null);

                // Subscribe to status notifications
                DeviceRepository.instance.statusListener = new PressureListener();
                Single<Boolean> statusRequest = DeviceRepository.instance.setNotification(
                        DeviceRepository.instance.getConnection(),
                        DeviceRepository.PRIMARY_SERVICE,
                        DeviceRepository.STATUS_CHARACTERISTIC
                );
                // The subject is assigned to AppManager.statusSubject before it subscribes, and it
                // starts with a zeroed array holding one byte per StatusFlag. Its readers
                // therefore get a value before the first notification arrives.
                statusRequest.flatMapObservable(DeviceRepository::observeStatus)
                        .subscribe(AppManager.statusSubject = BehaviorSubject.createDefault(new byte[StatusFlag.values().length]));

                // Subscribe to pressure notifications
                DeviceRepository.instance.pressureListener = new PressureListener();
                Single<Boolean> pressureRequest = DeviceRepository.instance.setNotification(
                        DeviceRepository.instance.getConnection(),
                        DeviceRepository.PRIMARY_SERVICE,
                        DeviceRepository.PRESSURE_CHARACTERISTIC
                );
                // The pressure subject starts with four zero bytes. The parsePressure subscription
                // below receives that default immediately, before any notification.
                pressureRequest.flatMapObservable(DeviceRepository::observePressure)
                        .subscribe(AppManager.pressureSubject = BehaviorSubject.createDefault(new byte[4]));

                // Any earlier fault subscription is disposed before it is replaced, so repeated
                // connections do not stack subscribers.
                Disposable faultsDisposable = viewModel.faultsDisposable;
                if (faultsDisposable != null) {
                    faultsDisposable.dispose();
                }
                // postValue hands each fault list to the main thread, where showErrors observes
                // it.
                viewModel.faultsDisposable = AppManager.observeFaults()
                        .subscribe(viewModel.faults::postValue, error -> viewModel.onFaultsError(error));

                // The pressure subscription is replaced the same way; parsed values go to
                // onPressureUpdate and stream errors go to onDeviceError.
                Disposable pressureDisposable = viewModel.pressureDisposable;
                if (pressureDisposable != null) {
                    pressureDisposable.dispose();
                }
                viewModel.pressureDisposable = AppManager.pressureSubject.map(AppManager::parsePressure)
                        .subscribe(value -> viewModel.onPressureUpdate(value),
                                error -> viewModel.onDeviceError(error));

                // The firmware version is read once per connection, and its emission triggers
                // checkFirmware.
                AppManager.readFirmwareVersion().subscribe(AppUtils.resultObserver(
                        viewModel.firmwareVersion::postValue,
                        error -> viewModel.onDeviceError(error)));

                // Reads the configured pressure and parses it with the same parser used for
                // notifications.
                DeviceRepository.instance.read(
                        DeviceRepository.CONFIG_SERVICE,
                        DeviceRepository.PRESSURE_CONFIG_CHARACTERISTIC
                ).map(AppManager::parsePressure).subscribe(AppUtils.resultObserver(
                        value -> viewModel.onPressureRead(value),
                        error -> viewModel.onPressureReadError(error)));

                // Reads the device limits, which reach Pressure.limits through the limits observer
                // and setLimits.
                DeviceRepository.instance.read(
                        DeviceRepository.CONFIG_SERVICE,
                        DeviceRepository.LIMITS_CHARACTERISTIC
                ).map(AppManager::parsePressureLimits).subscribe(AppUtils.resultObserver(
                        viewModel.limits::postValue,
                        error -> viewModel.onLimitsReadError(error)));

                // Presets are loaded and the controls enabled last, once all the requests above
                // have been issued.
                viewModel.loadPresets();
                enableButtons();
                break;
            }
            // While reconnecting, the controls are disabled and both pressures are cleared, so the
            // screen shows the empty placeholder until data returns.
            case RECONNECTING: {
                disableButtons();
                binding.remoteStatusConnection.setText(
                        getString(R.string.remote_status_format_reconnecting, AppUtils.getDeviceName())
                );
                binding.remoteStatus.setOnClickListener(null);
                viewModel.pressure.setValue(null);
                viewModel.currentPressure.setValue(null);
                break;
            }
            // An unknown device is handled like a disconnect: the controls are disabled, and
            // tapping the status area opens the device list.
            case CONNECTED_UNKNOWN:
            case DISCONNECTED: {
                disableButtons();
                binding.remoteStatusConnection.setText(R.string.remote_status_disconnected);
                binding.remoteStatus.setOnClickListener((v) -> {
                    NavHostFragment.findNavController(this).navigate(R.id.nav_devices, null, null);
                });
                break;
            }
            // A device in bootloader mode goes straight to the update screen, without changing any
            // state on this screen.
            case CONNECTED_BOOTLOADER: {
                NavHostFragment.findNavController(this).navigate(
                        R.id.nav_update,
                        null,
                        null
                );
                break;
            }
        }
    }

    /**
     * Null is ignored, so clearing requestedPressure leaves the last text in place;
     * updatePressureState handles the empty display instead.
     */
    public final void updatePressureText(Pressure pressure) {
        if (pressure != null) {
            binding.remoteLeftPressure.setText(pressure.formatLeft());
            binding.remoteRightPressure.setText(pressure.formatRight());
        }
    }

    /**
     * Enables or disables the controls based on whether the device pressure is known, and shows
     * either both values or the empty placeholder.
     */
    public final void updatePressureState(Pressure pressure) {
        if (pressure == null) {
            disableButtons();
            binding.remoteLeftPressure.setText(R.string.remote_pressure_empty);
            binding.remoteRightPressure.setText(R.string.remote_pressure_empty);
        } else {
            enableButtons();
            binding.remoteLeftPressure.setText(pressure.formatLeft());
            binding.remoteRightPressure.setText(pressure.formatRight());
        }
    }

    /**
     * A null value keeps the previous limits. Otherwise the static limits are replaced for every
     * Pressure user, including the preset clamp.
     */
    public final void setLimits(PressureLimits limits) {
        if (limits == null) {
            return;
        }
        Pressure.limits = limits;
    }

    /**
     * Unlocks preset taps through the adapter flag and each registered pressure button;
     * fromIterable runs synchronously, so every button is updated before dispose.
     */
    public final void enableButtons() {
        adapter.enabled = true;
        Observable.fromIterable(PressureButton.buttons)
                .subscribe(ButtonEnabler.INSTANCE)
                .dispose();
    }

    /**
     * The counterpart of enableButtons: it blocks preset taps and disables every registered
     * pressure button in the same synchronous pass.
     */
    public final void disableButtons() {
        adapter.enabled = false;
        Observable.fromIterable(PressureButton.buttons)
                .subscribe(ButtonDisabler.INSTANCE)
                .dispose();
    }

}
