package core.wireless.control;

/**
 * Left and right pressure in whole PSI. It is shown and typed in the unit the user chose.
 */
public class Pressure {
    /** What the device reports before it has a reading. */
    public static final Pressure EMPTY = new Pressure(0, 0);

    /**
     * This is shared by every Pressure, so changing it changes how all values are shown and
     * parsed.
     */
    public static PressureUnit unit = PressureUnit.PSI;
    /** Until the device reports its limits, the whole range a limit byte can carry. */
    public static PressureLimits limits = new PressureLimits(0, 255);

    public final int left;
    public final int right;

    public Pressure(int left, int right) {
        this.left = left;
        this.right = right;
    }

    /** Valid text is a number in the current unit within the current limits. */
    public static boolean isValid(String text) {
        try {
            int psi = unit.toPsi(text);
            return psi >= limits.low && psi <= limits.high;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public static Pressure parse(String left, String right) {
        // Throws NumberFormatException for text that is not a number. Unlike isValid, it does not
        // check the limits.
        return new Pressure(unit.toPsi(left), unit.toPsi(right));
    }

    /** The value moved by delta, kept within the limits. */
    public int adjust(int value, int delta) {
        // Example: with limits 0-150, a value of 148 and a delta of 5 give 150.
        return Math.max(limits.low, Math.min(limits.high, value + delta));
    }

    public String formatLeft() {
        return unit.format(left);
    }

    public String formatRight() {
        return unit.format(right);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Pressure && ((Pressure) o).left == left && ((Pressure) o).right == right;
    }

    @Override
    public int hashCode() {
        // Equal left and right values give equal hashes, which keeps this consistent with equals.
        return 31 * left + right;
    }
}
