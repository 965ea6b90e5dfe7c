package unnamed;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Turns an amount in the smallest unit into display text. For example, format("1234", "100", 2)
 * gives "12.34".
 */
public class PriceFormatter {

    /**
     * Divides value by divisor and rounds half up to scale decimals, keeping trailing zeros.
     */
    public static String format(String value, String divisor, int scale) {
        return new BigDecimal(value).divide(new BigDecimal(divisor), scale, RoundingMode.HALF_UP).toPlainString();
    }
}
