/*
 * A preference screen that mirrors two device settings, duty cycle and bag type, and applies night
 * mode locally. The view model's connection state drives which preferences are enabled, the header
 * text and its click action. On a manifold connection both settings are read from the device and
 * posted to the view model, whose observers copy them into the list preferences. A user's pick is
 * written to the device but not stored: the list shows an in-flight summary until a value comes
 * back through those observers or a stored change restores the normal summary.
 */
package com.garrivel.wirelessair.ui.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.fragment.NavHostFragment;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;

import core.wireless.control.ConnectionState;
import core.wireless.control.PressureLimits;
import core.wireless.control.data.AppManager;
import core.wireless.control.data.DeviceRepository;
import core.wireless.control.ui.settings.SettingsViewModel;

import com.garrivel.wirelessair.R;

import shared.support.app.util.AppUtils;

public class SettingsFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Created in onCreateView, so it is null before that; onStart and the observers in
     * onViewCreated rely on that order.
     */
    public SettingsViewModel viewModel;

    public ListPreference dutyCyclePref;
    public ListPreference bagTypePref;
    /**
     * Created in onViewCreated; updateConnectionState dereferences it, which works because the
     * connection observer is registered only after this is assigned.
     */
    public HeaderHolder header;

    /**
     * The header TextView lives inside a list row, so it can appear after the title or click
     * listener is set. This holder keeps both and applies them whenever the row attaches.
     */
    public class HeaderHolder
            implements RecyclerView.OnChildAttachStateChangeListener {

        public String title;
        public View.OnClickListener clickListener;
        /**
         * Detaching leaves this set, so title and listener updates go to the most recently
         * attached header view.
         */
        public TextView headerView;

        @Override
        public void onChildViewAttachedToWindow(View view) {
            // Every row holding the header is bound as it attaches, so a row made or rebound
            // later shows the current title and listener, and updates go to it.
            if (view instanceof ViewGroup) {
                ViewGroup viewGroup = (ViewGroup) view;
                // Only direct children of the row are searched, and the first child with the
                // header id wins.
                for (int i = 0; i < viewGroup.getChildCount(); i++) {
                    View child = viewGroup.getChildAt(i);
                    if (child.getId() == R.id.settings_header) {
                        headerView = (TextView) child;
                        headerView.setText(title);
                        headerView.setOnClickListener(clickListener);
                        break;
                    }
                }
            }
        }

        @Override
        public void onChildViewDetachedFromWindow(View view) {}

        /**
         * Installed as the header's click action only while disconnected or in an unknown state.
         */
        public void onHeaderClicked(View v) {
            NavHostFragment.findNavController(SettingsFragment.this).navigate(R.id.nav_devices, null, null);
        }

        /**
         * The title is kept for rows that attach later. Only the text changes here, so callers set
         * the listener separately.
         */
        public void bindTitle(String title) {
            this.title = title;
            if (headerView != null) {
                headerView.setText(title);
            }
        }
    }

    @Override
    public void onCreatePreferences(Bundle bundle, String rootKey) {
        // findPreference returns null for a key the resource lacks, so the three keys below must
        // exist in it.
        setPreferencesFromResource(R.xml.user_settings, rootKey);

        dutyCyclePref = findPreference("duty_cycle");
        bagTypePref = findPreference("bag_type");

        // These handlers return false for duty cycle and bag type, so the stored value changes
        // only when the device reports a value back.
        dutyCyclePref.setOnPreferenceChangeListener(this::onDutyCycleChange);
        bagTypePref.setOnPreferenceChangeListener(this::onBagTypeChange);
        Preference nightModeSwitch = findPreference("night_mode");
        nightModeSwitch.setOnPreferenceChangeListener(this::onNightModeChange);
    }

    /**
     * The bootloader state leaves for the update screen. Disconnected and unknown both disable
     * editing and make the header lead to the devices screen. Reconnecting disables editing but
     * keeps the current summaries. A manifold connection reads both settings and enables editing.
     */
    public final void updateConnectionState(ConnectionState connectionState) {
        switch (connectionState) {
            case CONNECTED_BOOTLOADER:
                NavHostFragment.findNavController(this).navigate(R.id.nav_update, null, null);
                break;
            case CONNECTED_UNKNOWN:
            case DISCONNECTED:
                dutyCyclePref.setEnabled(false);
                bagTypePref.setEnabled(false);
                header.bindTitle(getString(R.string.header_format_disconnected,
                        getString(R.string.settings_header)));
                // The listener is stored on the holder for rows that attach later and is also set
                // on the current view, since bindTitle changes only the text.
                header.clickListener = header::onHeaderClicked;
                if (header.headerView != null) {
                    header.headerView.setOnClickListener(header.clickListener);
                }
                // These summaries replace the chosen entry until a value observer or
                // onSharedPreferenceChanged puts SimpleSummaryProvider back.
                dutyCyclePref.setSummaryProvider(preference -> getString(R.string.settings_disconnected));
                bagTypePref.setSummaryProvider(preference -> getString(R.string.settings_disconnected));
                break;
            case RECONNECTING:
                dutyCyclePref.setEnabled(false);
                bagTypePref.setEnabled(false);
                header.bindTitle(getString(R.string.header_format_reconnecting,
                        getString(R.string.settings_header)));
                header.clickListener = null;
                if (header.headerView != null) {
                    header.headerView.setOnClickListener(null);
                }
                break;
            case CONNECTED_MANIFOLD:
                header.bindTitle(getString(R.string.settings_header));
                header.clickListener = null;
                if (header.headerView != null) {
                    header.headerView.setOnClickListener(null);
                }
                // postValue lets the read result arrive on any thread; the observer in
                // onViewCreated then stores it. The result is converted with the parser before it
                // reaches the view model.
                DeviceRepository.instance.read(DeviceRepository.SETTINGS_SERVICE, DeviceRepository.DUTY_CYCLE_CHARACTERISTIC)
                        .map(AppManager::parseDutyCycle)
                        .subscribe(AppUtils.resultObserver(viewModel.dutyCycle::postValue,
                                error -> viewModel.onDutyCycleReadError(error)));
                DeviceRepository.instance.read(DeviceRepository.SETTINGS_SERVICE, DeviceRepository.BAG_TYPE_CHARACTERISTIC)
                        .map(AppManager::parsePressureLimits)
                        .subscribe(AppUtils.resultObserver(viewModel.pressureLimits::postValue,
                                error -> viewModel.onPressureLimitsReadError(error)));
                // Editing is enabled as soon as the reads start, not when they finish.
                dutyCyclePref.setEnabled(true);
                bagTypePref.setEnabled(true);
                break;
        }
    }

    /**
     * A choice equal to the stored value does nothing. Otherwise the entry text is parsed and
     * narrowed to one byte, so "50" sends 0x32 and "200" sends the bits 0xC8, which Java holds as
     * -56. Text that is not an integer throws NumberFormatException.
     */
    public boolean onDutyCycleChange(Preference preference, Object o) {
        String old = preference.getSharedPreferences().getString("duty_cycle", null);
        if (TextUtils.equals(old, (CharSequence) o)) {
            return false;
        }

        byte[] value = {(byte) Integer.parseInt((String) o)};
        DeviceRepository.schedule(DeviceRepository.instance.write(value, DeviceRepository.SETTINGS_SERVICE, DeviceRepository.DUTY_CYCLE_CHARACTERISTIC))
                .subscribe(AppUtils.completionObserver(() -> viewModel.onDutyCycleWritten(),
                        error -> viewModel.onDutyCycleWriteError(error)));
        // Stays until the dutyCycle observer or a stored change restores the normal summary.
        preference.setSummaryProvider(p -> getString(R.string.update_in_flight));
        // The value is stored once the device reports it back.
        return false;
    }

    /**
     * The entry text is parsed into low and high limits, and each is narrowed to one byte and sent
     * in that order.
     */
    public boolean onBagTypeChange(Preference preference, Object o) {
        String old = preference.getSharedPreferences().getString("bag_type", null);
        if (TextUtils.equals(old, (CharSequence) o)) {
            return false;
        }

        PressureLimits limits = PressureLimits.parse((String) o);
        byte[] value = {(byte) limits.low, (byte) limits.high};
        DeviceRepository.schedule(DeviceRepository.instance.write(value, DeviceRepository.SETTINGS_SERVICE, DeviceRepository.BAG_TYPE_CHARACTERISTIC))
                .subscribe(AppUtils.completionObserver(() -> viewModel.onPressureLimitsWritten(),
                        error -> viewModel.onPressureLimitsWriteError(error)));
        // Same in-flight summary as duty cycle. Returning false leaves the stored value for the
        // pressureLimits observer to set.
        preference.setSummaryProvider(p -> getString(R.string.update_in_flight));
        return false;
    }

    /**
     * Returning true lets the switch store its new value; the mode is applied at once.
     */
    public boolean onNightModeChange(Preference preference, Object o) {
        AppUtils.applyNightMode(requireActivity(), (boolean) o);
        return true;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Preference matchingPref;
        switch (key) {
            case "duty_cycle":
                matchingPref = dutyCyclePref;
                break;
            case "bag_type":
                matchingPref = bagTypePref;
                break;
            default:
                return;
        }
        matchingPref.setSummaryProvider(ListPreference.SimpleSummaryProvider.getInstance());
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only between onStart and onStop, so stored changes made while stopped do not
        // reset summaries.
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        viewModel.start();
    }

    @Override
    public void onStop() {
        // Unregistered before super.onStop, mirroring the order in onStart.
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        viewModel.stop();
        super.onStop();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Scoped to this fragment's own store. NewInstanceFactory needs a public no-argument
        // constructor on SettingsViewModel.
        ViewModelProvider provider = new ViewModelProvider(getViewModelStore(),
                new ViewModelProvider.NewInstanceFactory());
        viewModel = provider.get(SettingsViewModel.class);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        header = new HeaderHolder();
        // A new holder is made for each view and attached to the preference list so the header row
        // gets bound as it appears.
        getListView().addOnChildAttachStateChangeListener(header);

        viewModel.connectionState.observe(getViewLifecycleOwner(), this::updateConnectionState);
        viewModel.dutyCycle.observe(getViewLifecycleOwner(), level -> {
            // A null level means the read gave no value. The normal summary returns, and a toast
            // names the preference.
            if (level == null) {
                dutyCyclePref.setSummaryProvider(ListPreference.SimpleSummaryProvider.getInstance());
                Toast.makeText(getContext(),
                        getString(R.string.format_update_failed, dutyCyclePref.getTitle()),
                        Toast.LENGTH_LONG).show();
            } else {
                // setValue saves the value. An unchanged value fires no change listener, so the
                // normal summary is restored here too.
                dutyCyclePref.setSummaryProvider(ListPreference.SimpleSummaryProvider.getInstance());
                dutyCyclePref.setValue(getString(R.string.format_int, level));
            }
        });
        viewModel.pressureLimits.observe(getViewLifecycleOwner(), limits -> {
            if (limits == null) {
                bagTypePref.setSummaryProvider(ListPreference.SimpleSummaryProvider.getInstance());
                Toast.makeText(getContext(),
                        getString(R.string.format_update_failed, bagTypePref.getTitle()),
                        Toast.LENGTH_LONG).show();
            } else {
                bagTypePref.setSummaryProvider(ListPreference.SimpleSummaryProvider.getInstance());
                // setValue stores the formatted limits and shows them through the restored normal
                // summary.
                bagTypePref.setValue(PressureLimits.format(limits));
            }
        });
    }
}
