/*
 * Runs a CameraX camera screen that hands a photo back to the activity that started it. After the
 * views are set up, camera and storage permissions are requested. Once every required one is
 * granted, startCamera binds preview, capture and analysis use cases for the current lens, and the
 * title bar's right button flips the lens and rebinds. A shutter press saves a frame, writes an
 * upright copy to a second file, keeps its Uri in outputUri and opens CameraPreviewActivity. When
 * that screen posts a CameraConfirmEvent, outputUri is returned as the result and this screen
 * closes.
 */
package cn.lorlavel.wzlibrary.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Rational;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.camera.core.AspectRatio;
import androidx.camera.core.CameraInfoUnavailableException;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;

import app.webview.FileChooserChromeClient;

import cn.lorlavel.wzlibrary.R;
import cn.lorlavel.wzlibrary.model.CameraConfirmEvent;
import cn.lorlavel.wzlibrary.view.TitleBar;

import com.blankj.utilcode.util.ImageUtils;
import com.blankj.utilcode.util.UriUtils;
import com.google.common.util.concurrent.ListenableFuture;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.PermissionListener;

import java.io.File;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import unnamed.ClickGuard;
import unnamed.SdkBootstrap;
import unnamed.ImageProcessor;
import unnamed.RequestCodes;
import unnamed.FileUtil;
import unnamed.Logger;
import unnamed.TitleBarListener;

public class  CameraActivity extends BaseCompatActivity {

    /**
     * Holds a CameraSelector lens constant: set to the back lens in initViews and toggled by the
     * title bar's right button before each rebind.
     */
    private int lensFacing;
    private TitleBar titleBar;
    /**
     * Uri of the upright copy written by the latest finished capture. The confirm event reads it
     * to build the result, so it is null if no capture has completed.
     */
    private Uri outputUri;

    private PreviewView previewView;
    /**
     * Null until startCamera has found a camera for the lens; takePicture does nothing while it is
     * null.
     */
    private ImageCapture imageCapture;
    private ListenableFuture<ProcessCameraProvider> cameraProviderFuture;

    /**
     * Overlay image drawn over the preview; initData only replaces its picture when the caller
     * passed a non-zero frame resource.
     */
    private ImageView frameImage;

    //需要请求的权限
    private final String[] requiredPermissions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? new String[]{
            Manifest.permission.READ_MEDIA_IMAGES,
            Manifest.permission.CAMERA} :
            new String[]{
                    Manifest.permission.CAMERA,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Opens the camera for a result under RequestCodes.REQUEST_CAMERA. frame is a drawable
     * resource id for the overlay, and 0 means no overlay. On confirmation the result is RESULT_OK
     * with the photo Uri under MediaStore.EXTRA_OUTPUT.
     */
    public static void start(Activity activity, int frame) {
        Intent intent = new Intent(activity, CameraActivity.class);
        intent.putExtra("key_frame", frame);
        activity.startActivityForResult(intent, RequestCodes.REQUEST_CAMERA);
    }


    @Override
    public void initData() {
        // A missing extra reads as 0, so the overlay keeps whatever the layout gives it.
        // frameImage must already have been looked up by initViews.
        int frame = getIntent().getIntExtra("key_frame", 0);
        if (frame != 0) {
            frameImage.setImageResource(frame);
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.sdk_activity_camera;
    }

    @Override
    public void initViews() {
        titleBar = findViewById(R.id.mTitleBar);
        previewView = findViewById(R.id.preview);

        frameImage= findViewById(R.id.iv_camera_frame);

        findViewById(R.id.btn_take_photo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps for which ClickGuard.isFastClick is true are dropped before any capture
                // starts.
                if (ClickGuard.isFastClick(v)) {
                    return;
                }
                takePicture();
            }
        });
        titleBar.setOnTitleBarListener(new TitleBarListener() {
            @Override
            public void onBackClick(View v) {
                finish();
            }

            @Override
            public void onRightClick(View v) {
                // Flips between back and front. startCamera unbinds the old use cases before
                // binding for the new lens.
                lensFacing = (lensFacing == CameraSelector.LENS_FACING_BACK) ? CameraSelector.LENS_FACING_FRONT : CameraSelector.LENS_FACING_BACK;
                startCamera();
            }

            @Override
            public void onTitleClick(View v) {

            }
        });
        titleBar.setBackgroundResource(R.color.gray_black);
        titleBar.setTitleColor(getResources().getColor(R.color.white));
        titleBar.setLeftIcon(R.mipmap.icon_back_white_iv);
        titleBar.setTitle("拍照");

        // The back lens is the default, set before the permission request so the first startCamera
        // uses it.
        lensFacing = CameraSelector.LENS_FACING_BACK;
        // Posting to the decor view runs the permission request after initViews has returned
        // rather than inside it. Results come back through onRequestPermissionsResult.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                // 申请权限
                AndPermission.with(CameraActivity.this).requestCode(RequestCodes.REQUEST_CAMERA).permission(requiredPermissions).send();
            }
        });

    }

    //权限请求回调
    private PermissionListener permissionCallback = new PermissionListener() {
        // Starts the preview only when every entry of requiredPermissions is held, checked in full
        // rather than from the granted list. That is CAMERA and READ_MEDIA_IMAGES on Android 13
        // and later, and CAMERA plus external storage read and write below it.
        @Override
        public void onSucceed(int requestCode, List<String> grantPermissions) {
            if (AndPermission.hasPermission(CameraActivity.this, requiredPermissions)) {
                //已获得所有所需权限，开始预览
                startCamera();
            }
        }

        // When none of the denied permissions is marked permanently denied, nothing happens here
        // and the camera stays unbound.
        @Override
        public void onFailed(int requestCode, List<String> deniedPermissions) {
            //权限被拒绝
            if (AndPermission.hasAlwaysDeniedPermission(CameraActivity.this, deniedPermissions)) {
                //有权限被永久拒绝了
                openAppSettings();
            }
        }
    };

    //手动打开系统应用管理界面
    private void openAppSettings() {
        // Hands off to FileChooserChromeClient's permission dialog.
        FileChooserChromeClient.showPermissionDialog(this);
    }

    /**
     * Runs after the permission grant and again on each lens flip. Every run fetches the provider
     * and rebinds from scratch.
     */
    private void startCamera() {
        // Nothing is bound once the activity is finishing.
        if (isFinishing()) {
            return;
        }
        cameraProviderFuture = ProcessCameraProvider.getInstance(this);
        // The listener runs on the main executor, so the view reads and bindToLifecycle below
        // happen on the main thread.
        cameraProviderFuture.addListener(() -> {
            try {
                ProcessCameraProvider cameraProvider = cameraProviderFuture.get();
                // Removes use cases bound by an earlier run, so the set bound below replaces them
                // instead of adding to them.
                cameraProvider.unbindAll();
                // 相机预览
                final Preview preview = new Preview.Builder().build();
                // 摄像头选择
                final CameraSelector cameraSelector = new CameraSelector.Builder()
                        .requireLensFacing(lensFacing)
                        .build();

                // With no matching lens, unbindAll has already run, so the screen is left without
                // a bound camera.
                if (!cameraProvider.hasCamera(cameraSelector)) {
                    showToast("没找到可用的摄像头");
                    return;
                }

                //将预览绑定到PreviewView
                preview.setSurfaceProvider(previewView.getSurfaceProvider());
                //获取拍照对象
                imageCapture = new ImageCapture.Builder()
                        // 固定比例: of CameraX's two ratios, the one nearer the screen's
                        .setTargetAspectRatio((float) SdkBootstrap.getScreenHeight() / SdkBootstrap.getScreenWidth() > (4f / 3 + 16f / 9) / 2
                                ? AspectRatio.RATIO_16_9 : AspectRatio.RATIO_4_3)
                        .setTargetRotation(previewView.getDisplay().getRotation())
                        .build();

                // The target ratio above compares height/width against about 1.556, the midpoint
                // of 4:3 (1.333) and 16:9 (1.778). A 2400x1080 screen gives 2.22 and picks 16:9; a
                // 1024x768 one gives 1.33 and picks 4:3. The crop ratio then trims saved images to
                // the preview view's width:height.
                imageCapture.setCropAspectRatio(new Rational(previewView.getWidth(), previewView.getHeight()));

                // Image Analyzer
                ImageAnalysis imageAnalysis = new ImageAnalysis.Builder().build();

                // Binds capture, analysis and preview to this activity's lifecycle. The analysis
                // use case has no analyzer set here.
                cameraProvider.bindToLifecycle(this, cameraSelector, imageCapture, imageAnalysis, preview);

            } catch (ExecutionException | InterruptedException | CameraInfoUnavailableException e) {
                // Provider or camera-info failures are logged and shown as a toast, and no new use
                // cases are bound.
                Logger.log("startCamera: " + e);
                showToast("相机启动失败");
            }
        }, ContextCompat.getMainExecutor(this));
    }

    /**
     * 调用拍照
     */
    private void takePicture() {
        // Before startCamera has bound a camera, the tap does nothing and no loading indicator
        // appears.
        if (imageCapture != null) {
            showLoading();
            //输出文件
            File file = FileUtil.createCaptureFile(this);
            // This first file receives the capture as CameraX writes it. onImageSaved writes the
            // upright copy to a second file from createCaptureFile.
            ImageCapture.OutputFileOptions outputFileOptions = new ImageCapture.OutputFileOptions.Builder(file).build();

            //保存图片
            // One thread for this capture, shut down once its callback has run.
            ExecutorService captureExecutor = Executors.newSingleThreadExecutor();
            // Both callbacks run on captureExecutor, not on the main thread, which is why the
            // preview launch below goes through runOnUiThread.
            imageCapture.takePicture(outputFileOptions, captureExecutor,
                    new ImageCapture.OnImageSavedCallback() {
                        @Override
                        public void onImageSaved(@NonNull ImageCapture.OutputFileResults outputFileResults) {
                            // shutdown stops the executor from taking new tasks while this
                            // callback finishes. onError does the same, so each capture's thread
                            // ends either way.
                            captureExecutor.shutdown();
                            hideLoading();
                            Logger.log("onImageSaved: " + outputFileResults.getSavedUri());
                            File imgFile = UriUtils.uri2File(outputFileResults.getSavedUri());
                            // A positive degree from readRotation makes rotateBitmap turn the
                            // bitmap by that amount. A value of 0 or less keeps the bitmap as
                            // decoded.
                            int degree = ImageProcessor.readRotation(imgFile.getAbsolutePath());
                            Bitmap img = ImageUtils.getBitmap(imgFile.getAbsoluteFile());
                            if (degree > 0) {
                                img = ImageProcessor.rotateBitmap(degree, img);
                            }
                            File fileCamera = FileUtil.createCaptureFile(CameraActivity.this);
                            // Saves at JPEG quality 100 to a new file, so the first file stays as
                            // CameraX wrote it and outputUri points at the copy.
                            ImageUtils.save(img, fileCamera.getAbsolutePath(), Bitmap.CompressFormat.JPEG, 100);
                            // Set before the preview opens, so a later confirm returns this copy.
                            outputUri = UriUtils.file2Uri(fileCamera);

                            Logger.log("outPutFileUri: " + outputFileResults.getSavedUri());
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // On confirm, CameraPreviewActivity posts CameraConfirmEvent,
                                    // which setCameraConfirmEvent below handles.
                                    CameraPreviewActivity.startPreview(CameraActivity.this, outputUri);

                                }
                            });
                        }

                        @Override
                        public void onError(@NonNull ImageCaptureException exception) {
                            // On failure only the loading indicator is cleared and the error
                            // logged. outputUri keeps any earlier value and no preview opens.
                            captureExecutor.shutdown();
                            hideLoading();
                            Logger.log("onError: " + exception.getMessage());
                        }
                    });
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Routes the result to AndPermission, which calls permissionCallback for the request sent
        // from initViews.
        AndPermission.onRequestPermissionsResult(requestCode, permissions, grantResults, permissionCallback);
    }

    //接收到分发到事件
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void setCameraConfirmEvent(CameraConfirmEvent event) {
        // Runs on the main thread when the preview screen's confirm button posts the event. It
        // returns the latest outputUri to the caller of start and closes this screen.
        Intent intent = new Intent();
        intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
        setResult(Activity.RESULT_OK, intent);

        finish();
    }

}
