/*
 * A dialog listing usage metrics read from the device. Each time the view is created, every metric
 * is read in turn, and the results are collected into one list. That list is posted to the view
 * model, whose observer fills the adapter.
 */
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

import core.wireless.control.UsageMetric;
import core.wireless.control.databinding.UsageDataBinding;
import core.wireless.control.data.AppManager;
import core.wireless.control.ui.troubleshoot.UsageDataAdapter;
import core.wireless.control.ui.troubleshoot.UsageDataViewModel;

import com.garrivel.wirelessair.R;

import io.reactivex.rxjava3.core.Observable;

import shared.support.app.util.AppUtils;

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

        return binding.rootView;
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

        // Registered before the reads start, so a list the view model already holds shows at once
        // and the new one replaces it.
        viewModel.usage.observe(getViewLifecycleOwner(), adapter::setItems);

        // concatMapSingle reads one metric at a time in enum order, so the list follows that
        // order. toList emits only after every read succeeds, and any failed read sends the error
        // handler instead of a partial list.
        Observable.fromArray(UsageMetric.values())
                .concatMapSingle(AppManager::readUsage)
                .toList()
                .subscribe(AppUtils.resultObserver(viewModel.usage::postValue,
                        error -> viewModel.onUsageError(error)));
    }
}
