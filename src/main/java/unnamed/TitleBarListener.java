package unnamed;

import android.view.View;

/**
 * Taps on a TitleBar's left icon, title and right view.
 */
public interface TitleBarListener {
    void onBackClick(View v);

    void onTitleClick(View v);

    void onRightClick(View v);
}
