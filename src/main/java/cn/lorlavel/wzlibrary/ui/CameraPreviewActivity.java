/*
 * Shows a captured photo and lets the user accept or retake it. The Uri arrives as a Parcelable
 * extra from startPreview and is drawn with Glide. Retry just closes this screen, going back to
 * the camera screen that started it. Confirm posts a CameraConfirmEvent on the default EventBus
 * before closing, so that screen can pass the photo to its own caller.
 */
package cn.lorlavel.wzlibrary.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import cn.lorlavel.wzlibrary.R;
import cn.lorlavel.wzlibrary.model.CameraConfirmEvent;
import cn.lorlavel.wzlibrary.view.TitleBar;

import com.bumptech.glide.Glide;

import org.greenrobot.eventbus.EventBus;

import unnamed.ClickGuard;

public class  CameraPreviewActivity extends BaseCompatActivity implements View.OnClickListener {
    /**
     * Key under which startPreview stores the image Uri as a Parcelable; initViews reads it back
     * with getParcelableExtra.
     */
    public static String extraFilePath = "filePath";
    private Uri uri;
    private TitleBar titleBar;
    private ImageView previewImage;

    public static void startPreview(Activity activity, Uri uri) {
        activity.startActivity(new Intent(activity, CameraPreviewActivity.class).putExtra(extraFilePath, uri));
    }

    @Override
    public void initData() {

    }

    /**
     * Left empty: this screen only posts events and declares no subscriber methods.
     */
    @Override
    public void registerEventBus(Object subscriber) {

    }

    @Override
    public int getLayoutId() {
        return R.layout.sdk_activity_camera_preview;
    }

    @Override
    public void initViews() {
        titleBar = findViewById(R.id.mTitleBar);
        previewImage = findViewById(R.id.iv_preview);

        findViewById(R.id.tv_retry).setOnClickListener(this);
        findViewById(R.id.tv_confirm).setOnClickListener(this);
        uri = getIntent().getParcelableExtra(extraFilePath);
        titleBar.setTitle(getString(R.string.preview_msg));
        titleBar.setTitleColor(getResources().getColor(R.color.white));
        titleBar.setBackgroundResource(R.color.gray_black);
        titleBar.setLeftIcon(R.mipmap.icon_back_white_iv);

        Glide.with(this).load(uri).into(previewImage);
        setupTitleBar(titleBar);
    }

    @Override
    public void onClick(View view) {
        // Clicks for which ClickGuard.isFastClick is true are dropped before either action runs.
        if (ClickGuard.isFastClick(view)) {
            return;
        }
        int id = view.getId();
        if (id == R.id.tv_retry) {
            finish();

        } else if (id == R.id.tv_confirm) {
            // The event is posted before finish, so CameraActivity's main-thread subscriber sets
            // its result and closes as well.
            EventBus.getDefault().post(new CameraConfirmEvent());
            finish();

        }
    }
}
