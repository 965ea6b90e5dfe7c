package unnamed;

import android.content.Context;
import android.widget.Toast;

/**
 * Short toasts on the context WzSdk.init hands over.
 */
public class ToastHelper {

    public static Context context;

    public static void show(String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}
