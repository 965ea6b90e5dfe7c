/*
 * A WebChromeClient for a WebView hosted in an Activity: it confirms JavaScript alerts silently,
 * allows the page camera or microphone only when the app already holds the matching Android
 * permission, and serves the page's file-chooser requests. onShowFileChooser first makes sure
 * every entry of requiredPermissions is granted, asking for them or showing a go-to-settings
 * dialog when one is missing. Once all are granted it stores the page's callback and a camera
 * output Uri, then launches a gallery-or-camera chooser with request code 10000. The host Activity
 * must pass its activity results to handleActivityResult, which answers the stored callback and
 * clears it. firstPermissionRequest carries over between calls, and the static permissionDialog is
 * shared by every instance.
 */
package app.webview;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class FileChooserChromeClient extends WebChromeClient {

    /**
     * Used for permission checks, for launching intents and as the FileProvider context; its
     * activity results must reach handleActivityResult.
     */
    public Activity activity;

    /**
     * Static, so showPermissionDialog can cancel the dialog left by any earlier call before it
     * shows a new one.
     */
    public static AlertDialog permissionDialog;

    /**
     * Set in onShowFileChooser and set back to null once handleActivityResult has delivered a
     * value.
     */
    public ValueCallback<Uri[]> filePathCallback;

    /**
     * Content Uri given to the camera as EXTRA_OUTPUT; it is returned to the page when the chooser
     * result carries no Intent.
     */
    public Uri cameraImageUri;

    /**
     * Stays true until the first requestPermissions call; while it is true the settings dialog is
     * never shown.
     */
    public boolean firstPermissionRequest = true;

    /**
     * On API 33 and above the granular media permissions are used, and on older releases the
     * external-storage ones; CAMERA is in both lists.
     */
    public final String[] requiredPermissions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? new String[]{
            Manifest.permission.READ_MEDIA_IMAGES,
            Manifest.permission.READ_MEDIA_VIDEO,
            Manifest.permission.READ_MEDIA_AUDIO,
            Manifest.permission.CAMERA
    } : new String[]{
            Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    public FileChooserChromeClient(Activity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        // Confirms at once with no UI, and returning true stops the WebView from showing its own
        // alert dialog.
        result.confirm();
        return true;
    }

    @Override
    public void onPermissionRequest(final PermissionRequest permissionRequest) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only the camera and microphone that the user has allowed the app are granted.
                List<String> allowed = new ArrayList<>();
                for (String resource : permissionRequest.getResources()) {
                    // Example: a request for video and audio while only CAMERA is granted grants
                    // just the video resource; any other resource type maps to null and is never
                    // granted.
                    String permission = PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource) ? Manifest.permission.CAMERA
                            : PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource) ? Manifest.permission.RECORD_AUDIO : null;
                    if (permission != null && ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
                        allowed.add(resource);
                    }
                }
                // If no requested resource qualifies, the whole request is denied rather than
                // granted an empty set.
                if (allowed.isEmpty()) {
                    permissionRequest.deny();
                } else {
                    permissionRequest.grant(allowed.toArray(new String[0]));
                }
            }
        });
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        for (String permission : requiredPermissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                // 检查是否有权限不足，且不会再弹出系统弹框的
                boolean isPermissionNotCheckAnymore = true;
                for (String required : requiredPermissions) {
                    // If any permission would still show a rationale, the system prompt can still
                    // appear, so the code asks again instead of sending the user to settings.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(activity, required)) {
                        isPermissionNotCheckAnymore = false;
                        break;
                    }
                }
                if (isPermissionNotCheckAnymore) {
                    // 直接弹Alert，点击去设置权限，跳转到App详情页
                    if(!firstPermissionRequest){
                        showPermissionDialog(activity);
                        // Returning false tells the WebView the callback will not be used, so the
                        // user has to open the chooser again after granting.
                        return false;
                    }

                }

                // Asks for the whole list, including permissions already granted; the answer goes
                // to the Activity with code 600 and is not handled in this class.
                ActivityCompat.requestPermissions(activity, requiredPermissions, 600);
                firstPermissionRequest = false;
                return false;
            }
        }

        this.filePathCallback = filePathCallback;

        // The camera app writes into this app's own pictures folder, through its FileProvider.
        File fileBasePath = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // The name is the current time to the second with a .jpg extension.
        String fileName = "IMG_" + DateFormat.format("yyyyMMdd_hhmmss", Calendar.getInstance(Locale.CHINA)) + ".jpg";
        // The authority must match a FileProvider declared for this package that covers this
        // directory; otherwise getUriForFile throws IllegalArgumentException.
        this.cameraImageUri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", new File(fileBasePath, fileName));
        Intent fromCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        fromCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, this.cameraImageUri);
        // These flags let the camera app write the photo into the content Uri.
        fromCameraIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);

        Intent pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        Intent chooserIntent = Intent.createChooser(pickIntent, "选择操作");
        Parcelable[] intentArray = {
                fromCameraIntent
        };
        // The camera intent is offered next to the image picker inside the same chooser.
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

        // Request code 10000 is the one handleActivityResult checks for.
        activity.startActivityForResult(chooserIntent, 10000);
        return true;
    }

    /**
     * Hands the chooser's result (request code 10000) to the page: the picked Uri, the camera file
     * when the camera returned no data, or null when cancelled. Other results are ignored.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != 10000 || filePathCallback == null) {
            return;
        }
        // Stays null on cancel, and on an OK result whose Intent holds no Uri.
        Uri[] result = null;
        if (resultCode == Activity.RESULT_OK) {
            // let the media scanner pick up the captured file
            Intent scanIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
            scanIntent.setData(cameraImageUri);
            activity.sendBroadcast(scanIntent);
            // A null Intent is treated as a camera capture that was written to cameraImageUri; a
            // gallery pick carries its Uri in getData().
            if (data == null) {
                result = new Uri[]{cameraImageUri};
            } else if (data.getData() != null) {
                result = new Uri[]{data.getData()};
            }
        }
        filePathCallback.onReceiveValue(result);
        // Cleared so that a later result with code 10000 returns early at the null check.
        filePathCallback = null;
    }

    public static void showPermissionDialog(final Context context) {
        if(permissionDialog != null) {
            permissionDialog.cancel();
            permissionDialog = null;
        }
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        // The dialog can be dismissed and has only a positive button, so dismissing it does
        // nothing further.
        alertDialogBuilder.setCancelable(true);
        alertDialogBuilder.setMessage("权限被拒绝，是否需要去设置权限页面");
        alertDialogBuilder.setPositiveButton("去设置", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                openAppSettings(context,dialog,which);
            }
        });
        permissionDialog =alertDialogBuilder.create();
        permissionDialog.show();
    }

    public static void openAppSettings(Context context,DialogInterface dialog, int which){
        dialog.cancel();
        // The context must be an Activity, or this cast throws ClassCastException.
        Activity activity = (Activity) context;
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.parse("package:" + activity.getPackageName()));
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // NO_HISTORY and EXCLUDE_FROM_RECENTS keep the settings screen out of the back stack and
        // the recents list.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        activity.startActivityForResult(intent, 200);
    }

}
