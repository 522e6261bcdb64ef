/*
 * Lists nearby Bluetooth devices, connects to the one the user taps, and then routes to an update
 * or remote screen or offers recovery dialogs. The view model's LiveData streams carry scan
 * results, connection results, firmware versions, errors and reset progress, and the observers set
 * up after view creation turn each into view changes, dialogs or navigation. refreshDevices is the
 * central dispatcher: it reads the repository's connection state and either scans, restores, reads
 * the firmware or navigates. The fields scanning, retryCount and restartNeeded are shared across
 * these callbacks and decide which branch or dialog each later event takes.
 */
package com.garrivel.wirelessair.ui.devices;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStore;
import androidx.navigation.fragment.NavHostFragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import shared.support.app.util.AppUtils;

import com.garrivel.wirelessair.R;
import com.welie.blessed.BluetoothCentral;
import com.welie.blessed.BluetoothPeripheral;

import core.wireless.control.ConnectionState;
import core.wireless.control.data.AppManager;
import core.wireless.control.data.DeviceRepository;
import core.wireless.control.data.ScanFilter;
import core.wireless.control.databinding.DevicesBinding;
import core.wireless.control.ui.devices.DeviceListAdapter;
import core.wireless.control.ui.devices.DevicesFragmentArgs;
import core.wireless.control.ui.devices.DevicesViewModel;

import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.disposables.Disposable;

/**
 * Fragment state lives in public fields that the click handler, the LiveData observers and
 * refreshDevices all read and write on the main thread.
 */
public class DevicesFragment extends Fragment {
    /**
     * Obtained from the fragment's own ViewModelStore in onCreateView, so it is reused across view
     * re-creation while the fragment stays in that store.
     */
    public DevicesViewModel viewModel;
    /**
     * Built once every required view in the layout has been found; every later view access in this
     * class goes through it.
     */
    public DevicesBinding binding;

    /**
     * Created in onViewCreated and cleared by startScan before each scan, so startScan must not
     * run before onViewCreated.
     */
    public DeviceListAdapter adapter;

    /** Set once a scan or connection has been started since the fragment was resumed. */
    public boolean scanning;
    /** Connection retry count. */
    public int retryCount;
    /** If true, tell the user the entire APP needs to be restarted. */
    public boolean restartNeeded;
    /**
     * Holds the MyDeviceType navigation argument, or the quoted default; refreshDevices compares
     * it against "Remote" and passes it to startScan when disconnected.
     */
    public String deviceType;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // The view is not attached here because the fragment manager attaches the returned root to
        // the container itself.
        View view = inflater.inflate(R.layout.fragment_devices, container, false);
        Group connectGroup = (Group) view.findViewById(R.id.device_connect_group);
        String missingId;
        // The thirteen lookups are nested in a fixed order, and the first one that returns null
        // decides which ID appears in the exception below.
        if (connectGroup != null) {
            TextView connectText = (TextView) view.findViewById(R.id.device_connect_text);
            if (connectText != null) {
                ProgressBar connectThrobber = (ProgressBar) view.findViewById(R.id.device_connect_throbber);
                if (connectThrobber != null) {
                    TextView header = (TextView) view.findViewById(R.id.device_header);
                    if (header != null) {
                        View headerDivider = view.findViewById(R.id.device_header_divider);
                        if (headerDivider != null) {
                            RecyclerView list = (RecyclerView) view.findViewById(R.id.device_list);
                            if (list != null) {
                                SwipeRefreshLayout listRefresh = (SwipeRefreshLayout) view.findViewById(R.id.device_list_refresh);
                                if (listRefresh != null) {
                                    Group resetGroup = (Group) view.findViewById(R.id.device_reset_group);
                                    if (resetGroup != null) {
                                        TextView resetText = (TextView) view.findViewById(R.id.device_reset_text);
                                        if (resetText != null) {
                                            ProgressBar resetThrobber = (ProgressBar) view.findViewById(R.id.device_reset_throbber);
                                            if (resetThrobber != null) {
                                                Group scanGroup = (Group) view.findViewById(R.id.device_scan_group);
                                                if (scanGroup != null) {
                                                    TextView scanText = (TextView) view.findViewById(R.id.device_scan_text);
                                                    if (scanText != null) {
                                                        ProgressBar scanThrobber = (ProgressBar) view.findViewById(R.id.device_scan_throbber);
                                                        if (scanThrobber != null) {
                                                            // Only reached when all thirteen child views exist,
                                                            // so every binding field is non-null from here on.
                                                            binding = new DevicesBinding((ConstraintLayout) view, connectGroup, connectText,
                                                                    connectThrobber, header, headerDivider, list, listRefresh, resetGroup,
                                                                    resetText, resetThrobber, scanGroup, scanText, scanThrobber);

                                                            // Get the view model from the fragment's store, creating it if needed
                                                            ViewModelProvider.Factory factory = new ViewModelProvider.NewInstanceFactory();
                                                            ViewModelStore store = getViewModelStore();
                                                            String canonicalName = DevicesViewModel.class.getCanonicalName();
                                                            // getCanonicalName returns null for local and
                                                            // anonymous classes, which cannot serve as a stable
                                                            // store key.
                                                            if (canonicalName == null) {
                                                                throw new IllegalArgumentException("Local and anonymous classes can not be ViewModels");
                                                            }
                                                            // This key has the same form that
                                                            // ViewModelProvider.get(Class) builds by default, so
                                                            // it returns the same instance any other default
                                                            // lookup of this class in this store would.
                                                            String key = "androidx.lifecycle.ViewModelProvider.DefaultKey:" + canonicalName;
                                                            viewModel = new ViewModelProvider(store, factory).get(key, DevicesViewModel.class);
                                                            // The root is the inflated layout, cast to
                                                            // ConstraintLayout when the binding was built.
                                                            return binding.rootView;
                                                        }
                                                        missingId = "deviceScanThrobber";
                                                    } else {
                                                        missingId = "deviceScanText";
                                                    }
                                                } else {
                                                    missingId = "deviceScanGroup";
                                                }
                                            } else {
                                                missingId = "deviceResetThrobber";
                                            }
                                        } else {
                                            missingId = "deviceResetText";
                                        }
                                    } else {
                                        missingId = "deviceResetGroup";
                                    }
                                } else {
                                    missingId = "deviceListRefresh";
                                }
                            } else {
                                missingId = "deviceList";
                            }
                        } else {
                            missingId = "deviceHeaderDivider";
                        }
                    } else {
                        missingId = "deviceHeader";
                    }
                } else {
                    missingId = "deviceConnectThrobber";
                }
            } else {
                missingId = "deviceConnectText";
            }
        } else {
            missingId = "deviceConnectGroup";
        }
        // Reached only when a lookup failed; for example, if just the scan throbber is absent, the
        // message ends in "deviceScanThrobber".
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // A vertical linear list with a divider between rows.
        binding.deviceList.setLayoutManager(new LinearLayoutManager(getContext()));
        binding.deviceList.addItemDecoration(
                new DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL));

        // Tapping a device row starts the connect flow for that device.
        adapter = new DeviceListAdapter(device -> {
            // A tap while a connection is already in progress is ignored, so two connects never
            // overlap.
            if (viewModel.isConnecting()) {
                return;
            }
            // Setting this makes a later refreshDevices in the manifold state read the firmware
            // version instead of starting a new scan.
            scanning = true;
            binding.deviceConnectText.setText(getString(
                    R.string.devices_connecting_format, device.getName()));
            // Remembered so that Retry in the error dialogs and a finished reset can refresh this
            // same device.
            viewModel.deviceAddress = device.getAddress();
            // Hiding the list and showing the connecting group goes through LiveData, so the
            // visibility observers below do the actual view changes.
            viewModel.listVisible.setValue(false);
            viewModel.connectingVisible.setValue(true);
            // Ending the scan subscription stops new scan results from replacing the list while
            // the connection runs.
            Disposable scanDisposable = viewModel.scanDisposable;
            if (scanDisposable != null) {
                scanDisposable.dispose();
            }
            // Connect, then read the device info; retried up to two times
            Single<BluetoothPeripheral> connection = DeviceRepository.connect(device).andThen(Single.defer(() -> DeviceRepository.readDeviceInfo(device)));
            // Two retries means up to three attempts in all, before the error reaches
            // viewModel.onError.
            connection.retry(2L).subscribe(AppUtils.resultObserver(result -> viewModel.onConnected(result),
                    error -> viewModel.onError(error)));
        });
        binding.deviceList.setAdapter(adapter);

        viewModel.error.observe(getViewLifecycleOwner(), event -> {
            // The connection is cleared for every error event, including types that fall to the
            // default branch and show no dialog.
            viewModel.clearConnection();

            AlertDialog.Builder builder;

            // Each handled error type builds one dialog; the default branch returns before any
            // dialog is shown.
            switch (event.type) {
                case SCAN_FAILED:
                    // Before any reset has finished, a scan failure offers a reset; after one has
                    // finished, only a restart message is shown.
                    if (!restartNeeded) {
                        // Ask if the user wants to reset the device
                        builder = new AlertDialog.Builder(requireContext());
                        builder.setTitle(R.string.devices_error_scan_title);
                        builder.setMessage(R.string.devices_error_scan_reset);
                        builder.setPositiveButton(R.string.devices_error_button_reset, (di, which) ->
                                viewModel.reset());
                        builder.setNegativeButton(android.R.string.cancel, null);
                    } else {
                        // Tell the user to restart the app
                        builder = new AlertDialog.Builder(requireContext());
                        builder.setTitle(R.string.devices_error_scan_title);
                        builder.setMessage(R.string.devices_error_scan_restart);
                    }
                    break;
                case CONNECT_REFUSED:
                case CONNECT_LOST:
                    // With retryCount 0 or 1 the user gets Retry; for example, after two Retry
                    // taps retryCount is 2, so the next refusal or loss offers a reset instead.
                    if (retryCount >= 2) {
                        if (!restartNeeded) {
                            // Ask if the user wants to reset the device
                            builder = new AlertDialog.Builder(requireContext());
                            builder.setTitle(R.string.devices_error_connect_title);
                            builder.setMessage(R.string.devices_error_connect_reset);
                            builder.setPositiveButton(R.string.devices_error_button_reset, (di, which) -> {
                                // Resetting starts the retry budget over, so the next failure
                                // offers Retry again.
                                retryCount = 0;
                                viewModel.reset();
                            });
                            builder.setNegativeButton(android.R.string.cancel, null);
                        } else {
                            // Tell the user to restart the app
                            builder = new AlertDialog.Builder(requireContext());
                            builder.setTitle(R.string.devices_error_connect_title);
                            builder.setMessage(R.string.devices_error_connect_restart);
                        }
                    } else {
                        // Ask the user to retry the connection
                        builder = new AlertDialog.Builder(requireContext());
                        builder.setTitle(R.string.devices_error_connect_title);
                        builder.setMessage(R.string.devices_error_connect_message);
                        builder.setPositiveButton(R.string.devices_error_button_retry, (di, which) -> {
                            // Counting happens on the tap, before the refresh, so the next failure
                            // sees the raised count.
                            retryCount++;
                            refreshDevices(viewModel.deviceAddress);
                        });
                        builder.setNegativeButton(android.R.string.cancel, null);
                    }
                    break;
                case CONNECT_TIMEOUT:
                    // Timeouts share the same retry and reset rules as refused or lost
                    // connections, with their own titles and messages.
                    if (retryCount >= 2) {
                        if (!restartNeeded) {
                            // Ask if the user wants to reset the device
                            builder = new AlertDialog.Builder(requireContext());
                            builder.setTitle(R.string.devices_error_connect_timeout_title);
                            builder.setMessage(R.string.devices_error_connect_timeout_reset);
                            builder.setPositiveButton(R.string.devices_error_button_reset, (di, which) -> {
                                retryCount = 0;
                                viewModel.reset();
                            });
                            builder.setNegativeButton(android.R.string.cancel, null);
                        } else {
                            // Tell the user to restart the app
                            builder = new AlertDialog.Builder(requireContext());
                            builder.setTitle(R.string.devices_error_connect_timeout_title);
                            builder.setMessage(R.string.devices_error_connect_timeout_restart);
                        }
                    } else {
                        // Ask the user to retry the connection
                        builder = new AlertDialog.Builder(requireContext());
                        builder.setTitle(R.string.devices_error_connect_timeout_title);
                        builder.setMessage(R.string.devices_error_connect_timeout_message);
                        builder.setPositiveButton(R.string.devices_error_button_retry, (di, which) -> {
                            retryCount++;
                            refreshDevices(viewModel.deviceAddress);
                        });
                        builder.setNegativeButton(android.R.string.cancel, null);
                    }
                    break;
                default:
                    return;
            }

            // All error dialogs are non-cancelable; the restart variants also have no buttons, so
            // they stay open.
            builder.setCancelable(false);
            builder.show();
        });
        // Reset progress events show or hide the reset group and report failures.
        viewModel.bluetoothState.observe(getViewLifecycleOwner(), event -> {
            switch (event.type) {
                case RESET_STARTED:
                    binding.deviceResetGroup.setVisibility(View.VISIBLE);
                    break;
                // A reset that failed shows a dialog that has no buttons and cannot be cancelled.
                case RESET_FAILED_BT_OFF: {
                    binding.deviceResetGroup.setVisibility(View.GONE);

                    AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
                    builder.setTitle(R.string.devices_error_bluetooth_off_title);
                    builder.setMessage(R.string.devices_error_bluetooth_restart_phone);
                    builder.setCancelable(false);
                    builder.show();
                    break;
                }
                case RESET_FAILED_BT_ON: {
                    binding.deviceResetGroup.setVisibility(View.GONE);

                    AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
                    builder.setTitle(R.string.devices_error_bluetooth_on_title);
                    builder.setMessage(R.string.devices_error_bluetooth_restart_phone);
                    builder.setCancelable(false);
                    builder.show();
                    break;
                }
                case RESET_DONE:
                    // Latched once a reset has finished; this fragment never clears it, so later
                    // scan or connect failures show the restart dialogs.
                    restartNeeded = true;
                    binding.deviceResetGroup.setVisibility(View.GONE);
                    // After the reset the remembered device is looked up again, so its new state
                    // picks the next step.
                    refreshDevices(viewModel.deviceAddress);
                    break;
                default:
                    break;
            }
        });
        // The list and the scan group always share one visibility.
        viewModel.listVisible.observe(getViewLifecycleOwner(), visible -> {
            binding.deviceList.setVisibility(visible ? View.VISIBLE : View.GONE);
            binding.deviceScanGroup.setVisibility(visible ? View.VISIBLE : View.GONE);
        });
        viewModel.connectingVisible.observe(getViewLifecycleOwner(), visible -> {
            binding.deviceConnectGroup.setVisibility(visible ? View.VISIBLE : View.GONE);
        });
        // Each posted scan result list replaces the adapter's contents.
        viewModel.devices.observe(getViewLifecycleOwner(), adapter::setDevices);
        viewModel.connectedDevice.observe(getViewLifecycleOwner(), device -> {
            // Each connection is acted on once: a view made again on Back from the next screen
            // gets null, and neither leaves nor reads the firmware again by itself.
            if (device == null) {
                return;
            }
            // Clearing the value before acting on it is what keeps each connection from being
            // handled twice.
            viewModel.connectedDevice.setValue(null);
            // A device that needs an update skips the firmware read and goes straight to the
            // update screen.
            if (DeviceRepository.needsUpdate(device)) {
                viewModel.connectingVisible.setValue(false);
                // Navigate to the update screen
                NavHostFragment.findNavController(DevicesFragment.this).navigate(R.id.nav_update, null, null);
            } else {
                // The address is saved before refreshing; since the tap set scanning, a manifold
                // state here leads to the firmware read.
                AppUtils.saveDeviceAddress(getContext(), device.getAddress());
                refreshDevices(device.getAddress());
            }
        });
        // Fed by the firmware read in refreshDevices; it ends the connecting display and picks the
        // next screen.
        viewModel.firmwareVersion.observe(getViewLifecycleOwner(), firmware -> {
            // Read once, asked once: the same holds for the version as for the connection.
            if (firmware == null) {
                return;
            }
            viewModel.firmwareVersion.setValue(null);
            viewModel.connectingVisible.setValue(false);
            // For example, version 20201801 is below the threshold and asks about an update, while
            // 20201802 goes straight to the remote screen.
            if (firmware.version < 20201802) {
                // Ask if the user wants to update the firmware
                AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
                builder.setTitle(R.string.firmware_update_title);
                builder.setMessage(R.string.firmware_update_message);
                builder.setPositiveButton(android.R.string.yes, (di, br) ->
                        NavHostFragment.findNavController(DevicesFragment.this)
                                .navigate(R.id.nav_update, null, null));
                builder.setNegativeButton(android.R.string.no, (di, br) ->
                        NavHostFragment.findNavController(DevicesFragment.this)
                                .navigate(R.id.nav_remote, null, null));
                builder.setCancelable(false);
                builder.show();
            } else {
                // Navigate to the remote screen
                NavHostFragment.findNavController(DevicesFragment.this).navigate(R.id.nav_remote, null, null);
            }
        });
        // An external refresh request is handled as a refresh with no address, so the repository's
        // current state decides.
        viewModel.refreshEvent.observe(getViewLifecycleOwner(), event -> refreshDevices(null));

        // A pull-to-refresh always rescans for the manifold name, whatever deviceType holds, and
        // does nothing while a connection is in progress.
        binding.deviceListRefresh.setOnRefreshListener(() -> {
            if (!viewModel.isConnecting()) {
                viewModel.stopScan();
                startScan("Manifold");
            }
            // The spinner is stopped in both cases, since startScan shows progress through the
            // scan group instead.
            binding.deviceListRefresh.setRefreshing(false);
        });

        // requireArguments throws if the fragment was created without an arguments bundle.
        Bundle arguments = requireArguments();
        arguments.setClassLoader(DevicesFragmentArgs.class.getClassLoader());
        String myDeviceType;
        // A key that is present but holds null is rejected, while a missing key falls back to the
        // default.
        if (arguments.containsKey("MyDeviceType")) {
            myDeviceType = arguments.getString("MyDeviceType");
            if (myDeviceType == null) {
                throw new IllegalArgumentException("Argument \"MyDeviceType\" is marked as non-null but was passed a null value.");
            }
        } else {
            // The default keeps its quote marks, so it never equals "Remote" and startScan treats
            // it as an unmatched type.
            myDeviceType = "\"All\"";
        }
        // deviceType is set before onStart, so the first refreshDevices already sees it.
        deviceType = myDeviceType;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Each start begins a fresh first pass, so the bootloader and reconnecting branches act
        // again and the manifold branch scans rather than reading the firmware.
        scanning = false;
        refreshDevices(null);
    }

    @Override
    public void onStop() {
        // The scan is stopped before the fragment finishes stopping, so no scan keeps running
        // while the fragment is stopped.
        viewModel.stopScan();

        super.onStop();
    }

    /**
     * Scan, connect or navigate depending on the state of the given (or current) device.
     */
    public final void refreshDevices(String address) {
        // An empty or null address uses the repository's current state; otherwise the state of the
        // device found for that address. The state then picks one of five branches, and any
        // other value does nothing.
        ConnectionState state = TextUtils.isEmpty(address) ? DeviceRepository.currentState()
                : DeviceRepository.stateOf(DeviceRepository.instance.findDevice(address));
        // Only the bootloader and disconnected branches assign this and break to the startScan
        // call at the end; every other branch returns.
        String scanType;
        switch (state) {
            case CONNECTED_BOOTLOADER:
                // The first pass in the bootloader starts a full scan and sets scanning. A second
                // pass before the next resume goes to the update screen instead.
                if (scanning) {
                    // Navigate to the update screen
                    NavHostFragment.findNavController(this).navigate(R.id.nav_update, null, null);
                    return;
                }

                // The flag is set before the scan starts, so the next pass in this state navigates
                // instead.
                scanning = true;
                scanType = "All";
                break;
            case CONNECTED_MANIFOLD:
                // Once a scan or connection has started, a connection reads the firmware version
                // instead of scanning again. The result or error is pushed into the view model's
                // firmwareVersion or error stream.
                if (scanning) {
                    AppManager.readFirmwareVersion().subscribe(AppUtils.resultObserver(
                            viewModel.firmwareVersion::postValue, viewModel::onError));
                    return;
                }

                scanning = true;
                // A remote device type scans for the remote name with the remote text; any other
                // type scans for the manifold.
                if ("Remote".equals(deviceType)) {
                    startScan("Remote");
                    binding.deviceScanText.setText(R.string.remote_scanning);
                    return;
                }
                startScan("Manifold");
                binding.deviceScanText.setText(R.string.devices_scanning);
                return;
            case CONNECTED_UNKNOWN: {
                // This state restores the repository. It does not touch scanning, so every call in
                // this state restores again.
                DeviceRepository.restore().subscribe(AppUtils.completionObserver(() -> viewModel.onRestored(),
                        error -> viewModel.onRestoreError(error)));
                // The scanning text is shown while the restore runs; onRestored or onRestoreError
                // in the view model reports the outcome.
                binding.deviceScanText.setText(R.string.devices_scanning);
                return;
            }
            case RECONNECTING:
                // This state acts only once per resume. It also stops silently unless the device type
                // is "Remote". The flag is still set either way, so later calls return at once.
                if (scanning) {
                    return;
                }

                scanning = true;
                if (!"Remote".equals(deviceType)) {
                    return;
                }
                // The old connection is cleared before the remote scan starts again.
                viewModel.clearConnection();
                startScan("Remote");
                binding.deviceScanText.setText(R.string.remote_scanning);
                return;
            case DISCONNECTED:
                if ("Remote".equals(deviceType)) {
                    binding.deviceScanText.setText(R.string.remote_scanning);
                } else {
                    binding.deviceScanText.setText(R.string.devices_scanning);
                }
                // This state scans with the navigation argument as the type. An unmatched value such
                // as the default "\"All\"" falls to the repository's default scan names in
                // startScan.
                scanType = deviceType;
                break;
            default:
                return;
        }
        startScan(scanType);
    }

    /**
     * Start the Bluetooth scan process.
     */
    public final void startScan(String scanType) {
        // Previous results are dropped from the adapter's list before the new scan posts any.
        adapter.devices.clear();
        viewModel.listVisible.setValue(true);

        // A fresh filter replaces the repository's scanner, so the subscription below sees only
        // this scan's results.
        DeviceRepository.instance.scanner = new ScanFilter();
        // Any type other than "Manifold" or "Remote" keeps the default names; for example, "All"
        // and the quoted default both scan for defaultScanNames.
        String[] names = DeviceRepository.defaultScanNames;
        switch (scanType) {
            case "Manifold":
                names = new String[]{DeviceRepository.MANIFOLD_NAME};
                break;
            case "Remote":
                names = new String[]{DeviceRepository.REMOTE_NAME};
                break;
            default:
                break;
        }
        BluetoothCentral central = DeviceRepository.instance.central;
        // The name list must be passed to the central in the call that starts it.
        central.scanForPeripheralsWithNames(names);
        // The subscription is kept in the view model so the click handler can dispose it before
        // connecting; postValue lets results arrive from any thread, and errors go to onError.
        viewModel.scanDisposable = DeviceRepository.instance.scanner.subscribe(viewModel.devices::postValue,
                error -> viewModel.onError(error));
    }
}
