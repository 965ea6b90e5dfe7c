package unnamed;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Names for photo files: the time down to the millisecond and a counter, so two names made in
 * the same millisecond still differ. For example, "20240501_093015_123_1".
 */
public class FileNames {

    private static final AtomicInteger counter = new AtomicInteger();

    public static String generate() {
        String time = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
        return time + "_" + counter.incrementAndGet();
    }
}
