package shared.text.concat.util;

public class StringConcat {
    public static String concat(String first, String second) {
        return first + second;
    }

    /** The value's text between a prefix and a suffix. */
    public static String wrap(String prefix, Object value, String suffix) {
        return prefix + value + suffix;
    }
}
