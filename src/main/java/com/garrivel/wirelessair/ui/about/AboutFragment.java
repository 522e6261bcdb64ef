/*
 * Builds the about screen and keeps it in step with the connection. onCreateView inflates the
 * layout, looks up each required child view, wraps them in a binding and then gets the view model
 * from this fragment's own store. onViewCreated fills the fixed contact and app version texts and
 * observes the view model's connection state and device info. onStart and onStop bracket the view
 * model's updates. Each state change goes through updateState, which navigates away, requests
 * device info or marks the header; the device info observer then shows firmware and bootloader
 * versions or their placeholders.
 */
package com.garrivel.wirelessair.ui.about;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStore;
import androidx.navigation.fragment.NavHostFragment;

import core.wireless.control.ConnectionState;
import core.wireless.control.data.AppManager;
import core.wireless.control.databinding.FragmentAboutBinding;
import core.wireless.control.ui.about.AboutViewModel;

import com.garrivel.wirelessair.R;

import shared.support.app.util.AppUtils;

public class AboutFragment extends Fragment {

    /**
     * Assigned only in onCreateView; onViewCreated and updateState dereference it, so they depend
     * on onCreateView having returned a view.
     */
    public FragmentAboutBinding binding;
    /**
     * Also set only in onCreateView, and only after the binding is complete, so a missing view
     * leaves it null.
     */
    public AboutViewModel viewModel;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_about, container, false);

        // Привязка представлений разметки.
        String missingId;
        // The lookups are nested in the same order as the binding constructor's arguments. The
        // first null stops the chain and stores its binding name, so only that view is reported.
        // For example, if the header is missing, missingId becomes "aboutHeader" and the two logos
        // are never looked up.
        TextView appVersion = (TextView) view.findViewById(R.id.about_app_version);
        if (appVersion != null) {
            TextView bootloaderVersion = (TextView) view.findViewById(R.id.about_bootloader_version);
            if (bootloaderVersion != null) {
                TextView callUs = (TextView) view.findViewById(R.id.about_call_us);
                if (callUs != null) {
                    TextView contactUs = (TextView) view.findViewById(R.id.about_contact_us);
                    if (contactUs != null) {
                        TextView copyright = (TextView) view.findViewById(R.id.about_copyright);
                        if (copyright != null) {
                            View divider = view.findViewById(R.id.about_divider);
                            if (divider != null) {
                                TextView firmwareVersion = (TextView) view.findViewById(R.id.about_firmware_version);
                                if (firmwareVersion != null) {
                                    TextView header = (TextView) view.findViewById(R.id.about_header);
                                    if (header != null) {
                                        View headerDivider = view.findViewById(R.id.about_header_divider);
                                        if (headerDivider != null) {
                                            ImageView companyLogo = (ImageView) view.findViewById(R.id.about_logo_airlift);
                                            if (companyLogo != null) {
                                                ImageView productLogo = (ImageView) view.findViewById(R.id.about_logo_wireless_air);
                                                if (productLogo != null) {
                                                    // The root view is cast to ConstraintLayout, so the
                                                    // layout's root element must be that class or the
                                                    // cast throws.
                                                    binding = new FragmentAboutBinding((ConstraintLayout) view, appVersion,
                                                            bootloaderVersion, callUs, contactUs, copyright, divider,
                                                            firmwareVersion, header, headerDivider, companyLogo, productLogo);

                                                    // Получение ViewModel из хранилища фрагмента.
                                                    ViewModelProvider.Factory factory = new ViewModelProvider.NewInstanceFactory();
                                                    ViewModelStore store = getViewModelStore();
                                                    // getCanonicalName returns null for local and
                                                    // anonymous classes, and such classes are rejected
                                                    // with the same message the default provider uses.
                                                    String canonicalName = AboutViewModel.class.getCanonicalName();
                                                    if (canonicalName == null) {
                                                        throw new IllegalArgumentException("Local and anonymous classes can not be ViewModels");
                                                    }
                                                    // This prefix plus the canonical name forms the
                                                    // default key, so a plain get of AboutViewModel from
                                                    // this store returns the same instance.
                                                    String key = "androidx.lifecycle.ViewModelProvider.DefaultKey:" + canonicalName;
                                                    // A stored instance of the right class is reused,
                                                    // and a factory of the OnRequeryFactory type is handed it before
                                                    // reuse.
                                                    // A different object stored under the same key is
                                                    // replaced and its onCleared is called, so it
                                                    // releases its resources.
                                                    viewModel = new ViewModelProvider(store, factory).get(key, AboutViewModel.class);

                                                    return binding.rootView;
                                                }
                                                missingId = "aboutLogoWirelessAir";
                                            } else {
                                                missingId = "aboutLogoAirlift";
                                            }
                                        } else {
                                            missingId = "aboutHeaderDivider";
                                        }
                                    } else {
                                        missingId = "aboutHeader";
                                    }
                                } else {
                                    missingId = "aboutFirmwareVersion";
                                }
                            } else {
                                missingId = "aboutDivider";
                            }
                        } else {
                            missingId = "aboutCopyright";
                        }
                    } else {
                        missingId = "aboutContactUs";
                    }
                } else {
                    missingId = "aboutCallUs";
                }
            } else {
                missingId = "aboutBootloaderVersion";
            }
        } else {
            missingId = "aboutAppVersion";
        }
        // Reached only after some lookup returned null; missingId then holds that view's binding
        // name.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Each label is a format string that takes another string resource as its argument, so the
        // text can change without touching the format.
        binding.aboutContactUs.setText(getString(R.string.about_format_contact_us, getString(R.string.about_contact_us)));
        binding.aboutCallUs.setText(getString(R.string.about_format_call_us, getString(R.string.about_call_us)));
        binding.aboutAppVersion.setText(getString(R.string.about_format_app_version, "0.2.18b17"));

        // Both observers are tied to the owner returned by getViewLifecycleOwner(), so they stop delivering once that
        // owner ends.
        viewModel.connectionState.observe(getViewLifecycleOwner(), this::updateState);
        // A null value means no device info is known, either before a read completes or after a
        // disconnect clears it, and both versions then show their empty texts.
        viewModel.deviceInfo.observe(getViewLifecycleOwner(), deviceData -> {
            if (deviceData == null) {
                binding.aboutFirmwareVersion.setText(R.string.about_firmware_version_empty);
                binding.aboutBootloaderVersion.setText(R.string.about_bootloader_version_empty);
            } else {
                binding.aboutFirmwareVersion.setText(getString(R.string.about_format_firmware_version, deviceData.firmwareVersion));
                binding.aboutBootloaderVersion.setText(getString(R.string.about_format_bootloader_version, deviceData.bootloaderVersion));
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Updates run only between onStart and onStop, and stop is called before the superclass so no
        // update arrives after the view stops.
        viewModel.start();
    }

    @Override
    public void onStop() {
        viewModel.stop();
        super.onStop();
    }

    /**
     * Called by the connection state observer for each value it delivers. Any state without a case
     * here leaves the screen unchanged.
     */
    public final void updateState(ConnectionState state) {
        switch (state) {
            // In the bootloader state this screen is left for the update destination, and no
            // header or device info change is made.
            case CONNECTED_BOOTLOADER:
                // The bootloader leaves this screen for the update destination.
                NavHostFragment.findNavController(this).navigate(R.id.nav_update, null, null);
                break;

            // Removes the click handler set for the disconnected states, then reads device info
            // from the device.
            case CONNECTED_MANIFOLD:
                binding.aboutHeader.setText(R.string.menu_about);
                binding.aboutHeader.setOnClickListener(null);
                // The result is delivered with postValue, which hands it to the main thread, where
                // the device info observer fills both version texts. A failed read goes to
                // onRequestError, and no value is posted.
                AppManager.readDeviceInfo().subscribe(AppUtils.resultObserver(viewModel.deviceInfo::postValue,
                        error -> viewModel.onRequestError(error)));
                break;

            // Both states are handled the same way: the header shows the disconnected format and,
            // when tapped, opens the devices destination.
            case CONNECTED_UNKNOWN:
            case DISCONNECTED:
                binding.aboutHeader.setText(getString(R.string.header_format_disconnected, getString(R.string.menu_about)));
                binding.aboutHeader.setOnClickListener(view -> NavHostFragment.findNavController(this).
                        navigate(R.id.nav_devices, null, null));
                // setValue runs synchronously on the main thread, where this observer callback
                // runs. Clearing the value makes the observer show both placeholders right away.
                viewModel.deviceInfo.setValue(null);
                break;

            // Only the header text and its click handler change here. The device info is kept, so
            // the last known versions stay on screen while reconnecting.
            case RECONNECTING:
                binding.aboutHeader.setText(getString(R.string.header_format_reconnecting, getString(R.string.menu_about)));
                binding.aboutHeader.setOnClickListener(null);
                break;
        }
    }

}
