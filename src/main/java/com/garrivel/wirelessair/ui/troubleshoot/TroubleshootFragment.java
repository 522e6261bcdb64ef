/*
 * Shows the connected device's faults in a list, and offers a usage-data screen and an emailed
 * fault report. Connection state sets the header, its click action and whether both buttons work.
 * On a manifold connection a fault-update subscription is kept in the view model, replaced on each
 * such state and cleared in onStop. The email button reads the faults once and posts them to
 * emailFaults, whose observer builds the mail and then clears the value.
 */
package com.garrivel.wirelessair.ui.troubleshoot;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.fragment.NavHostFragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.SimpleItemAnimator;

import core.wireless.control.ConnectionState;
import core.wireless.control.ErrorInfo;
import core.wireless.control.databinding.TroubleshootBinding;
import core.wireless.control.data.AppManager;
import core.wireless.control.data.DeviceRepository;
import core.wireless.control.ui.troubleshoot.TroubleshootAdapter;
import core.wireless.control.ui.troubleshoot.TroubleshootViewModel;

import com.garrivel.wirelessair.R;

import shared.support.app.util.AppUtils;

import java.util.List;

public class TroubleshootFragment extends Fragment {

    /**
     * A bare mailto with ACTION_SENDTO limits handlers to mail apps; the recipients come from
     * EXTRA_EMAIL.
     */
    public static final Uri emailUri = Uri.parse("mailto:");

    public TroubleshootViewModel viewModel;
    public TroubleshootAdapter adapter;

    public TroubleshootBinding binding;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_troubleshoot, container, false);
        binding = TroubleshootBinding.bind(root);

        ViewModelProvider provider = new ViewModelProvider(getViewModelStore(),
                new ViewModelProvider.NewInstanceFactory());
        viewModel = provider.get(TroubleshootViewModel.class);

        return binding.rootView;
    }

    @Override
    @SuppressWarnings({"ConstantConditions", "rawtypes"})
    public void onViewCreated(View view, Bundle savedInstanceState) {
        ((SimpleItemAnimator) binding.troubleshootList.getItemAnimator())
                .setSupportsChangeAnimations(false);
        binding.troubleshootList.setLayoutManager(new LinearLayoutManager(getContext()));
        binding.troubleshootList.addItemDecoration(
                new DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL));
        // The adapter must exist before the faults observer below hands it lists.
        adapter = new TroubleshootAdapter();
        binding.troubleshootList.setAdapter(adapter);

        binding.troubleshootUsageData.setOnClickListener(v ->
                NavHostFragment.findNavController(this).navigate(R.id.nav_usage_data, null, null));

        binding.troubleshootEmail.setOnClickListener(v -> {
            // Each click starts a fresh read. The parsed list is posted to emailFaults, and the
            // sendEmail observer acts on it.
            DeviceRepository.instance.read(DeviceRepository.TROUBLESHOOT_SERVICE, DeviceRepository.FAULTS_CHARACTERISTIC)
                    .flatMap(AppManager::parseFaults)
                    .subscribe(AppUtils.resultObserver(viewModel.emailFaults::postValue,
                            error -> viewModel.onEmailFaultsError(error)));
        });

        viewModel.connectionState.observe(getViewLifecycleOwner(), this::updateConnectionState);
        viewModel.faults.observe(getViewLifecycleOwner(), adapter::setItems);
        viewModel.emailFaults.observe(getViewLifecycleOwner(), this::sendEmail);
    }

    /**
     * Same states as the settings screen: the bootloader state leaves for updates. Disconnected
     * and unknown disable both buttons and make the header open the devices screen. Reconnecting
     * disables them with no header action.
     */
    public final void updateConnectionState(ConnectionState connectionState) {
        switch (connectionState) {
            case CONNECTED_BOOTLOADER:
                NavHostFragment.findNavController(this).navigate(R.id.nav_update, null, null);
                break;
            case CONNECTED_UNKNOWN:
            case DISCONNECTED:
                binding.troubleshootUsageData.setEnabled(false);
                binding.troubleshootEmail.setEnabled(false);
                binding.troubleshootHeader.setText(getString(R.string.header_format_disconnected,
                        getString(R.string.menu_troubleshoot)));
                binding.troubleshootHeader.setOnClickListener(v ->
                        NavHostFragment.findNavController(this).navigate(R.id.nav_devices, null, null));
                break;
            case RECONNECTING:
                binding.troubleshootUsageData.setEnabled(false);
                binding.troubleshootEmail.setEnabled(false);
                binding.troubleshootHeader.setText(getString(R.string.header_format_reconnecting,
                        getString(R.string.menu_troubleshoot)));
                binding.troubleshootHeader.setOnClickListener(null);
                break;
            case CONNECTED_MANIFOLD:
                binding.troubleshootHeader.setText(R.string.menu_troubleshoot);
                binding.troubleshootHeader.setOnClickListener(null);
                // Dropping the previous subscription first keeps repeated manifold states from
                // stacking fault subscriptions.
                viewModel.clearSubscription();
                viewModel.faultSubscription = AppManager.faultUpdates()
                        .subscribe(viewModel.faults::postValue, error -> viewModel.onFaultError(error));
                binding.troubleshootUsageData.setEnabled(true);
                binding.troubleshootEmail.setEnabled(true);
                break;
        }
    }

    public final void sendEmail(List<ErrorInfo> faults) {
        // Each read is sent once: the list is cleared here, so a view made again on return to
        // this screen gets null and opens no chooser by itself.
        if (faults == null) {
            return;
        }
        // setValue notifies this observer again with null, which the check above ends at once.
        viewModel.emailFaults.setValue(null);
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(emailUri);
        intent.putExtra(Intent.EXTRA_EMAIL,
                getResources().getStringArray(R.array.troubleshoot_email));
        intent.putExtra(Intent.EXTRA_SUBJECT, AppUtils.emailSubject());
        StringBuilder builder = new StringBuilder();
        builder.append(getString(R.string.fault_email_header));
        builder.append(System.lineSeparator());
        // The fault text reaches the mail only if describeFaults emits during subscribe, because
        // the builder is read on the next line.
        AppUtils.describeFaults(requireContext(), faults)
                .subscribe(AppUtils.resultObserver(builder::append));
        intent.putExtra(Intent.EXTRA_TEXT, builder.toString());

        try {
            // When no app can take the chooser intent, startActivity throws, and a short toast is
            // shown instead.
            intent = Intent.createChooser(intent,
                    getString(R.string.fault_email_intent_title));
            startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(getContext(), R.string.fault_email_intent_error, Toast.LENGTH_SHORT)
                    .show();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        viewModel.start();
    }

    @Override
    public void onStop() {
        // Fault updates stop while the screen is not started. A new subscription is made only when
        // a manifold state is handled again.
        viewModel.clearSubscription();
        viewModel.stop();
        super.onStop();
    }
}
