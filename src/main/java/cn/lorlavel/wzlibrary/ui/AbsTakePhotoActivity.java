/*
 * Base activity that obtains one photo from the system camera, an in-app camera or the gallery,
 * optionally crops it square, then decodes, rotates, watermarks and compresses it off the main
 * thread and uploads it, posting the outcome as an EventBus event. Subclasses supply a
 * TakePhotoConfig through createConfig, which is rebuilt in initData, startCameraCapture and
 * prepareTakePhoto. photoUri is shared between launching a capture and onActivityResult. Every
 * result path ends in compressAndUpload, either directly or after a UCrop round trip.
 */
package cn.lorlavel.wzlibrary.ui;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import cn.lorlavel.wzlibrary.R;
import cn.lorlavel.wzlibrary.model.BaseModel;
import cn.lorlavel.wzlibrary.model.UpdateEvent;
import cn.lorlavel.wzlibrary.model.UploadBean;
import cn.lorlavel.wzlibrary.model.UploadFileFailEvent;
import cn.lorlavel.wzlibrary.model.WaterMarkInfo;
import cn.lorlavel.wzlibrary.view.BottomSheetDialog;

import com.alibaba.fastjson2.TypeReference;
import com.blankj.utilcode.util.TimeUtils;
import com.blankj.utilcode.util.UriUtils;
import com.luck.picture.lib.basic.PictureSelector;
import com.luck.picture.lib.config.SelectMimeType;
import com.luck.picture.lib.config.SelectModeConfig;
import com.luck.picture.lib.entity.LocalMedia;
import com.yalantis.ucrop.UCrop;
import com.yanzhenjie.permission.AndPermission;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

import unnamed.AsyncRunner;
import unnamed.FileUtil;
import unnamed.HttpCallback;
import unnamed.HttpClient;
import unnamed.ImageEngineFactory;
import unnamed.ImageProcessor;
import unnamed.Logger;
import unnamed.RequestCodes;

public abstract class AbsTakePhotoActivity extends BaseCompatActivity {

    public Uri photoUri;
    /**
     * Chosen once per instance from the device SDK level: from Android 13 the media-images
     * permission replaces the two storage permissions.
     */
    public final String[] permissions;
    public BottomSheetDialog photoSourceDialog;
    public TakePhotoConfig config;

    public AbsTakePhotoActivity() {
        permissions = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) ? new String[]{
                Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.CAMERA
        } : new String[]{
                Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };
    }

    public void requestPermissions(int code) {
        // config is null until initData runs from onCreate, so a request before that is silently
        // dropped.
        if (config == null) {
            return;
        }
        AndPermission.with(this).requestCode(code).permission(permissions).send();
    }

    public final void startCameraCapture() {
        // Rebuilt here so the camera type and other settings reflect the subclass's current state.
        config = createConfig();
        File photoFile = FileUtil.createCaptureFile(this);
        // Before Android 7 a plain file uri is used; from 7 on a content uri from the FileProvider
        // whose authority is the package name plus ".fileprovider", which must match the provider
        // declared in the manifest. When config.systemCamera is false, onActivityResult replaces
        // this uri with the one the in-app camera returns.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            photoUri = Uri.fromFile(photoFile);
        } else {
            photoUri = FileProvider.getUriForFile(getApplicationContext(),
                    getPackageName() + ".fileprovider", photoFile);
        }
        CameraActivity.start(this, config.cameraType);
    }

    public final void takePhotoWithCamera() {
        // The system camera writes the full image to the EXTRA_OUTPUT uri instead of returning it
        // in the result, so onActivityResult reads photoUri back on that path.
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File photoFile = FileUtil.createCaptureFile(this);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            photoUri = Uri.fromFile(photoFile);
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        } else {
            photoUri = FileProvider.getUriForFile(getApplicationContext(),
                    getPackageName() + ".fileprovider", photoFile);
            // The grant flags let the camera app write to and read the content uri, which it has
            // no access to otherwise.
            cameraIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        }
        startActivityForResult(cameraIntent, RequestCodes.CAMERA);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The three request codes are checked independently; each path ends in cropPhoto, whose
        // result returns here under UCrop.REQUEST_CROP, or in compressAndUpload.
        if (requestCode == RequestCodes.PICK_IMAGE && resultCode == RESULT_OK) {
            if (data == null) return;
            List<LocalMedia> list = PictureSelector.obtainSelectorList(data);
            // Only the first selection is used, matching the single-selection mode set in
            // showPhotoSourceDialog; an empty list does nothing.
            if (list != null && list.size() > 0) {
                String realPath = list.get(0).getRealPath();
                photoUri = UriUtils.file2Uri(new File(realPath));
                if (config.cropEnabled) {
                    cropPhoto(photoUri);
                } else {
                    compressAndUpload(photoUri);
                }
            }
        }
        if (requestCode == RequestCodes.CAMERA && resultCode == RESULT_OK) {
            // The in-app camera hands back the uri of the captured image
            if (!config.systemCamera) {
                // The system camera path skips this and keeps the uri set in takePhotoWithCamera.
                photoUri = data.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            }
            if (config.cropEnabled) {
                cropPhoto(photoUri);
            } else {
                compressAndUpload(photoUri);
            }
        }
        if (requestCode == UCrop.REQUEST_CROP && resultCode == RESULT_OK) {
            // The cropped file goes straight to compressAndUpload, so cropEnabled is not consulted
            // again and there is no second crop.
            Uri resultUri = UCrop.getOutput(data);
            compressAndUpload(resultUri);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismissed so the sheet's window does not outlive the activity.
        if (photoSourceDialog != null) {
            photoSourceDialog.dismiss();
        }
    }

    @Override
    public void initData() {
        // Runs at the end of BaseCompatActivity.onCreate, so config is ready before any sheet is
        // shown or permission requested.
        config = createConfig();
    }

    /**
     * Called each time config is rebuilt, so it should return a fresh TakePhotoConfig built from
     * current state.
     */
    public abstract TakePhotoConfig createConfig();

    /**
     * Rebuilds config, so that a location fixed after initData reaches the watermark.
     */
    public void prepareTakePhoto() {
        config = createConfig();
    }

    public void showPhotoSourceDialog(String cameraText) {
        // Any previous sheet is dismissed first, so repeated calls leave only one sheet on screen.
        if (photoSourceDialog != null) {
            photoSourceDialog.dismiss();
            photoSourceDialog = null;
        }
        List<String> list = new ArrayList<>();
        list.add(cameraText);
        // Position 0 is the camera entry labelled by cameraText; any other position opens the
        // gallery.
        list.add("从手机相册选择");
        photoSourceDialog = new BottomSheetDialog(this, list, config.sheetTitle, config.sheetSubtitle);
        photoSourceDialog.setOnItemClickListener(position -> {
            if (position == 0) {
                // Without every permission the tap does nothing and no request is made here;
                // requestPermissions has to be called separately.
                if (AndPermission.hasPermission(this, permissions)) {
                    // systemCamera picks between the system camera intent and the in-app camera.
                    if (config.systemCamera) {
                        takePhotoWithCamera();
                    } else {
                        startCameraCapture();
                    }
                }
            } else {
                if (AndPermission.hasPermission(this, permissions)) {
                    // Images only, one at a time; the result arrives under
                    // RequestCodes.PICK_IMAGE.
                    PictureSelector.create(this)
                            .openGallery(SelectMimeType.ofImage())
                            .setSelectionMode(SelectModeConfig.SINGLE)
                            .setImageEngine(ImageEngineFactory.create())
                            .forResult(RequestCodes.PICK_IMAGE);
                }
            }
        });
        photoSourceDialog.showSheet();
    }

    /**
     * Decoding, rotation, watermarking and compression run off the main thread. The loading
     * indicator stays up until a callback hides it. A null bitmap hands null to onResult, which
     * reports it as a failure, as onError does.
     */
    public void compressAndUpload(Uri uri) {
        showLoading();
        AsyncRunner.execute(() -> {
                    // The file path is needed because the rotation is read from the file, while
                    // the bitmap is decoded from the uri within outputWidth by outputHeight.
                    String path = UriUtils.uri2File(uri).getAbsolutePath();
                    int rotation = ImageProcessor.readRotation(path);
                    Bitmap bitmap = ImageProcessor.decodeBitmap(this, uri, config.outputWidth, config.outputHeight);
                    if (bitmap != null) {
                        // A rotation of 0 leaves the bitmap as decoded.
                        if (rotation>0) {
                            bitmap = ImageProcessor.rotateBitmap(rotation, bitmap);
                        }
                        if (config.watermarkEnabled) {
                            // The address comes from the config current when this runs;
                            // prepareTakePhoto rebuilds it so a later location is picked up.
                            WaterMarkInfo info = config.waterMarkInfo;
                            String currentTime = TimeUtils.date2String(new Date(), "yyyy-MM-dd HH:mm");
                            List<String> list = new ArrayList<>();
                            list.add(currentTime);
                            list.add(info.getAddress());
                            // Reversing puts the address first and the time second: [time,
                            // address] becomes [address, time].
                            Collections.reverse(list);
                            bitmap = ImageProcessor.addWatermark(bitmap, list, 12, 0);
                        }
                        // compressMaxSize is in kilobytes and defaults to 2 << 10 = 2048.
                        return ImageProcessor.compressToFile(this, bitmap, config.compressMaxSize);
                    }
                    // A failed decode returns null, which onResult turns into onError.
                    return null;
                }, new AsyncRunner.Callback<File>() {
                    @Override
                    public void onResult(File file) {
                        if (file == null) {
                            onError(new IOException("图片解码失败"));
                            return;
                        }
                        // drivingLicenseMode selects the endpoint, the form field name ("file"
                        // versus "files") and the response shape, one UploadBean or a list of
                        // them.
                        if (config.drivingLicenseMode) {
                            HttpClient.getInstance().upload("file/file/uploadDrivingLicense", null, "file", file, new HttpCallback<UploadBean>() {
                                @Override
                                public void onFail(String code, String message) {
                                    hideLoading();
                                    // Code "1099" posts UploadFileFailEvent and shows no toast;
                                    // any other code shows the server's message.
                                    if (code.equals("1099")) {
                                        EventBus.getDefault().post(new UploadFileFailEvent());
                                        return;
                                    }
                                    Logger.log("上传失败");
                                    showToast(message);
                                }

                                @Override
                                public void onSuccess(UploadBean uploadBean) {
                                    hideLoading();
                                    if (uploadBean != null) {
                                        // Subscribers receive the uploaded file's details wrapped
                                        // in UpdateEvent.
                                        EventBus.getDefault().post(new UpdateEvent(uploadBean));
                                    } else {
                                        Logger.log("上传失败");
                                        showToast("上传失败");
                                    }
                                }

                                @Override
                                public Type getType() {
                                    // The anonymous TypeReference subclass keeps the generic type,
                                    // so the response parses as a BaseModel wrapping one
                                    // UploadBean.
                                    return new TypeReference<BaseModel<UploadBean>>() {
                                    }.getType();
                                }
                            });
                        } else {
                            HttpClient.getInstance().upload("file/file/upload", null, "files", file, new HttpCallback<List<UploadBean>>() {
                                @Override
                                public void onFail(String code, String message) {
                                    hideLoading();
                                    if (code.equals("1099")) {
                                        EventBus.getDefault().post(new UploadFileFailEvent());
                                        return;
                                    }
                                    Logger.log("上传失败");
                                    showToast(message);
                                }

                                @Override
                                public void onSuccess(List<UploadBean> list) {
                                    hideLoading();
                                    if (list != null) {
                                        // Only the first entry is posted, since a single file was
                                        // uploaded.
                                        EventBus.getDefault().post(new UpdateEvent(list.get(0)));
                                    } else {
                                        Logger.log("上传失败");
                                        showToast("上传失败");
                                    }
                                }

                                @Override
                                public Type getType() {
                                    // Same as the driving-licence case, but the BaseModel wraps a
                                    // list of UploadBean.
                                    return new TypeReference<BaseModel<List<UploadBean>>>() {
                                    }.getType();
                                }
                            });
                        }
                    }

                    @Override
                    public void onError(Throwable th) {
                        // Reached for thrown exceptions and for null results, so the loading
                        // indicator is hidden on every failure.
                        hideLoading();
                        Logger.log("图片处理失败 : " + th);
                        showToast("图片处理失败");
                    }
                }
        );
    }

    public final void cropPhoto(Uri sourceUri) {
        // The cropped image is written to a fresh capture file rather than over the source.
        File file = FileUtil.createCaptureFile(AbsTakePhotoActivity.this);
        Uri destUri = Uri.fromFile(file);
        UCrop.Options options = new UCrop.Options();
        options.setShowCropGrid(false);
        options.setStatusBarColor(getResources().getColor(R.color.transparent));
        options.setRootViewBackgroundColor(getResources().getColor(R.color.white));
        options.setToolbarCancelDrawable(R.mipmap.icon_back_iv);
        options.setToolbarWidgetColor(getResources().getColor(R.color.text1_color));
        options.setHideBottomControls(true);
        options.setLogoColor(getResources().getColor(R.color.white));
        // PNG at quality 100 keeps the crop lossless; reducing the size is left to
        // compressAndUpload.
        options.setCompressionFormat(Bitmap.CompressFormat.PNG);
        options.setCompressionQuality(100);
        // Fixed 1:1 aspect, scaled down to at most cropWidth by cropHeight; the result returns to
        // onActivityResult under UCrop.REQUEST_CROP.
        UCrop.of(sourceUri, destUri)
                .withAspectRatio(1, 1)
                .withMaxResultSize(
                        config.cropWidth,
                        config.cropHeight
                )
                .withOptions(options)
                .start(AbsTakePhotoActivity.this);
    }

    /**
     * Settings read by the capture, crop and upload paths; each setter returns this so calls can
     * be chained after the constructor.
     */
    public static class TakePhotoConfig {
        /**
         * Defaults: system camera, decode within 1024 by 1024, compress to 2048 KB, crop within
         * 1024 by 1024, no watermark, general upload endpoint.
         */
        public boolean systemCamera = true;
        public boolean albumEnabled;
        public int cameraType;
        public int outputWidth = 1024;
        public int outputHeight = 1024;
        public int compressMaxSize = 2 << 10;
        public boolean watermarkEnabled = false;
        public WaterMarkInfo waterMarkInfo;
        public int cropWidth = 1024;
        public int cropHeight = 1024;
        public boolean cropEnabled;
        public String sheetTitle;
        public String sheetSubtitle;
        public boolean drivingLicenseMode = false;

        public TakePhotoConfig(boolean cropEnabled, boolean albumEnabled) {
            this.cropEnabled = cropEnabled;
            this.albumEnabled = albumEnabled;
        }

        public TakePhotoConfig setOutputSize(int outputWidth, int outputHeight) {
            this.outputWidth = outputWidth;
            this.outputHeight = outputHeight;
            return this;
        }

        public TakePhotoConfig setCameraType(int cameraType) {
            this.cameraType = cameraType;
            return this;
        }

        public TakePhotoConfig setSystemCamera(boolean systemCamera) {
            this.systemCamera = systemCamera;
            return this;
        }

        public TakePhotoConfig setSheetTexts(String title, String subtitle) {
            this.sheetTitle = title;
            this.sheetSubtitle = subtitle;
            return this;
        }

        public TakePhotoConfig setCompressMaxSize(int compressMaxSize) {
            this.compressMaxSize = compressMaxSize;
            return this;
        }

        public TakePhotoConfig setDrivingLicenseMode(boolean isDriving) {
            this.drivingLicenseMode = isDriving;
            return this;
        }

        /**
         * When enabled is true, info must be non-null, since compressAndUpload draws its address
         * into the image.
         */
        public TakePhotoConfig setWaterMark(boolean enabled, WaterMarkInfo info) {
            this.watermarkEnabled = enabled;
            this.waterMarkInfo = info;
            return this;
        }
    }

}
