package com.garrivel.wirelessair.ui.about;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import app.core.base.ConnectionState;
import app.core.base.DeviceInfo;
import app.core.base.connection.AppManager;
import app.core.base.databinding.FragmentAboutBinding;
import app.core.base.ui.about.AboutViewModel;

import b.n.a0;
import b.n.c0;
import b.n.x;
import b.n.y;
import b.n.z;

import com.garrivel.wirelessair.R;

import lib.async.util.callback.ResultCallback;

public class AboutFragment extends Fragment {

    public FragmentAboutBinding binding;
    public AboutViewModel viewModel;

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_about, container, false);

        // Привязка представлений разметки.
        String missingId;
        // Each view is looked up in turn; the first one absent from the layout sets missingId and
        // the inflation fails with its name instead of leaving a null field in the binding.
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
                                                    binding = new FragmentAboutBinding((ConstraintLayout) view, appVersion,
                                                            bootloaderVersion, callUs, contactUs, copyright, divider,
                                                            firmwareVersion, header, headerDivider, companyLogo, productLogo);

                                                    // Получение ViewModel из хранилища фрагмента.
                                                    y factory = new a0();
                                                    // The ViewModel is stored under a key made from its
                                                    // canonical class name, so this fragment reuses the
                                                    // same instance for as long as the store lives.
                                                    c0 store = d();
                                                    String canonicalName = AboutViewModel.class.getCanonicalName();
                                                    // Local and anonymous classes have no canonical name
                                                    // and therefore could not be given a key.
                                                    if (canonicalName == null) {
                                                        throw new IllegalArgumentException("Local and anonymous classes can not be ViewModels");
                                                    }
                                                    Class<AboutViewModel> viewModelClass = AboutViewModel.class;
                                                    String key = "androidx.lifecycle.ViewModelProvider.DefaultKey:" + canonicalName;
                                                    x model = store.a.get(key);
                                                    // A stored instance of the right class is reused,
                                                    // and a factory of the b0 type is handed it before
                                                    // reuse.
                                                    if (viewModelClass.isInstance(model)) {
                                                        if (factory instanceof b.n.b0) {
                                                            ((b.n.b0) factory).a(model);
                                                        }
                                                    } else {
                                                        model = factory instanceof z ? ((z) factory).a(key, AboutViewModel.class)
                                                                : factory.a(AboutViewModel.class);
                                                        // A different object stored under the same key is
                                                        // replaced and its onCleared is called, so it
                                                        // releases its resources.
                                                        x previous = store.a.put(key, model);
                                                        if (previous != null) {
                                                            previous.onCleared();
                                                        }
                                                    }
                                                    viewModel = (AboutViewModel) model;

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
        // Only reached when a required view is missing; missingId names the first absent view.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    @Override
    public void a(View view, Bundle savedInstanceState) {
        binding.aboutContactUs.setText(a(R.string.about_format_contact_us, a(R.string.about_contact_us)));
        binding.aboutCallUs.setText(a(R.string.about_format_call_us, a(R.string.about_call_us)));
        // The app version is a fixed string here and is not read from the package.
        binding.aboutAppVersion.setText(a(R.string.about_format_app_version, "0.2.18b17"));

        // Both observers are tied to the owner returned by s(), so they stop delivering once that
        // owner ends.
        viewModel.connectionState.a(s(), this::updateState);
        viewModel.deviceInfo.a(s(), deviceData -> {
            // A null device record shows the empty texts; the disconnected branch of updateState
            // posts exactly this null.
            if (deviceData == null) {
                binding.aboutFirmwareVersion.setText(R.string.about_firmware_version_empty);
                binding.aboutBootloaderVersion.setText(R.string.about_bootloader_version_empty);
            } else {
                binding.aboutFirmwareVersion.setText(a(R.string.about_format_firmware_version, deviceData.firmwareVersion));
                binding.aboutBootloaderVersion.setText(a(R.string.about_format_bootloader_version, deviceData.bootloaderVersion));
            }
        });
    }

    @Override
    public void z() {
        super.z();
        // Updates run only between z and A, and stopUpdates is called before the superclass so no
        // update arrives after the view stops.
        viewModel.startUpdates();
    }

    @Override
    public void A() {
        viewModel.stopUpdates();
        super.A();
    }

    public final void updateState(ConnectionState state) {
        // Состояния различаются по порядковому номеру.
        switch (state.ordinal()) {
            case 0:
                // State 0 leaves this screen for the update destination.
                NavHostFragment.a(this).a(R.id.nav_update, null, null);
                break;

            case 1:
                binding.aboutHeader.setText(R.string.menu_about);
                binding.aboutHeader.setOnClickListener(null);
                AboutViewModel model = viewModel;
                // On connection the device info is requested once; the result is posted into
                // deviceInfo and failures go to onRequestError.
                AppManager.getInstance().submit(ResultCallback.of(model.deviceInfo::b,
                        error -> model.onRequestError(error)));
                break;

            case 2:
            case 4:
                binding.aboutHeader.setText(a(R.string.header_format_disconnected, a(R.string.menu_about)));
                // While disconnected, tapping the header opens the device list; the other states
                // clear this listener.
                binding.aboutHeader.setOnClickListener(view -> NavHostFragment.a(this).
                        a(R.id.nav_devices, null, null));
                // Posting null clears the shown firmware and bootloader versions.
                viewModel.deviceInfo.b((DeviceInfo) null);
                break;

            case 3:
                binding.aboutHeader.setText(a(R.string.header_format_reconnecting, a(R.string.menu_about)));
                binding.aboutHeader.setOnClickListener(null);
                break;
        }
    }

}
