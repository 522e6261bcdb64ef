/*
 * Converts between whole PSI, the unit stored and sent, and the text shown or typed in PSI or bar,
 * with each unit's label, keyboard and error resources.
 */
package core.wireless.control;

import android.text.InputType;

import com.garrivel.wirelessair.R;

import java.util.Locale;

public enum PressureUnit {
    PSI(R.string.unit_psi, InputType.TYPE_CLASS_NUMBER, R.string.preset_settings_error_psi, 1.0),
    BAR(R.string.unit_bar, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL,
            R.string.preset_settings_error_bar, 14.5038);

    private final int labelRes;
    private final int inputType;
    private final int errorRes;
    private final double psiPerUnit;

    PressureUnit(int labelRes, int inputType, int errorRes, double psiPerUnit) {
        this.labelRes = labelRes;
        this.inputType = inputType;
        this.errorRes = errorRes;
        this.psiPerUnit = psiPerUnit;
    }

    public int getLabelRes() {
        return labelRes;
    }

    public int getInputType() {
        return inputType;
    }

    public int getErrorRes() {
        return errorRes;
    }

    public String format(int psi) {
        // Bar text has two decimals and a dot in any locale: 29 PSI gives 1.9995, shown as 2.00.
        return this == PSI ? String.valueOf(psi) : String.format(Locale.US, "%.2f", psi / psiPerUnit);
    }

    /** @throws NumberFormatException for text that is not a number */
    public int toPsi(String text) {
        // Rounds to the nearest PSI: 2 bar gives 29.0076, so 29.
        return (int) Math.round(Double.parseDouble(text) * psiPerUnit);
    }
}
