/*
 * Photographs a vehicle plate with CameraX, uploads a compressed copy with extra form fields, and
 * checks the recognized plate against the expected one passed in the launch intent. initViews
 * reads the extras and starts the camera. The shutter click runs takePhoto, which saves a JPEG and
 * shows it upright, then hands the file to processCapturedImage, which shrinks it on a background
 * runner and uploads it. handlePlateResult then either posts a ScanPlateNumEvent and closes on a
 * match, or records the returned file code and, once no attempts remain, asks the user to confirm
 * the expected plate. Both dialogs share the dialog field, so each one dismisses any earlier
 * dialog before it is built.
 */
package cn.lorlavel.wzlibrary.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Size;
import android.view.Surface;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;

import cn.lorlavel.wzlibrary.R;
import cn.lorlavel.wzlibrary.model.BaseModel;
import cn.lorlavel.wzlibrary.model.PlateBean;
import cn.lorlavel.wzlibrary.model.ScanPlateNumEvent;
import cn.lorlavel.wzlibrary.model.UploadFileFailEvent;
import cn.lorlavel.wzlibrary.view.TitleBar;

import com.alibaba.fastjson2.TypeReference;
import com.blankj.utilcode.util.StringUtils;
import com.blankj.utilcode.util.UriUtils;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

import unnamed.ImageProcessor;
import unnamed.HttpCallback;
import unnamed.HttpClient;
import unnamed.FileNames;
import unnamed.SdkBootstrap;
import unnamed.AsyncRunner;
import unnamed.TitleBarListener;
import unnamed.ToastHelper;

public class ScanPlateNumberActivity extends BaseCompatActivity implements View.OnClickListener {

    public TitleBar titleBar;
    public PreviewView previewView;
    public ImageView previewImage;
    public TextView scanTipText;
    public TextView oldPlateText;
    public TextView newPlateText;
    public ImageView takePhotoButton;
    public TextView reTakeText;
    public LinearLayout scanBox;
    public LinearLayout newPlateLayout;
    public LinearLayout flashLampLayout;
    public TextView flashLampTipText;
    public ImageView flashLampTipIcon;

    /**
     * Mirrors the torch state. Only toggleFlash changes it, keeping the torch, tip text, colour
     * and icon in step.
     */
    public boolean flashOn = false;
    public Camera camera;
    public MessageDialog dialog;
    public SoundPool soundPool;

    /**
     * Expected plate from the intent. It is compared with the recognized plate by exact string
     * equality and is highlighted in the error dialog.
     */
    public String plateNumber;
    /**
     * Remaining upload attempts. onSuccess decrements it before checking the result, so a start
     * value of 2 gives one silent mismatch (2→1) and then the error dialog on the second mismatch
     * (1→0).
     */
    public int uploadTimes;
    /**
     * JSON object text. Each top-level entry becomes a string form field of the upload.
     */
    public String requestData;
    /**
     * Stays empty until the first mismatch and is never cleared, so every later back press asks
     * for confirmation, even after a retake.
     */
    public String errorMessage;
    /**
     * Rebuilt for every recognition result. It stays null until the first upload succeeds, and in
     * that case the error dialog's confirm button only closes the dialog.
     */
    public ScanPlateNumEvent scanEvent = null;
    /**
     * Collects the file code of each mismatched upload, in order. It is created in initData.
     */
    public List<String> fileCodes;
    /**
     * Assigned inside the camera-provider listener just before camera is bound, so a non-null
     * camera implies this is set too.
     */
    public ImageCapture imageCapture;

    /**
     * The extra keys must match those read in initViews. A missing key_uploadTimes reads as 0
     * there, so the first mismatch already shows the error dialog.
     */
    public static void start(Context context, String plateNumber, int uploadTimes, String requestData) {
        Intent intent = new Intent(context, ScanPlateNumberActivity.class);
        intent.putExtra("key_plateNumber", plateNumber);
        intent.putExtra("key_uploadTimes", uploadTimes);
        intent.putExtra("key_requestData", requestData);
        context.startActivity(intent);
    }

    /**
     * Plays sound ID 1 at full left and right volume, with priority 0, no loop and normal rate. It
     * relies on the single sample loaded in initData having that ID.
     */
    public final void playAlertSound() {
        soundPool.play(1, 1, 1, 0, 0, 1);
    }

    /**
     * Returns to the live preview for another shot. It resets the box and the text colours to
     * their normal look, but keeps errorMessage, fileCodes and uploadTimes, so earlier attempts
     * still count.
     */
    public final void showRetakeLayout() {
        takePhotoButton.setVisibility(View.VISIBLE);
        flashLampLayout.setVisibility(View.VISIBLE);
        previewImage.setVisibility(View.GONE);
        previewView.setVisibility(View.VISIBLE);
        scanTipText.setVisibility(View.GONE);
        reTakeText.setVisibility(View.GONE);
        newPlateLayout.setVisibility(View.GONE);
        scanBox.setBackgroundResource(R.drawable.sdk_shape_scan_box_success);
        oldPlateText.setTextColor(getResources().getColor(R.color.text1_color));
        newPlateText.setTextColor(getResources().getColor(R.color.text1_color));
    }

    /**
     * Builds the confirmation dialog shown after the last allowed mismatch. The button lambdas
     * read the dialog field, so it must hold this dialog when they run.
     */
    public final void showErrorDialog() {

        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            dialog = null;
        }

        SpannableStringBuilder stringBuilder = new SpannableStringBuilder("本次交易系统自动核验未通过，将转入人工复核，请确认本次交易车牌号为");
        // The span covers the last plateNumber.length() characters, which is exactly the appended
        // plate. For a prefix of N characters and a 7-character plate, the span is [N, N+7).
        // plateNumber must be non-null here.
        stringBuilder.append(plateNumber)
                .setSpan(new ForegroundColorSpan(getResources().getColor(R.color.error_color)),
                        stringBuilder.length() - plateNumber.length(), stringBuilder.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The `true` makes 24 a dip size, so the plate is drawn larger than the prefix.
        stringBuilder.setSpan(new AbsoluteSizeSpan(24, true), stringBuilder.length() - plateNumber.length(),
                stringBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        MessageDialog.Builder builder = new MessageDialog.Builder(currentActivity);
        builder.setCancelable(true);
        builder.setCanceledOnTouchOutside(true);
        builder.setMessage(stringBuilder);

        // Confirming replaces the event's single file code with all mismatched codes joined by
        // commas (["a","b"] becomes "a,b"), then posts the event and closes. With an empty list,
        // the event keeps its own code.
        builder.setPositiveButton("确定", view -> {
            dialog.cancel();
            if (scanEvent != null) {

                if (!fileCodes.isEmpty()) {
                    StringBuilder codes = new StringBuilder();
                    for (int i = 0; i < fileCodes.size(); i++) {
                        codes.append(fileCodes.get(i));
                        if (i < fileCodes.size() - 1) {
                            codes.append(",");
                        }
                    }
                    scanEvent.imgCode = codes.toString();
                }
                EventBus.getDefault().post(scanEvent);
                finish();
            }
        });
        // Cancelling goes back to the preview so the user can shoot again.
        builder.setNegativeButton("取消", view -> {
            dialog.cancel();
            showRetakeLayout();
        });
        dialog = builder.create();
        dialog.show();
    }

    /**
     * Camera setup is asynchronous. The listener runs on the main executor once the provider is
     * ready, and until then camera stays null, so takePhoto and toggleFlash do nothing.
     */
    public final void startCamera() {

        ListenableFuture<ProcessCameraProvider> cameraProviderFuture = ProcessCameraProvider.getInstance(this);
        cameraProviderFuture.addListener(() -> {
            try {
                ProcessCameraProvider cameraProvider = cameraProviderFuture.get();
                Preview preview = new Preview.Builder()
                        .build();

                preview.setTargetRotation(Surface.ROTATION_0);
                preview.setSurfaceProvider(previewView.getSurfaceProvider());

                CameraSelector cameraSelector =
                        CameraSelector.DEFAULT_BACK_CAMERA;

                // The analysis size is taken from previewView's current width and height.
                // KEEP_ONLY_LATEST drops older frames rather than queueing them.
                ImageAnalysis imageAnalysis =
                        new ImageAnalysis.Builder()
                                .setTargetResolution(new Size(previewView.getWidth(), previewView.getHeight()))
                                .setBackpressureStrategy(
                                        ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                                .build();

                // The target size is converted from 335×124 dp to pixels for this screen.
                imageCapture = new ImageCapture.Builder()
                        .setTargetResolution(new Size(SdkBootstrap.dpToPx(335), SdkBootstrap.dpToPx(124)))
                        .build();

                // Unbinding first clears any earlier use-case bindings before binding capture,
                // analysis and preview to this activity's lifecycle.
                cameraProvider.unbindAll();
                camera = cameraProvider.bindToLifecycle(this, cameraSelector, imageCapture, imageAnalysis, preview);

            } catch (Exception e) {
                e.printStackTrace();
                ToastHelper.show("相机启动失败");
            }
        }, ContextCompat.getMainExecutor(this));

    }

    public final void takePhoto() {
        // Without a bound camera (it failed to start) there is nothing to take.
        if (camera == null) {
            return;
        }
        // The loading indicator stays up through capture and upload. It is hidden on each error
        // path or after the upload answers.
        showLoading();
        // Saves into the app-specific Pictures directory under a generated name with a .jpg
        // suffix.
        File outFile = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), FileNames.generate() + ".jpg");
        ImageCapture.OutputFileOptions fileOptions =
                new ImageCapture.OutputFileOptions.Builder(outFile).build();

        imageCapture.takePicture(fileOptions, ContextCompat.getMainExecutor(this), new ImageCapture.OnImageSavedCallback() {

            @Override
            public void onError(ImageCaptureException exception) {
                ToastHelper.show("拍照异常");
                hideLoading();
            }

            @Override
            public void onImageSaved(ImageCapture.OutputFileResults outputFileResults) {
                runOnUiThread(() -> {
                    try {
                        //获取拍摄的内容
                        Uri pictureUri = outputFileResults.getSavedUri();
                        // Reads the EXIF rotation from the saved file's path. A positive value
                        // rotates the bitmap so that the on-screen preview is upright.
                        int orientation = ImageProcessor.readRotation(UriUtils.uri2File(pictureUri).getAbsolutePath());

                        Bitmap originBitmap;
                        // try-with-resources closes the stream even if decoding throws.
                        try (InputStream inputStream = getContentResolver().openInputStream(pictureUri)) {
                            originBitmap = BitmapFactory.decodeStream(inputStream);
                        }
                        if (orientation > 0) {
                            originBitmap = ImageProcessor.rotateBitmap(orientation, originBitmap);
                        }

                        previewImage.setImageBitmap(originBitmap);
                        previewImage.setVisibility(View.VISIBLE);
                        previewView.setVisibility(View.GONE);

                        takePhotoButton.setVisibility(View.INVISIBLE);
                        flashLampLayout.setVisibility(View.GONE);
                        // turn the torch off once the photo is taken
                        if (flashOn) {
                            toggleFlash();
                        }
                        // The upload is rebuilt from the saved file, not from the bitmap shown
                        // here.
                        processCapturedImage(pictureUri);
                    } catch (IOException e) {
                        ToastHelper.show("拍照异常");
                        hideLoading();
                    }
                });
            }
        });

    }

    /**
     * After a mismatch, back asks for confirmation first. Confirming closes the screen without
     * posting any event.
     */
    @Override
    public void onBackPressed() {
        if (!TextUtils.isEmpty(errorMessage)) {
            if (dialog != null) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                dialog = null;
            }
            MessageDialog.Builder builder = new MessageDialog.Builder(currentActivity);
            builder.setCancelable(true);
            builder.setCanceledOnTouchOutside(true);
            builder.setMessage(errorMessage);

            builder.setPositiveButton("确定返回", view -> {
                dialog.cancel();
                finish();
            });
            dialog = builder.create();
            dialog.show();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View view) {

        // Dispatches by view id for the four views registered in initViews.
        int viewId = view.getId();
        if (viewId == R.id.iv_take_photo) {
            takePhoto();

        } else if (viewId == R.id.tv_re_take) {
            showRetakeLayout();

        } else if (viewId == R.id.tv_back) {
            onBackPressed();

        } else if (viewId == R.id.ll_flash_lamp) {
            toggleFlash();

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismissing the dialog before the window goes away, then releasing the SoundPool, frees
        // both with the activity.
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            dialog = null;
        }
        soundPool.release();
        soundPool = null;
    }

    @Override
    public void initData() {
        // Loads the alert sample once for playAlertSound. fileCodes is created here before any
        // upload can add to it.
        soundPool = new SoundPool.Builder().build();
        soundPool.load(this, R.raw.alert, 1);
        fileCodes = new ArrayList<>();
    }

    @Override
    public void registerEventBus(Object subscriber) {

    }


    @Override
    public int getLayoutId() {
        return R.layout.sdk_activity_scan_plate_num;
    }

    @Override
    public void initViews() {
        titleBar = findViewById(R.id.mTitleBar);
        previewView = findViewById(R.id.previewView);
        previewImage = findViewById(R.id.iv_preview);
        scanTipText = findViewById(R.id.tv_scan_tip);
        oldPlateText = findViewById(R.id.tv_old_plate);
        newPlateText = findViewById(R.id.tv_new_plate);

        takePhotoButton = findViewById(R.id.iv_take_photo);
        reTakeText = findViewById(R.id.tv_re_take);

        scanBox = findViewById(R.id.rv_box);
        newPlateLayout = findViewById(R.id.ll_new_plate);

        flashLampLayout = findViewById(R.id.ll_flash_lamp);
        flashLampTipText = findViewById(R.id.tv_flash_lamp_tip);
        flashLampTipIcon = findViewById(R.id.iv_flash_lamp_tip);

        findViewById(R.id.iv_take_photo).setOnClickListener(this);
        findViewById(R.id.tv_re_take).setOnClickListener(this);
        findViewById(R.id.tv_back).setOnClickListener(this);
        findViewById(R.id.ll_flash_lamp).setOnClickListener(this);

        titleBar.setTitle(R.string.scan_plate_title);
        titleBar.setOnTitleBarListener(new TitleBarListener() {

            @Override
            public void onBackClick(View view) {
                onBackPressed();
            }

            @Override
            public void onTitleClick(View view) {

            }

            @Override
            public void onRightClick(View view) {

            }
        });

        // Without extras there is no plate to check, so the screen closes before the camera
        // starts.
        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            finish();
            return;
        }
        plateNumber = extras.getString("key_plateNumber");
        uploadTimes = extras.getInt("key_uploadTimes");
        requestData = extras.getString("key_requestData");
        oldPlateText.setText(plateNumber);
        // The camera starts only after the expected plate has been read and shown.
        startCamera();
    }

    public final void toggleFlash() {
        if (camera == null) {
            return;
        }
        flashOn = !flashOn;
        camera.getCameraControl().enableTorch(flashOn);
        flashLampTipText.setText(flashOn ? R.string.close_flash_lamp : R.string.open_flash_lamp);
        flashLampTipText.setTextColor(getResources().getColor(flashOn ? R.color.base_color : R.color.text2_color));
        flashLampTipIcon.setImageResource(flashOn ? R.mipmap.ic_flash_lamp_open : R.mipmap.ic_flash_lamp_close);
    }

    /**
     * Decodes the photo at about 1000×1000, applies the EXIF rotation and compresses it to a file,
     * all on a background runner. A failed decode returns null.
     */
    public void processCapturedImage(Uri pictureUri) {
        AsyncRunner.execute(() -> {
            int orientation = ImageProcessor.readRotation(UriUtils.uri2File(pictureUri).getAbsolutePath());

            Bitmap originBitmap = ImageProcessor.decodeBitmap(this, pictureUri, 1000, 1000);
            if (originBitmap != null) {
                Bitmap rotateBitmap = originBitmap;
                if (orientation > 0) {
                    rotateBitmap = ImageProcessor.rotateBitmap(orientation, originBitmap);
                }
                return ImageProcessor.compressToFile(this, rotateBitmap, 2048);

            } else {
                return null;
            }
        }, new AsyncRunner.Callback<File>() {

            @Override
            public void onResult(File file) {
                // Each top-level requestData entry is sent as a string, and null2Length0 turns a
                // null string into an empty one.
                HashMap<String, String> params = new HashMap<>();
                if (!StringUtils.isEmpty(requestData)) {
                    JsonObject jsonObject = JsonParser.parseString(requestData).getAsJsonObject();
                    for (Map.Entry<String, JsonElement> jsonEntity : jsonObject.entrySet()) {
                        params.put(jsonEntity.getKey(), StringUtils.null2Length0(jsonEntity.getValue().getAsString()));
                    }
                }
                // The image goes in the multipart field named "file", alongside params.
                HttpClient.getInstance().upload("file/file/cheerUpLicensePictureUpload", params, "file", file, new HttpCallback<List<PlateBean>>() {

                    @Override
                    public void onSuccess(List<PlateBean> beans) {
                        hideLoading();
                        // Decrementing before handlePlateResult means its retry check sees the
                        // count left after this attempt.
                        uploadTimes--;
                        // Only the first recognition result is used.
                        handlePlateResult(beans.get(0));
                    }

                    @Override
                    public void onFail(String responseCode, String message) {
                        hideLoading();
                        // Response code "1099" ends the flow: it posts UploadFileFailEvent and
                        // closes. Any other failure returns to the preview and shows the server
                        // message.
                        if (responseCode.equals("1099")) {
                            EventBus.getDefault().post(new UploadFileFailEvent());
                            finish();
                            return;
                        }
                        showRetakeLayout();
                        showToast(message);
                    }

                    @Override
                    public Type getType() {
                        return new TypeReference<BaseModel<List<PlateBean>>>() {
                        }.getType();
                    }
                });

            }

            @Override
            public void onError(Throwable e) {
                hideLoading();
                runOnUiThread(() -> showRetakeLayout());
            }
        });
    }

    /**
     * Shows the recognized plate and colours the tip, the box and the new plate by whether it
     * exactly equals the expected one. On a mismatch it also enables the retake link and keeps the
     * file code.
     */
    public final void handlePlateResult(PlateBean plateBean) {
        scanTipText.setVisibility(View.VISIBLE);
        newPlateLayout.setVisibility(View.VISIBLE);
        boolean isPassCheck;
        String tipText;
        if (plateBean.licensePlateNumber.equals(plateNumber)) {
            isPassCheck = true;
            tipText = "车牌号匹配成功，去下单支付";
            scanTipText.setBackgroundResource(R.drawable.sdk_shape_scan_price_success);
            scanTipText.setTextColor(getResources().getColor(R.color.allow_color));
            scanBox.setBackgroundResource(R.drawable.sdk_shape_scan_box_success);

        } else {
            isPassCheck = false;
            tipText = "车牌号识别失败，请重新拍照";
            errorMessage = tipText;
            scanTipText.setTextColor(getResources().getColor(R.color.error_color));
            scanTipText.setBackgroundResource(R.drawable.sdk_shape_scan_price_error);
            scanBox.setBackgroundResource(R.drawable.sdk_shape_scan_box_error);
            reTakeText.setVisibility(View.VISIBLE);
            fileCodes.add(plateBean.fileCode);
        }
        scanTipText.setText(tipText);
        newPlateText.setText(plateBean.licensePlateNumber);
        newPlateText.setTextColor(getResources().getColor(isPassCheck ? R.color.text1_color : R.color.error_color));

        // The event carries this upload's file path and code. A later confirm in showErrorDialog
        // may overwrite its code.
        scanEvent = new ScanPlateNumEvent(plateBean.filePath, plateBean.fileCode);
        if (isPassCheck) {
            playAlertSound();
            // On a match, the event is posted and the screen closed after 500 ms, so the success
            // state stays visible meanwhile.
            scanTipText.postDelayed(new Runnable() {
                @Override
                public void run() {
                    EventBus.getDefault().post(scanEvent);
                    finish();
                }
            }, 500);

        } else {
            // While attempts remain, the user retakes through the retake link. At zero or below,
            // the confirmation dialog takes over.
            if (uploadTimes <= 0) {
                showErrorDialog();
            }

        }
    }

}
