package unnamed;

/**
 * String checks for recognition results, where a value may be missing.
 */
public class StringUtils {

    /**
     * True when both are null or both hold the same characters.
     */
    public static boolean isEqual(CharSequence a, CharSequence b) {
        if (a == null || b == null) {
            return a == b;
        }
        return a.toString().contentEquals(b);
    }

    /**
     * True for a non-empty string of the digits 0-9 only, so Integer.parseInt may follow (for
     * values short enough). "12" passes; "", "1.5" and "-3" do not.
     */
    public static boolean isNumeric(String text) {
        if (text == null || text.isEmpty()) {
            return false;
        }
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c < '0' || c > '9') {
                return false;
            }
        }
        return true;
    }
}
