package unnamed;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The SDK's log file (under the app's files dir, set by init) and the user token that HttpClient
 * sends with each call.
 */
public class LogHelper {

    private static String logPath;
    private static String token;

    public static void init(Context context) {
        File dir = new File(context.getFilesDir(), "wzsdk");
        dir.mkdirs();
        logPath = new File(dir, "wzsdk.log").getAbsolutePath();
    }

    /**
     * Appends one time-stamped line. Nothing is written before init.
     */
    public static synchronized void log(String message) {
        if (logPath == null) {
            return;
        }
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date());
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(logPath, true), StandardCharsets.UTF_8)) {
            writer.write(time + " " + message + "\n");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Empty until init has run.
     */
    public static String getLogPath() {
        return logPath == null ? "" : logPath;
    }

    public static void setToken(String userToken) {
        token = userToken;
    }

    public static String getToken() {
        return token;
    }
}
