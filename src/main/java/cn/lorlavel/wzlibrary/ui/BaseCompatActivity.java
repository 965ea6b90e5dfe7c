/*
 * Base for the SDK's activities: onCreate applies a no-action-bar theme, records the activity in a
 * shared list, inflates getLayoutId, calls initViews, locks portrait, registers on EventBus,
 * styles the status bar and window, and calls initData last. Subclasses can therefore rely on
 * views and bus registration existing inside initData. onDestroy removes the list entry and the
 * registration.
 */
package cn.lorlavel.wzlibrary.ui;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;

import cn.lorlavel.wzlibrary.R;
import cn.lorlavel.wzlibrary.view.TitleBar;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

import unnamed.LoadingHelper;
import unnamed.TitleBarListener;
import unnamed.ToastHelper;
import unnamed.WindowHelper;

public abstract class BaseCompatActivity extends AppCompatActivity {


    public Gson gson;
    public Activity currentActivity;

    /**
     * The layout flags let content draw behind the status bar; isDark gives the bar a white
     * background, otherwise it is transparent.
     */
    public void applyStatusBarStyle(Activity activity, boolean isDark, boolean isFull) {
        Window window = activity.getWindow();
        window.getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);

        if (isDark) {
            window.setStatusBarColor(activity.getResources().getColor(R.color.white));
        } else {
            window.setStatusBarColor(Color.TRANSPARENT);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // From Android 6, when isFull is false, the flags are replaced by fullscreen plus
            // light status bar (dark icons), dropping LAYOUT_STABLE; onCreate passes false and
            // false, giving a transparent bar with dark icons.
            if (!isFull) {
                window.getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }
        }
    }

    public void unregisterEventBus(Object subscriber) {
        // Guarded so an activity that never registered is skipped.
        if (EventBus.getDefault().isRegistered(subscriber)) {
            EventBus.getDefault().unregister(subscriber);
        }
    }

    public abstract void initData();

    public void showLoading() {
        LoadingHelper.show(this);
    }

    public abstract void initViews();

    public abstract int getLayoutId();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate builds the window decor.
        setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar);
        // Added before super.onCreate, so the entry exists even if creation fails later.
        ActivityStack.getInstance().addActivity(this);
        super.onCreate(savedInstanceState);
        currentActivity = this;
        gson = new Gson();
        setContentView(getLayoutId());
        initViews();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // EventBus rejects a subscriber with no @Subscribe method, so each subclass needs at least
        // one.
        registerEventBus(this);
        applyStatusBarStyle(this, false, false);
        WindowHelper.setupWindow(getWindow());
        WindowHelper.setupWindow(this, true);
        // Last, so views and bus registration already exist.
        initData();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ActivityStack.getInstance().removeActivity(this);
        unregisterEventBus(this);
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode, Configuration newConfig) {
        // Entering multi-window mode on Android 7 or later shows a toast and closes the activity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && isInMultiWindowMode()) {
            showToast("安卓操作系统版本过低");
            finish();
        }
        // This two-argument callback exists only from Android 8, so super is called only there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            super.onMultiWindowModeChanged(isInMultiWindowMode, newConfig);
        }
    }

    public void setupTitleBar(TitleBar titleBar) {
        if (titleBar == null) {
            return;
        }
        // Only back is handled, by finishing; title and right clicks do nothing.
        titleBar.setOnTitleBarListener(new TitleBarListener() {
            @Override
            public void onBackClick(View v) {
                finish();
            }

            @Override
            public void onTitleClick(View v) {

            }

            @Override
            public void onRightClick(View v) {

            }
        });
    }

    public void registerEventBus(Object subscriber) {
        // EventBus throws when the same subscriber registers twice, hence the check.
        if (!EventBus.getDefault().isRegistered(subscriber)) {
            EventBus.getDefault().register(subscriber);
        }
    }

    public void showToast(String text) {
        ToastHelper.show(text);
    }

    public void hideLoading() {
        LoadingHelper.hide(this);
    }

    /**
     * Static list shared by all activities; onCreate adds each one and onDestroy removes it.
     */
    public static class ActivityStack {

        public static List<Activity> activities = new ArrayList<>();

        /**
         * The single instance; the list is static too, so every caller works on the same list.
         */
        public static ActivityStack instance = new ActivityStack();

        public static ActivityStack getInstance() {
            return instance;
        }

        public void removeActivity(Activity activity) {
            activities.remove(activity);
        }

        public void addActivity(Activity activity) {
            activities.add(activity);
        }
    }
}
