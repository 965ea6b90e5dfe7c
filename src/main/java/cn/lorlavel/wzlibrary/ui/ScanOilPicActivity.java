/*
 * Shows an order's amount, fuel volume and unit price over a live back-camera preview, takes a
 * photo of the receipt, and uploads a smaller copy for the server to check. The flow is
 * startCamera, then takePhoto, then uploadPicture, then showValidationResult. A passing result
 * posts a ScanOilPicEvent and closes the screen. A failing result records the file code and shows
 * the error state, and once bean.uploadTimes reaches zero it opens a dialog asking the user to
 * confirm the values for manual review. The fields bean, picEvent, fileCodes, errorMessage and
 * dialog carry state between these steps and the back handling.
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
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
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
import cn.lorlavel.wzlibrary.model.JsBean;
import cn.lorlavel.wzlibrary.model.RefuelingBeanNew;
import cn.lorlavel.wzlibrary.model.ScanOilConfig;
import cn.lorlavel.wzlibrary.model.ScanOilPicEvent;
import cn.lorlavel.wzlibrary.model.UploadFileFailEvent;
import cn.lorlavel.wzlibrary.view.ScanErrorDialog;
import cn.lorlavel.wzlibrary.view.ScanExampleDialog;
import cn.lorlavel.wzlibrary.view.TitleBar;

import com.alibaba.fastjson2.TypeReference;
import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.SizeUtils;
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
import java.util.Set;

import org.greenrobot.eventbus.EventBus;

import unnamed.AsyncRunner;
import unnamed.FileNames;
import unnamed.HttpCallback;
import unnamed.HttpClient;
import unnamed.ImageProcessor;
import unnamed.PriceFormatter;
import unnamed.SdkBootstrap;
import unnamed.TitleBarListener;
import unnamed.ToastHelper;

public class ScanOilPicActivity extends BaseCompatActivity implements View.OnClickListener {

    public TitleBar titleBar;
    public PreviewView previewView;
    public ImageView previewImage;
    public TextView amountText;
    public TextView literText;
    public TextView unitPriceText;
    public TextView tipText;
    public LinearLayout scanBox;
    public TextView flashLampText;
    public ImageView flashLampIcon;
    public RelativeLayout takePhotoLayout;
    public RelativeLayout scanErrorLayout;

    public ImageCapture imageCapture;
    public Camera camera;
    /**
     * Holds the fileCode of each upload the server rejected, in order. The positive button of the
     * mismatch dialog joins them into picEvent.imgCode.
     */
    public List<String> fileCodes;

    /**
     * Only toggleFlash changes this flag, and it drives the torch, label, colour and icon
     * together, so they stay in step with it.
     */
    public boolean flashOn = false;

    /**
     * The request passed in through the intent. It supplies the values shown on screen and the
     * form fields for the upload. Its uploadTimes count is decremented on each successful upload
     * response.
     */
    public JsBean bean;

    public ScanExampleDialog exampleDialog;
    public ScanErrorDialog errorDialog;
    /**
     * One slot shared by the mismatch dialog and the back-confirmation dialog. Each builder
     * dismisses and clears the previous dialog first, so at most one is open at a time.
     */
    public MessageDialog dialog;
    /**
     * Set only when validation fails. Once it is non-empty, a back press asks for confirmation
     * instead of leaving.
     */
    public String errorMessage;
    public SoundPool soundPool;
    /**
     * Null until the first upload response arrives, then replaced by each later one. While it is
     * null, the confirm button of the mismatch dialog only closes the dialog.
     */
    public ScanOilPicEvent picEvent = null;

    @Override
    public void initData() {
        soundPool = new SoundPool.Builder().build();
        soundPool.load(this, R.raw.alert, 1);
        // Created here so that it exists before any rejected upload adds to it.
        fileCodes = new ArrayList<>();
    }

    @Override
    public int getLayoutId() {
        return R.layout.sdk_activity_scan_oil_pic;
    }

    @Override
    public void initViews() {

        Bundle extras = getIntent().getExtras();
        // Without extras there is no JsBean to show or upload, so the screen closes at once. The
        // return also skips the view lookups and the camera start.
        if (extras == null) {
            finish();
            return;
        }

        titleBar = findViewById(R.id.mTitleBar);
        previewView = findViewById(R.id.previewView);
        previewImage = findViewById(R.id.iv_preview);
        amountText = findViewById(R.id.tv_amount);
        literText = findViewById(R.id.tv_liter);
        unitPriceText = findViewById(R.id.tv_unit_price);
        tipText = findViewById(R.id.tv_scan_tip);
        scanBox = findViewById(R.id.rv_box);
        flashLampText = findViewById(R.id.tv_flash_lamp_tip);
        flashLampIcon = findViewById(R.id.iv_flash_lamp_tip);
        takePhotoLayout = findViewById(R.id.rl_take_photo);
        scanErrorLayout = findViewById(R.id.rl_scan_error);
        exampleDialog = new ScanExampleDialog(this);
        // The action of the error dialog returns the screen to the live-preview capture state.
        errorDialog = new ScanErrorDialog(this, v -> showCameraView());

        findViewById(R.id.iv_take_photo).setOnClickListener(this);
        findViewById(R.id.tv_scan_back).setOnClickListener(this);
        findViewById(R.id.tv_scan_re_take).setOnClickListener(this);
        findViewById(R.id.tv_back).setOnClickListener(this);
        findViewById(R.id.ll_flash_lamp).setOnClickListener(this);

        titleBar.setTitle(R.string.scan_oil_pic_title);
        TextView rightView = titleBar.getRightView();
        if (rightView != null) {
            // The cast requires the right view's parent to use FrameLayout parameters. The 8 dp
            // margin is converted to pixels before it is assigned.
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) rightView.getLayoutParams();
            layoutParams.rightMargin = SizeUtils.dp2px(8.0f);
        }
        // The left view opens the example dialog instead of leaving, and the right view runs the
        // same back handling as the on-screen back buttons.
        titleBar.setOnTitleBarListener(new TitleBarListener() {

            @Override
            public void onBackClick(View leftView) {
                exampleDialog.showDialog();
            }

            @Override
            public void onRightClick(View rightView) {
                onBackPressed();
            }

            @Override
            public void onTitleClick(View titleView) {

            }
        });

        // Read with the same "key_params" key that start() writes.
        bean = (JsBean) extras.getSerializable("key_params");
        amountText.setText(PriceFormatter.format(bean.orderPrice, "100", 2));
        // The oil type is appended straight after the volume. null2Length0 turns a null type into
        // an empty string, so "30" with a null type shows "30" and not "30null".
        literText.setText(bean.oilLiter
                + StringUtils.null2Length0(bean.oilTypeStr));
        unitPriceText.setText(PriceFormatter.format(bean.unitPrice, "100", 2));

        // pageConfig is optional JSON. Each title is replaced only when the config gives a
        // non-empty value, otherwise the layout's text stays. The example dialog gets its content
        // only when a config is present.
        if (!StringUtils.isEmpty(bean.pageConfig)) {
            ScanOilConfig config = gson.fromJson(bean.pageConfig, ScanOilConfig.class);

            if (!StringUtils.isEmpty(config.tipString)) {
                TextView tipTitle = findViewById(R.id.tv_title_tip);
                tipTitle.setText(config.tipString);
            }
            if (!StringUtils.isEmpty(config.amountTitle)) {
                TextView amountTitle = findViewById(R.id.tv_amount_title);
                amountTitle.setText(config.amountTitle);
            }
            if (!StringUtils.isEmpty(config.literTitle)) {
                TextView literTitle = findViewById(R.id.tv_liter_title);
                literTitle.setText(config.literTitle);
            }
            if (!StringUtils.isEmpty(config.unitTitle)) {
                TextView unitTitle = findViewById(R.id.tv_unit_price_title);
                unitTitle.setText(config.unitTitle);
            }

            exampleDialog.setExample(config.exampleImage, config.exampleTitle, config.exampleDesc);
        }
        // A key that is missing reads as false, so the example dialog opens on the first visit
        // only, after which the flag is stored as true.
        boolean hasFirstShow = SPUtils.getInstance().getBoolean("key_first_show");
        if (!hasFirstShow) {
            exampleDialog.showDialog();
            SPUtils.getInstance().put("key_first_show", true);
        }

        // Started last, after previewView has been looked up, because the camera setup reads its
        // surface provider and size.
        startCamera();
    }

    @Override
    public void registerEventBus(Object subscriber) {

    }

    /**
     * Returns without changing anything while no camera is bound. Otherwise it flips the flag and
     * then sets the torch and the label, colour and icon from the new value.
     */
    public final void toggleFlash() {
        if (camera == null) {
            return;
        }
        flashOn = !flashOn;
        camera.getCameraControl().enableTorch(flashOn);
        flashLampText.setText(flashOn ? R.string.close_flash_lamp : R.string.open_flash_lamp);
        flashLampText.setTextColor(getResources().getColor(flashOn ? R.color.base_color : R.color.text2_color));
        flashLampIcon.setImageResource(flashOn ? R.mipmap.ic_flash_lamp_open : R.mipmap.ic_flash_lamp_close);
    }

    /**
     * Returns the screen to the capture state: live preview on, captured image and tip hidden, box
     * and values back to normal colours. It leaves errorMessage and fileCodes as they are, so
     * after a failed check a back press still asks for confirmation.
     */
    public final void showCameraView() {
        takePhotoLayout.setVisibility(View.VISIBLE);
        scanErrorLayout.setVisibility(View.GONE);
        previewImage.setVisibility(View.GONE);
        previewView.setVisibility(View.VISIBLE);
        tipText.setVisibility(View.GONE);
        scanBox.setBackgroundResource(R.drawable.sdk_shape_scan_box_success);
        amountText.setTextColor(getResources().getColor(R.color.text1_color));
        literText.setTextColor(getResources().getColor(R.color.text1_color));
        unitPriceText.setTextColor(getResources().getColor(R.color.text1_color));
    }

    public final void startCamera() {
        ListenableFuture<ProcessCameraProvider> future = ProcessCameraProvider.getInstance(this);
        // The listener runs on the main executor once the provider future completes, so binding
        // happens on the main thread.
        future.addListener(() -> {
            try {
                ProcessCameraProvider cameraProvider = future.get();
                Preview preview = new Preview.Builder().build();
                preview.setTargetRotation(Surface.ROTATION_0);
                preview.setSurfaceProvider(previewView.getSurfaceProvider());

                CameraSelector cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA;
                // The analysis target resolution comes from the preview view's current width and
                // height in pixels. KEEP_ONLY_LATEST drops frames that arrive while an older one
                // is still held.
                ImageAnalysis analysis = new ImageAnalysis.Builder()
                        .setTargetResolution(new Size(previewView.getWidth(), previewView.getHeight()))
                        .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                        .build();
                imageCapture = new ImageCapture.Builder()
                        .setTargetResolution(new Size(SdkBootstrap.dpToPx(335.0f), SdkBootstrap.dpToPx(290.0f)))
                        .build();

                // Unbinding first means a repeated call does not leave earlier use cases bound.
                // The returned Camera is the object that toggleFlash and takePhoto check for null.
                cameraProvider.unbindAll();
                camera = cameraProvider.bindToLifecycle(ScanOilPicActivity.this, cameraSelector, imageCapture, analysis, preview);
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
        showLoading();
        // Each capture is written to a new JPEG in the app's own pictures directory, named by
        // FileNames.generate().
        File file = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), FileNames.generate() + ".jpg");
        ImageCapture.OutputFileOptions outputFileOptions = new ImageCapture.OutputFileOptions.Builder(file).build();
        imageCapture.takePicture(outputFileOptions, ContextCompat.getMainExecutor(this), new ImageCapture.OnImageSavedCallback() {
            @Override
            public void onImageSaved(ImageCapture.OutputFileResults outputFileResults) {
                // The capture callback runs on the main executor, and all view work is in this
                // hop to the UI thread. Loading is hidden on each failure path here. On success
                // it is hidden later, in the upload callbacks.
                runOnUiThread(() -> {
                    try {
                        Uri uri = outputFileResults.getSavedUri();
                        String realPath = UriUtils.uri2File(uri).getAbsolutePath();
                        // The EXIF rotation is read from the saved file. Only a positive value
                        // rotates the bitmap, so the on-screen preview matches how the photo was
                        // held.
                        int exifOrientation = ImageProcessor.readRotation(realPath);
                        Bitmap original;
                        try (InputStream in = getContentResolver().openInputStream(uri)) {
                            original = BitmapFactory.decodeStream(in);
                        }
                        if (exifOrientation > 0) {
                            original = ImageProcessor.rotateBitmap(exifOrientation, original);
                        }
                        previewImage.setImageBitmap(original);
                        previewImage.setVisibility(View.VISIBLE);
                        previewView.setVisibility(View.GONE);
                        // The torch is switched off through toggleFlash rather than directly, so
                        // the label and icon reset along with it.
                        if (flashOn) {
                            toggleFlash();
                        }
                        // The upload gets the same URI and decodes the file again on its own,
                        // separate from the full-size preview bitmap.
                        uploadPicture(uri);
                    } catch (IOException err) {
                        ToastHelper.show("拍照异常");
                        hideLoading();
                    }
                });
            }

            @Override
            public void onError(ImageCaptureException exception) {
                ToastHelper.show("拍照异常");
                hideLoading();
            }
        });
    }

    public void uploadPicture(Uri uri) {
        // Runs off the main thread. It decodes with 1000 by 1000 passed to decodeBitmap, applies
        // the same EXIF rotation as the preview, and passes 2048 to compressToFile. A failed
        // decode makes the result null.
        AsyncRunner.execute(() -> {
            String realPath = UriUtils.uri2File(uri).getAbsolutePath();
            int exifOrientation = ImageProcessor.readRotation(realPath);
            Bitmap bitmap = ImageProcessor.decodeBitmap(this, uri, 1000, 1000);
            if (bitmap != null) {
                if (exifOrientation > 0) {
                    bitmap = ImageProcessor.rotateBitmap(exifOrientation, bitmap);
                }
                return ImageProcessor.compressToFile(this, bitmap, 2048);
            }
            return null;
        }, new AsyncRunner.Callback<File>() {
            @Override
            public void onResult(File file) {
                // Each top-level field of requestData becomes a string form parameter through
                // getAsString, with null mapped to empty. For example, {"a":"x","b":2} gives a="x"
                // and b="2".
                JsonObject parent = JsonParser.parseString(bean.requestData).getAsJsonObject();
                Set<Map.Entry<String, JsonElement>> entries = parent.entrySet();
                HashMap<String, String> params = new HashMap<>();
                for (Map.Entry<String, JsonElement> entry : entries) {
                    params.put(entry.getKey(), StringUtils.null2Length0(entry.getValue().getAsString()));
                }
                // The compressed file is sent under the form field "file" together with those
                // parameters.
                HttpClient.getInstance().upload("file/file/cheerUpPictureUploadVersion3", params, "file", file, new HttpCallback<RefuelingBeanNew>() {
                    @Override
                    public void onSuccess(RefuelingBeanNew result) {
                        // Hides the shutter controls and shows the result controls. uploadTimes is
                        // decremented before showValidationResult, so its zero check counts this
                        // upload: with uploadTimes at 1, a failed check opens the mismatch dialog.
                        takePhotoLayout.setVisibility(View.GONE);
                        scanErrorLayout.setVisibility(View.VISIBLE);
                        hideLoading();
                        bean.uploadTimes--;
                        showValidationResult(result);
                    }

                    @Override
                    public void onFail(String code, String message) {
                        hideLoading();
                        // For code "1099" it posts UploadFileFailEvent and closes the screen. Any
                        // other code keeps the screen open, with the error dialog and the server
                        // message, so the user can take another photo.
                        if (code.equals("1099")) {
                            EventBus.getDefault().post(new UploadFileFailEvent());
                            finish();
                        } else {
                            errorDialog.showDialog();
                            takePhotoLayout.setVisibility(View.GONE);
                            scanErrorLayout.setVisibility(View.VISIBLE);
                            showToast(message);
                        }
                    }

                    @Override
                    public Type getType() {
                        // The anonymous TypeReference subclass captures the generic type
                        // BaseModel<RefuelingBeanNew> so the response can be parsed into it.
                        return new TypeReference<BaseModel<RefuelingBeanNew>>() {
                        }.getType();
                    }
                });
            }

            @Override
            public void onError(Throwable throwable) {
                // If preparing the file fails, the loading state ends and the screen returns to
                // the live camera.
                hideLoading();
                runOnUiThread(() -> showCameraView());
            }
        });
    }

    public final void playAlertSound() {
        // sample id 1 is the alert loaded in initData
        soundPool.play(1, 1.0f, 1.0f, 0, 0, 1.0f);
    }

    /**
     * Switches the tip's text and colours on the server verdict. Passing closes the screen after
     * the alert sound. Failing keeps the screen open for another shot until the uploads run out.
     */
    public final void showValidationResult(RefuelingBeanNew result) {
        boolean validSuccess;
        String tips;
        tipText.setVisibility(View.VISIBLE);
        // "0" means the server accepted the photo
        if (result.validationResults.equals("0")) {
            validSuccess = true;
            tips = "数据校验成功，去下单支付";
            tipText.setBackgroundResource(R.drawable.sdk_shape_scan_price_success);
            tipText.setTextColor(getResources().getColor(R.color.allow_color));
        } else {
            validSuccess = false;
            tips = "数据校验失败，重新拍照";
            errorMessage = "数据校验失败，重新拍照";
            tipText.setTextColor(getResources().getColor(R.color.error_color));
            tipText.setBackgroundResource(R.drawable.sdk_shape_scan_price_error);
            // Only rejected uploads are recorded, so the joined codes later list just the failed
            // attempts.
            fileCodes.add(result.fileCode);
        }
        tipText.setText(tips);
        // Built for both outcomes, so the mismatch dialog can still post the latest path and code
        // after a failure.
        picEvent = new ScanOilPicEvent(result.filePath, result.fileCode);
        if (validSuccess) {
            playAlertSound();
            // The 500 ms delay lets the sound play and the success tip show before the event is
            // posted and the screen closes.
            tipText.postDelayed(new Runnable() {
                @Override
                public void run() {
                    EventBus.getDefault().post(picEvent);
                    finish();
                }
            }, 500);
        } else {
            // no uploads left: ask the user to confirm the order for manual review
            if (bean.uploadTimes <= 0) {
                showPriceMismatchDialog();
            }
        }
    }

    /**
     * Builds the confirmation text, marking each of the three values in the error colour at 24 dp.
     * Confirming posts picEvent, and cancelling returns to the camera.
     */
    public final void showPriceMismatchDialog() {
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            dialog = null;
        }
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        ssb.append("本次交易系统自动核验未通过，将转入人工复核，请确认本次交易金额为");
        // Formatted with the same arguments as the value card, so the dialog shows the same
        // figures.
        String amount = PriceFormatter.format(bean.orderPrice, "100", 2);
        ssb.append(amount);
        // The span runs from length minus the appended text's length up to length. If the builder
        // held 30 characters and "12.00" was appended, the span covers 30 to 35, which is exactly
        // the amount.
        ssb.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.error_color)),
                ssb.length() - amount.length(), ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb.setSpan(new AbsoluteSizeSpan(24, true),
                ssb.length() - amount.length(), ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb.append("元，燃料加注量为");
        // oilLiter is appended without null mapping and its length() is read for the spans, so it
        // must be non-null here.
        ssb.append(bean.oilLiter);
        ssb.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.error_color)),
                ssb.length() - bean.oilLiter.length(), ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb.setSpan(new AbsoluteSizeSpan(24, true),
                ssb.length() - bean.oilLiter.length(), ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb.append(StringUtils.null2Length0(bean.oilTypeStr));
        ssb.append("，燃料单价为");
        String unitPrice = PriceFormatter.format(bean.unitPrice, "100", 2);
        ssb.append(unitPrice);
        ssb.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.error_color)),
                ssb.length() - unitPrice.length(), ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb.setSpan(new AbsoluteSizeSpan(24, true),
                ssb.length() - unitPrice.length(), ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb.append("元。");

        MessageDialog.Builder builder = new MessageDialog.Builder(currentActivity);
        builder.setCancelable(true);
        builder.setCanceledOnTouchOutside(true);
        builder.setMessage(ssb);
        // When rejected codes exist, imgCode becomes them joined by commas: ["a","b","c"] gives
        // "a,b,c", with no comma after the last. The event is then posted and the screen closes.
        builder.setPositiveButton("确定", v -> {
            dialog.cancel();
            if (picEvent != null) {
                if (!fileCodes.isEmpty()) {
                    StringBuilder codes = new StringBuilder();
                    for (int index = 0; index < fileCodes.size(); index++) {
                        codes.append(fileCodes.get(index));
                        if (index < fileCodes.size() - 1) {
                            codes.append(",");
                        }
                    }
                    picEvent.imgCode = codes.toString();
                }
                EventBus.getDefault().post(picEvent);
                finish();
            }
        });
        // Cancelling keeps the screen open and returns to the live preview for another attempt.
        builder.setNegativeButton("取消", v -> {
            dialog.cancel();
            showCameraView();
        });
        dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onBackPressed() {
        // After a failed check, back shows a confirmation. Confirming closes the screen without
        // posting any event. Otherwise the default back behaviour applies.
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
            builder.setPositiveButton("确定返回", v -> {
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
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.iv_take_photo) {
            takePhoto();
        } else if (id == R.id.tv_scan_re_take) {
            showCameraView();
        } else if (id == R.id.tv_back || id == R.id.tv_scan_back) {
            onBackPressed();
        } else if (id == R.id.ll_flash_lamp) {
            toggleFlash();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Any open dialog is dismissed so that it does not outlive the activity's window. The
        // SoundPool is released and cleared because it is used only by this screen.
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            dialog = null;
        }
        soundPool.release();
        soundPool = null;
    }

    /**
     * Puts the bean under "key_params", which initViews reads back with getSerializable. Without
     * that extra the screen closes immediately.
     */
    public static void start(Context context, JsBean bean) {
        Intent intent = new Intent(context, ScanOilPicActivity.class);
        intent.putExtra("key_params", bean);
        context.startActivity(intent);
    }
}
