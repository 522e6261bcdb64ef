package core.wireless.control;

/**
 * The pressure range of the fitted bags, in PSI. The bag_type preference stores it as "low-high".
 */
public class PressureLimits {
    public final int low;
    public final int high;

    public PressureLimits(int low, int high) {
        this.low = low;
        this.high = high;
    }

    public static PressureLimits parse(String text) {
        String[] parts = text.split("-");
        // Example: "20-150" gives 20 and 150. Text without a dash throws
        // ArrayIndexOutOfBoundsException.
        return new PressureLimits(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]));
    }

    public static String format(PressureLimits limits) {
        return limits.low + "-" + limits.high;
    }
}
