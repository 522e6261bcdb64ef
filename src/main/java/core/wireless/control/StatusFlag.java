package core.wireless.control;

import com.garrivel.wirelessair.R;

/**
 * One status byte per constant, in this order; a byte other than 0 means the fault is active.
 */
public enum StatusFlag {
    /**
     * The ordinal is the byte index in the status, so constants must not be reordered, and new
     * ones go last.
     */
    COMPRESSOR_OVERHEAT(R.string.fault_compressor_overheat),
    COMPRESSOR_TIMEOUT(R.string.fault_compressor_timeout),
    LOW_SUPPLY_VOLTAGE(R.string.fault_low_supply_voltage),
    TANK_PRESSURE_LOW(R.string.fault_tank_pressure_low),
    LEFT_SENSOR(R.string.fault_left_sensor),
    RIGHT_SENSOR(R.string.fault_right_sensor);

    public final int descriptionRes;

    StatusFlag(int descriptionRes) {
        this.descriptionRes = descriptionRes;
    }
}
