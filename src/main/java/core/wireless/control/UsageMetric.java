/*
 * Ties each usage counter to its label resource and the characteristic UUID that
 * AppManager.readUsage reads its 32-bit value from.
 */
package core.wireless.control;

import com.garrivel.wirelessair.R;

import core.wireless.control.data.DeviceRepository;

import java.util.UUID;

/** Counters the manifold keeps, one characteristic each in the troubleshoot service. */
public enum UsageMetric {
    /**
     * The UUIDs come from DeviceRepository, so the counters follow its characteristic numbering in
     * the troubleshoot service.
     */
    COMPRESSOR_RUNTIME(R.string.usage_compressor_runtime, DeviceRepository.USAGE_COMPRESSOR_RUNTIME_CHARACTERISTIC),
    COMPRESSOR_CYCLES(R.string.usage_compressor_cycles, DeviceRepository.USAGE_COMPRESSOR_CYCLES_CHARACTERISTIC),
    VALVE_CYCLES(R.string.usage_valve_cycles, DeviceRepository.USAGE_VALVE_CYCLES_CHARACTERISTIC),
    PRESET_RECALLS(R.string.usage_preset_recalls, DeviceRepository.USAGE_PRESET_RECALLS_CHARACTERISTIC);

    public final int labelRes;
    public final UUID characteristic;

    UsageMetric(int labelRes, UUID characteristic) {
        this.labelRes = labelRes;
        this.characteristic = characteristic;
    }
}
