package com.garrivel.wirelessair.ui.troubleshoot;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.SimpleItemAnimator;

import app.main.core.UsageMetric;
import app.main.core.databinding.UsageDataBinding;
import app.main.core.device.AppManager;
import app.main.core.ui.troubleshoot.UsageDataAdapter;
import app.main.core.ui.troubleshoot.UsageDataViewModel;

import b.h.k.a_2;

import com.garrivel.wirelessair.R;

import d.a.a.b.f_2;
import d.a.a.b.n;
import d.a.a.e.e_2;

import support.util.common.misc.Helpers;

import java.util.List;

/**
 * Dialog listing one value per usage metric read from the device.
 */
public class UsageDataDialogFragment extends DialogFragment {

    public UsageDataBinding binding;
    public UsageDataViewModel viewModel;
    public UsageDataAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.dialog_usage_data, container, false);
        binding = UsageDataBinding.bind(root);

        ViewModelProvider provider = new ViewModelProvider(getViewModelStore(),
                new ViewModelProvider.NewInstanceFactory());
        viewModel = provider.get(UsageDataViewModel.class);

        return binding.root;
    }

    @Override
    @SuppressWarnings({"ConstantConditions", "rawtypes"})
    public void onViewCreated(View view, Bundle savedInstanceState) {
        ((SimpleItemAnimator) binding.usageList.getItemAnimator())
                .setSupportsChangeAnimations(false);
        binding.usageList.setLayoutManager(new LinearLayoutManager(getContext()));
        binding.usageList.addItemDecoration(
                new DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL));
        adapter = new UsageDataAdapter();
        binding.usageList.setAdapter(adapter);

        viewModel.usage.observe(getViewLifecycleOwner(), adapter::setItems);

        // One device read is issued per UsageMetric value, and the results go to viewModel.usage.
        // All of them are read again each time the view is created.
        f_2.a(UsageMetric.values())
                .a((e_2<UsageMetric, n>) AppManager::readUsage)
                .c()
                .a(Helpers.resultObserver((a_2<List>) viewModel.usage::b,
                        error -> viewModel.onUsageError(error)));
    }
}
