/*
 * Runs a dashboard-photo screen. A CameraX back-camera preview is bound to this activity. A manual
 * capture writes a JPEG to app-specific storage, shows it rotated in place of the live preview,
 * then re-decodes, rotates and compresses it on a background thread and uploads it to
 * "file/file/dashboardUpload". The returned DashBoardBean drives either a success layout with
 * editable ODO and Adblue fields or a failure layout with retake. dashBoard holds the latest
 * result, is cleared by resetScanState, and decides what confirm and back do. Confirm posts a
 * ScanDashBoardEvent through EventBus and closes. soundPool must be built in initData before
 * playBeep runs.
 */
package cn.lorlavel.wzlibrary.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Environment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Surface;
import android.view.View;
import android.widget.EditText;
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
import cn.lorlavel.wzlibrary.model.DashBoardBean;
import cn.lorlavel.wzlibrary.model.ScanDashBoardEvent;
import cn.lorlavel.wzlibrary.model.UploadFileFailEvent;
import cn.lorlavel.wzlibrary.view.TitleBar;

import com.alibaba.fastjson2.TypeReference;
import com.blankj.utilcode.util.KeyboardUtils;
import com.blankj.utilcode.util.UriUtils;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;

import org.greenrobot.eventbus.EventBus;

import unnamed.AsyncRunner;
import unnamed.FileNames;
import unnamed.HttpCallback;
import unnamed.HttpClient;
import unnamed.ImageProcessor;
import unnamed.Logger;
import unnamed.SdkBootstrap;
import unnamed.StringUtils;
import unnamed.TitleBarListener;
import unnamed.ToastHelper;

/**
 * Implements OnClickListener so initViews can register this activity for eight buttons; onClick
 * tells them apart by view id, while rl_root gets its own listener.
 */
public class ScanDashBoardActivity extends BaseCompatActivity implements View.OnClickListener {

    // ===== 顶部标题栏 =====
    public TitleBar mTitleBar;

    // ===== 相机 & 拍照 =====
    public PreviewView mPreviewView;       // 相机预览画面（CameraX 提供）
    public ImageView iv_preview;           // 拍照后显示的图片预览
    public ImageView iv_take_photo;        // 手动拍照按钮

    // ===== 闪光灯 =====
    public ImageCapture imageCapture;
    /**
     * Null until the provider listener in startCamera binds the use cases; it stays null if
     * binding throws, and toggleFlashLamp and takePhoto return early on that null.
     */
    public Camera camera;
    /**
     * Tracks the torch state last requested and is flipped only in toggleFlashLamp, which keeps
     * the torch, label and icon in step; takePhoto reads it to switch the torch off after a shot.
     */
    public boolean flashOn = false;
    public LinearLayout ll_flash_lamp;     // 手电筒开关按钮
    public TextView tv_flash_lamp_tip;     // 手电筒文字提示
    public ImageView iv_flash_lamp_tip;    // 手电筒图标

    // ===== 扫描提示 =====
    public TextView tv_scan_tip;           // 扫描结果提示

    // ===== 数据输入区 & 按钮 =====
    public LinearLayout ll_data_box;       // ODO + Adblue 数据输入区域
    public LinearLayout ll_oto_box;        // ODO 输入框外层容器
    public LinearLayout ll_adblue_box;     // Adblue 输入框外层容器
    public EditText et_odo;                // ODO 编辑框：识别结果自动填入，支持手动修改
    public EditText et_adblue;             // Adblue 编辑框：同上
    public TextView tv_edit_oto;           // ODO 行"编辑"按钮：点击清空输入框并重新启用编辑，弹出键盘
    public TextView tv_edit_adblue;        // Adblue 行"编辑"按钮：同上

    // ===== 底部操作区 =====
    public RelativeLayout rl_bottom_def;   // 底部默认提示区
    public RelativeLayout rl_bottom_error; // 底部错误提示区（识别失败后显示返回 + 重新拍照）
    public TextView tv_confirm;            // 确认按钮（识别成功后显示，提交数据）

    // ===== 内部状态 =====
    public MessageDialog dialog;
    /**
     * Last upload result, possibly null; it is also kept when the server reports nothing
     * recognized, so readers must apply the "0" check themselves, as showResult and onBackPressed
     * do.
     */
    public DashBoardBean dashBoard;

    // 声音相关
    public SoundPool soundPool;

    public boolean resultPending = false;

    @Override
    public int getLayoutId() {
        return R.layout.sdk_activity_scan_dash_board;
    }

    @Override
    public void initViews() {
        mTitleBar = findViewById(R.id.mTitleBar);
        mPreviewView = findViewById(R.id.previewView);
        iv_preview = findViewById(R.id.iv_preview);
        iv_take_photo = findViewById(R.id.iv_take_photo);
        ll_flash_lamp = findViewById(R.id.ll_flash_lamp);
        tv_scan_tip = findViewById(R.id.tv_scan_tip);
        tv_flash_lamp_tip = findViewById(R.id.tv_flash_lamp_tip);
        iv_flash_lamp_tip = findViewById(R.id.iv_flash_lamp_tip);
        ll_data_box = findViewById(R.id.ll_data_box);
        ll_oto_box = findViewById(R.id.ll_oto_box);
        ll_adblue_box = findViewById(R.id.ll_adblue_box);
        et_odo = findViewById(R.id.et_odo);
        et_adblue = findViewById(R.id.et_adblue);
        tv_edit_oto = findViewById(R.id.tv_edit_oto);
        tv_edit_adblue = findViewById(R.id.tv_edit_adblue);
        rl_bottom_def = findViewById(R.id.rl_bottom_def);
        rl_bottom_error = findViewById(R.id.rl_bottom_error);
        tv_confirm = findViewById(R.id.tv_confirm);

        findViewById(R.id.iv_take_photo).setOnClickListener(this);
        findViewById(R.id.tv_back).setOnClickListener(this);
        findViewById(R.id.ll_flash_lamp).setOnClickListener(this);
        findViewById(R.id.tv_edit_oto).setOnClickListener(this);
        findViewById(R.id.tv_edit_adblue).setOnClickListener(this);
        findViewById(R.id.tv_error_back).setOnClickListener(this);
        findViewById(R.id.tv_re_take).setOnClickListener(this);
        findViewById(R.id.tv_confirm).setOnClickListener(this);
        // Tapping the background clears focus from both fields, which fires the focus listeners
        // below and locks any field that has text.
        findViewById(R.id.rl_root).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                et_odo.clearFocus();
                et_adblue.clearFocus();
            }
        });
        et_odo.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // onTextChanged also fires for setText calls from showResult and the edit buttons,
                // so the box style follows recognized values and cleared fields as well as typing.
                updateOdoStyle(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        et_adblue.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateAdblueStyle(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        et_odo.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                String text = et_odo.getText().toString().trim();
                // Only a field left with content is locked; an empty one stays enabled so it can
                // still be typed into, and a locked one is reopened only through its edit button,
                // which clears it first.
                if (!hasFocus && !TextUtils.isEmpty(text)) {
                    et_odo.setEnabled(false);
                    KeyboardUtils.hideSoftInput(et_odo);
                }
            }
        });

        et_adblue.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // 失去焦点且有内容时，锁定输入并收起键盘
                String text = et_adblue.getText().toString().trim();
                if (!hasFocus && !TextUtils.isEmpty(text)) {
                    et_adblue.setEnabled(false);
                    KeyboardUtils.hideSoftInput(et_adblue);
                }
            }
        });
        // 初始化标题栏样式

        mTitleBar.setTitle(R.string.scan_oil_pic_title);
        mTitleBar.setOnTitleBarListener(new TitleBarListener() {
            @Override
            public void onBackClick(View view) {
                // The title-bar back arrow goes through the same confirmation logic as the system
                // back key.
                onBackPressed();
            }

            @Override
            public void onRightClick(View view) {

            }

            @Override
            public void onTitleClick(View view) {

            }
        });
        // 启动相机预览
        startCamera();
        // 初始化扫描状态（显示预览、默认底部提示、隐藏结果区域）
        resetScanState();


    }

    /** 切换手电筒开关 */
    public final void toggleFlashLamp() {
        // Before binding finishes, or after it failed, there is no camera control; returning here
        // keeps flashOn from drifting away from the real torch state.
        if (camera == null) {
            return;
        }
        // Example: flashOn false becomes true, the torch is enabled, the label changes to the
        // close prompt in base_color and the open-lamp icon is shown; a second call reverses all
        // four.
        flashOn = !flashOn;
        camera.getCameraControl().enableTorch(flashOn);
        tv_flash_lamp_tip.setText(flashOn
                ? R.string.close_flash_lamp   // 已打开 → 提示关闭
                : R.string.open_flash_lamp);   // 已关闭 → 提示打开
        tv_flash_lamp_tip.setTextColor(getResources().getColor(
                flashOn ? R.color.base_color : R.color.text2_color));
        iv_flash_lamp_tip.setImageResource(flashOn
                ? R.mipmap.ic_flash_lamp_open
                : R.mipmap.ic_flash_lamp_close);
    }

    /** 确认识别结果，通过 EventBus 回传；无识别数据时提示用户重新拍照 */
    public final void submitScanResult() {
        // dashBoard is null when nothing came back since the last reset, including after
        // showResult(null) from a background failure.
        if (dashBoard==null){
            showToast("识别数据有误，请重新拍照");
            // 重置扫描状态，允许用户重新拍照
            resetScanState();
            return;
        }

        String odo = et_odo.getText().toString().trim();
        String adblue = et_adblue.getText().toString().trim();

        if (TextUtils.isEmpty(odo)){
            showToast("请输入ODO");
            return;
        }

        if (TextUtils.isEmpty(adblue)){
            showToast("请输入Adblue");
            return;
        }

        // The event carries the trimmed field text, which may have been edited by hand, not the
        // server's raw values; filePath and fileCode come from the server result.
        ScanDashBoardEvent event = new ScanDashBoardEvent(odo,adblue,dashBoard.filePath,dashBoard.fileCode);
        EventBus.getDefault().post(event);
        // The screen closes right after posting, so the event is the only way the entered values
        // leave it.
        finish();
    }

    /** 播放识别成功提示音 */
    public final void playBeep() {
        // Plays the sample loaded in initData once (loop 0), at full left and right volume,
        // priority 0 and normal rate; soundPool must already exist.
        soundPool.play(1, 1f, 1f, 0, 0, 1f);
    }

    /**
     * 重置扫描状态：显示预览画面、显示默认底部提示、
     * 隐藏识别结果区域与确认按钮
     */
    public final void resetScanState() {
        // Clearing dashBoard makes submitScanResult and onBackPressed treat the screen as having
        // no photo uploaded.
        dashBoard =null;
        iv_preview.setVisibility(View.GONE);
        mPreviewView.setVisibility(View.VISIBLE);
        rl_bottom_def.setVisibility(View.VISIBLE);
        tv_scan_tip.setVisibility(View.GONE);
        ll_data_box.setVisibility(View.GONE);
        rl_bottom_error.setVisibility(View.GONE);
        tv_confirm.setVisibility(View.GONE);
    }

    // ==================== 相机管理 ====================

    /** 启动 CameraX 相机预览绑定生命周期 */
    public final void startCamera() {
        // The provider is obtained asynchronously; the listener runs on the main executor, so the
        // view reads and the field writes inside it happen on the main thread.
        ListenableFuture<ProcessCameraProvider> cameraProviderFuture =
                ProcessCameraProvider.getInstance(this);
        cameraProviderFuture.addListener(() -> {
            try {
                ProcessCameraProvider cameraProvider = cameraProviderFuture.get();

                // 配置预览用例：输出到 PreviewView
                Preview preview = new Preview.Builder().build();
                preview.setTargetRotation(Surface.ROTATION_0); // 锁定方向
                preview.setSurfaceProvider(mPreviewView.getSurfaceProvider());

                // 使用后置摄像头
                CameraSelector cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA;

                // 配置图像分析用例
                ImageAnalysis imageAnalysis = new ImageAnalysis.Builder()
                        .setTargetResolution(new android.util.Size(mPreviewView.getWidth(), mPreviewView.getHeight()))
                        .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                        .build();

                // The capture target size is 335 by 290 dp, converted to pixels through
                // SdkBootstrap.dpToPx.
                imageCapture = new ImageCapture.Builder()
                        .setTargetResolution(new android.util.Size(
                                SdkBootstrap.dpToPx(335.0F),
                                SdkBootstrap.dpToPx(290.0F)))
                        .build();

                // 先解绑所有用例，再重新绑定
                cameraProvider.unbindAll();
                // 将所有用例绑定到生命周期，开始相机取帧
                camera = cameraProvider.bindToLifecycle(
                        this,
                        cameraSelector,
                        imageCapture,
                        imageAnalysis,
                        preview
                );

            } catch (Exception e) {
                e.printStackTrace();
                ToastHelper.show("相机启动失败");
            }
        }, ContextCompat.getMainExecutor(this));
    }

    /**
     * 手动拍照：显示加载框，拍照保存到本地后上传识别；
     * 拍照后显示预览图
     */
    public final void takePhoto() {
        // Without a bound camera (it failed to start) there is nothing to take.
        if (camera == null) {
            return;
        }
        // The loading indicator stays up until onError, an IOException below, or one of the upload
        // callbacks hides it.
        showLoading();
        // 保存到应用私有目录
        File photoFile = new File(
                getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                FileNames.generate() + ".jpg");
        ImageCapture.OutputFileOptions outputOptions = new ImageCapture.OutputFileOptions.Builder(photoFile).build();
        imageCapture.takePicture(outputOptions, ContextCompat.getMainExecutor(this),
                new ImageCapture.OnImageSavedCallback() {
                    @Override
                    public void onError(ImageCaptureException error) {
                        ToastHelper.show("拍照异常");
                        hideLoading();
                    }
                    @Override
                    public void onImageSaved(ImageCapture.OutputFileResults output) {
                        // The save callback runs on the main executor, so this hop to the UI
                        // thread runs at once.
                        runOnUiThread(() -> {
                            try {
                                // 读取照片并按旋转角度纠正方向
                                Uri uri = output.getSavedUri();
                                File file = UriUtils.uri2File(uri);
                                // The rotation is read from the saved file so the on-screen bitmap
                                // can be turned upright; only a degree above 0 triggers a
                                // rotation.
                                int degree = ImageProcessor.readRotation(file.getAbsolutePath());
                                Bitmap bitmap;
                                try (InputStream in = getContentResolver().openInputStream(uri)) {
                                    bitmap = BitmapFactory.decodeStream(in);
                                }
                                if (degree>0){
                                    bitmap = ImageProcessor.rotateBitmap(degree,bitmap);
                                }
                                // 显示预览图（隐藏实时相机预览）
                                iv_preview.setImageBitmap(bitmap);
                                iv_preview.setVisibility(View.VISIBLE);
                                mPreviewView.setVisibility(View.GONE);

                                // 关闭手电筒
                                if (flashOn) {
                                    toggleFlashLamp();
                                }

                                // The loading indicator is still showing here; the upload
                                // callbacks are what hide it.
                                uploadImage(uri);

                            } catch (IOException e) {
                                hideLoading();
                                ToastHelper.show("拍照异常");
                            }
                        });
                    }
                });
    }

    // ==================== 识别结果处理 ====================

    /**
     * 显示识别结果：
     * ① 成功 → 成功提示、显示数据输入框、预填识别值、显示确认按钮、播放提示音
     * ② 失败 → 显示错误提示、显示"返回 + 重新拍照"、隐藏确认按钮
     */
    public final void showResult(DashBoardBean result) {
        // Stored before the recognition check, so an unrecognized or null result still replaces
        // any earlier one.
        dashBoard = result;
        tv_scan_tip.setVisibility(View.VISIBLE);
        rl_bottom_def.setVisibility(View.GONE);

        // A reading counts as recognized when at least one value is other than "0" (the server's
        // answer for a value it could not read).
        if (result != null && (!StringUtils.isEqual(result.odo,"0") || !StringUtils.isEqual(result.adblue,"0"))) {
            // ✅ 识别成功
            playBeep();
            // Example: odo "0" with adblue "12" counts as recognized; below, the ODO field is left
            // empty and editable while Adblue shows "12" locked.
            tv_scan_tip.setText(getResources().getString(R.string.scan_dash_success));
            tv_scan_tip.setTextColor(getResources().getColor(R.color.allow_color));
            tv_scan_tip.setBackgroundResource(R.drawable.sdk_shape_scan_price_success);

            // 显示数据输入区，识别到的值填入，可手动修改
            ll_data_box.setVisibility(View.VISIBLE);
            // The conditions short-circuit, so parseInt only sees strings that passed isNumeric.
            // Example: "" and "abc" give an empty editable field, "00" parses to 0 and is treated
            // the same, and "12345" is filled in and locked.
            if (TextUtils.isEmpty(result.odo) || !StringUtils.isNumeric(result.odo) || Integer.parseInt(result.odo) == 0) {
                et_odo.setText("");
                et_odo.setEnabled(true);
            } else {
                et_odo.setText(result.odo);
                et_odo.setEnabled(false);
            }
            if (TextUtils.isEmpty(result.adblue) || !StringUtils.isNumeric(result.adblue) || Integer.parseInt(result.adblue) == 0) {
                et_adblue.setText("");
                et_adblue.setEnabled(true);
            } else {
                et_adblue.setText(result.adblue);
                et_adblue.setEnabled(false);
            }

            // 隐藏错误区，显示确认按钮
            rl_bottom_error.setVisibility(View.GONE);
            // The confirm button appears only in this branch, so submitScanResult is reachable by
            // click only after a recognized result.
            tv_confirm.setVisibility(View.VISIBLE);

        } else {
            // ❌ 识别失败
            tv_scan_tip.setText(getResources().getString(R.string.scan_dash_error));
            tv_scan_tip.setTextColor(getResources().getColor(R.color.error_color));
            tv_scan_tip.setBackgroundResource(R.drawable.sdk_shape_scan_price_error);

            // 隐藏数据输入区，显示错误区（返回 + 重新拍照），隐藏确认按钮
            ll_data_box.setVisibility(View.GONE);
            // The failure branch hides the input fields and shows the back and retake pair in
            // place of confirm.
            rl_bottom_error.setVisibility(View.VISIBLE);
            tv_confirm.setVisibility(View.GONE);
        }
    }

    /**
     * Non-empty text gets the normal colour, the edit button and the success box; empty text gets
     * the highlight colour and error box and hides the edit button, because an empty field is
     * already editable and has nothing to clear.
     */
    public final void updateOdoStyle(String content) {
        if (!TextUtils.isEmpty(content)) {
            et_odo.setTextColor(getResources().getColor(R.color.text1_color));
            tv_edit_oto.setVisibility(View.VISIBLE);
            ll_oto_box.setBackgroundResource(R.drawable.sdk_shape_scan_box_success);
        } else {
            et_odo.setTextColor(getResources().getColor(R.color.base_color_change));
            tv_edit_oto.setVisibility(View.GONE);
            ll_oto_box.setBackgroundResource(R.drawable.sdk_shape_scan_data_error);
        }
    }

    // 核心方法：根据内容切换颜色和按钮状态
    public final void updateAdblueStyle(String content) {
        // 动态切换背景资源
        if (!TextUtils.isEmpty(content)) {
            et_adblue.setTextColor(getResources().getColor(R.color.text1_color));
            tv_edit_adblue.setVisibility(View.VISIBLE);
            ll_adblue_box.setBackgroundResource(R.drawable.sdk_shape_scan_box_success);
        } else {
            et_adblue.setTextColor(getResources().getColor(R.color.base_color_change));
            tv_edit_adblue.setVisibility(View.GONE);
            ll_adblue_box.setBackgroundResource(R.drawable.sdk_shape_scan_data_error);
        }
    }


    public void uploadImage(Uri uri){
        // The first lambda runs off the main thread and returns a File or null; the Callback
        // receives that value or the thrown error.
        AsyncRunner.execute(() -> {
            // 后台线程：处理图片压缩与旋转
            // Runs on a background thread. The upload is built from a fresh decode of the saved
            // file, not from the bitmap shown on screen, so rotation is read and applied again
            // here.
            File file = UriUtils.uri2File(uri);
            int degree = ImageProcessor.readRotation(file.getAbsolutePath());
            // 按 1000x1000 采样，避免加载完整原图
            Bitmap bitmap = ImageProcessor.decodeBitmap(
                    this, uri,
                    1000,
                    1000
            );

            // When decoding yields null the task returns null instead of a compressed file.
            if (bitmap != null) {
                if (degree > 0) {
                    bitmap = ImageProcessor.rotateBitmap(degree, bitmap);
                }
                // 保存压缩后图片
                return ImageProcessor.compressToFile(this, bitmap, 2048);
            }

            return null;
        }, new AsyncRunner.Callback<File>() {
            @Override
            public void onResult(File result) {
                // 上传处理后的图片进行识别
                HttpClient.getInstance().upload("file/file/dashboardUpload",null,"file",result, new HttpCallback<DashBoardBean>() {
                    @Override
                    public void onFail(String code, String msg) {
                        hideLoading();
                        // "1099" posts UploadFileFailEvent and closes the screen; "9999" only
                        // hides loading and returns, with no reset and no toast.
                        if (code.equals("1099")){
                            EventBus.getDefault().post(new UploadFileFailEvent());
                            finish();
                            return;
                        }
                        else if (code.equals("9999")) {
                            return;
                        }

                        Logger.log("上传失败");
                        // 重置扫描状态，允许用户重新拍照
                        resetScanState();
                        showToast(msg);
                    }

                    @Override
                    public void onSuccess(DashBoardBean info) {
                        hideLoading();
                        // A null info is passed through unchanged; showResult treats null as an
                        // unrecognized reading.
                        showResult(info);
                    }


                    @Override
                    public Type getType() {
                        // An anonymous TypeReference subclass is used so the generic argument
                        // DashBoardBean is kept in the returned Type.
                        return new TypeReference<BaseModel<DashBoardBean>>(){

                        }.getType();
                    }
                });
            }

            @Override
            public void onError(Throwable t) {
                // A background failure is shown the same way as an unrecognized reading, with
                // retake offered.
                hideLoading();
                // 传入 null，showResult 内部会走失败展示
                showResult(null);
            }
        });

    }

    // ==================== 点击事件 ====================

    @Override
    public void onClick(View v) {
        // Each branch returns after handling its view, so at most one action runs per click.
        int id = v.getId();

        // ---- 拍照 ----
        if (id == R.id.iv_take_photo) {
            takePhoto();
            return;
        }

        // ---- 返回（左上角返回 或 错误区返回）----
        else if (id == R.id.tv_back || id == R.id.tv_error_back) {
            onBackPressed();
            return;
        }

        // ---- 手电筒开关 ----
        else if (id == R.id.ll_flash_lamp) {
            toggleFlashLamp();
            return;
        }

        // ---- 重新拍照 ----
        else if (id == R.id.tv_re_take) {
            // Retake only resets the layout; the camera stays bound, so the live preview is shown
            // again at once.
            resetScanState();
            return;
        }

        // ---- 编辑 ODO 值 ----
        else if (id == R.id.tv_edit_oto) {
            // Clearing the text fires the watcher, which hides the edit button and shows the error
            // box; enabling before requestFocus is needed because a disabled field cannot take
            // focus.
            et_odo.setText("");
            et_odo.setEnabled(true);
            et_odo.requestFocus();
            KeyboardUtils.showSoftInput(et_odo);

            return;
        }

        // ---- 编辑 Adblue 值 ----
        else if (id == R.id.tv_edit_adblue) {
            // Same sequence as for ODO, applied to the Adblue field and its edit button.
            et_adblue.setText("");
            et_adblue.setEnabled(true);
            et_adblue.requestFocus();
            KeyboardUtils.showSoftInput(et_adblue);

            return;
        }

        // ---- 确认识别结果 ----
        else if (id == R.id.tv_confirm) {
            submitScanResult();
        }
    }

    // ==================== 返回拦截 ====================

    @Override
    public void onBackPressed() {

        // A fresh builder is used on each back press; an older dialog is dismissed and dropped
        // first, so only one is ever shown.
        MessageDialog.Builder builder = new MessageDialog.Builder(currentActivity);
        if (dialog != null) {
            if (dialog.isShowing()) dialog.dismiss();
            dialog = null;
        }

        String msg = "";
        // With no result, the dialog offers only the leave button.
        if (dashBoard == null ) {
            msg = "未上传仪表图片";
        } else {
            // For a recognized result with both fields filled, back acts as confirm: the data is
            // submitted and the screen closes with no dialog.
            if (!StringUtils.isEqual(dashBoard.odo,"0") || !StringUtils.isEqual(dashBoard.adblue,"0")){
                msg = "";
                String odo = et_odo.getText().toString().trim();
                String adblue = et_adblue.getText().toString().trim();

                if (!TextUtils.isEmpty(odo) && !TextUtils.isEmpty(adblue)){
                    submitScanResult();
                    return;
                }


                // Example: odo "123" with adblue "" skips the first two tests and shows the
                // Adblue-empty prompt.
                if (TextUtils.isEmpty(odo) && TextUtils.isEmpty(adblue)){
                    msg = "ODO、Adblue为空，是否确定返回？";
                } else if (TextUtils.isEmpty(odo)){
                    msg = "ODO为空，是否确定返回？";
                } else if (TextUtils.isEmpty(adblue)){
                    msg = "Adblue为空，是否确定返回？";
                }

                // The negative button clears the result and returns to live preview instead of
                // leaving.
                builder.setNegativeButton("重新拍照", (view) -> {
                    dialog.cancel();
                    // 重新拍照：清除结果，恢复预览
                    resetScanState();
                });

            } else {
                // An unrecognized result gets the same message as no upload, but still offers
                // retake.
                msg = "未上传仪表图片";
                builder.setNegativeButton("重新拍照", (view) -> {
                    dialog.cancel();
                    // 重新拍照：清除结果，恢复预览
                    resetScanState();
                });
            }

        }
        // Every path that reaches here gets a leave button, and the dialog can also be dismissed
        // by the back key or a touch outside it.
        builder.setCancelable(true);
        builder.setCanceledOnTouchOutside(true);
        builder.setFullWidth(true);
        builder.setMessage(msg);
        builder.setPositiveButton("确定返回", (view) -> {
            // The lambdas read the dialog field, which create() below sets before any button can
            // be pressed.
            dialog.cancel();
            finish();
        });

        dialog = builder.create();
        dialog.show();
    }

    @Override
    public void initData() {
        // The pool built here is released in onDestroy; playBeep depends on it existing.
        soundPool = new SoundPool.Builder().build();
        soundPool.load(this, R.raw.alert, 1);

    }

    /**
     * Starts the screen with no extras; results come back only through EventBus events.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context,ScanDashBoardActivity.class);
        context.startActivity(intent);
    }

    // ==================== 生命周期 ====================

    @Override
    public void onDestroy() {
        super.onDestroy();

        // A still-visible dialog is dismissed before the activity goes away.
        if (dialog != null) {
            if (dialog.isShowing()){
                dialog.dismiss();
            }
            dialog = null;
        }

        // Releases the pool's resources and drops the reference.
        soundPool.release();
        soundPool = null;

    }

    /**
     * Overridden with an empty body, so the base class's version does not run for this screen.
     */
    @Override
    public void registerEventBus(Object subscriber) {

    }
}
