package unnamed;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

public class FileUtil {

    /**
     * Creates a new empty jpg in the app's own Pictures folder (external files, or internal files
     * when no external storage is mounted). Both folders are in res/xml/file_paths.xml, so the
     * file can be shared through the "<package>.fileprovider" FileProvider.
     */
    public static File createCaptureFile(Context context) {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null) {
            dir = new File(context.getFilesDir(), Environment.DIRECTORY_PICTURES);
        }
        dir.mkdirs();
        try {
            return File.createTempFile("IMG_" + System.currentTimeMillis() + "_", ".jpg", dir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
