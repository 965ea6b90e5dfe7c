/*
 * Hosts a JavaScript-bridge WebView that loads the url and title passed to start, hiding the title
 * bar when the title is empty. Page requests for location, camera and microphone are checked
 * against Android permissions. Missing ones are denied to the page, shown in a tip strip and
 * requested, and a later grant reloads the url so the page can ask again. The geolocation prompt
 * and onResume share waitingForLocation and dialog, so the page is reloaded once the device
 * location setting is turned on. Back navigation walks the WebView history before closing, and
 * tel: links become phone calls.
 */
package cn.lorlavel.wzlibrary.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.webview.FileChooserChromeClient;

import cn.lorlavel.reapalLib.components.WVJBWebView;
import cn.lorlavel.wzlibrary.R;
import cn.lorlavel.wzlibrary.model.JsBean;
import cn.lorlavel.wzlibrary.view.TitleBar;

import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.PermissionListener;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import web.BridgeInstaller;

import unnamed.ToastHelper;
import unnamed.NetworkChecker;
import unnamed.RequestCodes;
import unnamed.PhoneCaller;
import unnamed.Logger;
import unnamed.GeoUtils;
import unnamed.TitleBarListener;

public class  MiniWebActivity extends BaseCompatActivity {
    /**
     * Both title and url are overwritten from the intent in initViews; a missing extra leaves them
     * null.
     */
    private String title = "";
    private String url = "";
    private WVJBWebView webView;
    private FrameLayout rootLayout;
    private WaitDialog dialog;
    /**
     * Set when the page asked for location while the device setting was off; onResume clears it
     * once location is on.
     */
    boolean waitingForLocation = false;
    TitleBar titleBar;
    LinearLayout permissionLayout;
    TextView permissionInfo;

    @Override
    public int getLayoutId() {
        return R.layout.sdk_activity_mini_web;
    }

    @Override
    public void initViews() {
        this.url = getIntent().getStringExtra("url");
        this.title = getIntent().getStringExtra("title");

        webView = findViewById(R.id.web_view);
        rootLayout = findViewById(R.id.all_rl);
        permissionLayout = findViewById(R.id.ll_permission);
        permissionInfo = findViewById(R.id.tv_permission_info);
        titleBar = findViewById(R.id.mTitleBar);

        titleBar.setTitle(this.title);
        // A null or empty title hides the whole bar, so its back and close buttons are hidden too.
        titleBar.setVisibility(TextUtils.isEmpty(title) ?  View.GONE :View.VISIBLE);
        titleBar.setRightIcon(R.mipmap.ic_web_close);
        titleBar.setOnTitleBarListener(new TitleBarListener() {
            @Override
            public void onBackClick(View v) {
                // Back first steps through the page history and only closes the activity when none
                // is left. The right close icon always finishes.
                if (webView.canGoBack()) {
                    webView.goBack();
                    return;
                }

                finish();
            }

            @Override
            public void onRightClick(View v) {
                finish();
            }

            @Override
            public void onTitleClick(View v) {

            }
        });
        // The bridge is installed before the first loadUrl.
        BridgeInstaller.install(webView);

        Logger.log("url : " + url);
        webView.loadUrl(this.url);

        webView.setWebChromeClient(new FileChooserChromeClient(this) {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
            }

            /**
             * 请求定位权限
             */
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // Needs both fine and coarse location. If both are held and location is on, the
                // request is granted. If both are held but location is off, it is denied now,
                // waitingForLocation is set and the settings dialog shown. If either is missing,
                // it is denied, the tip is shown and both are requested. The false retain argument
                // keeps no answer, so the page is asked again after a reload.
                if (AndPermission.hasPermission(MiniWebActivity.this,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    //已获权限
                    if (GeoUtils.isLocationEnabled(MiniWebActivity.this)) {
                        //定位已开
                        callback.invoke(origin, true, false);
                    } else {
                        //定位未开，请求并等待定位结果
                        callback.invoke(origin, false, false);
                        // onResume relies on dialog being set whenever this flag is true: it
                        // dismisses the dialog and reloads once location is on.
                        waitingForLocation = true;
                        dialog = PhoneCaller.getInstance().showSettingDialog(MiniWebActivity.this, true);
                    }

                } else {
                    //未获权限
                    callback.invoke(origin, false, false);
                    showPermissionTip(0);
                    AndPermission.with(MiniWebActivity.this).requestCode(RequestCodes.REQUEST_WEB_PERMISSION)
                            .permission(
                                    Manifest.permission.ACCESS_FINE_LOCATION,
                                    Manifest.permission.ACCESS_COARSE_LOCATION)
                            .send();
                }
            }

            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // Example: resources [video, audio] with CAMERA held and RECORD_AUDIO missing. The
                // video entry sets handled. The audio entry denies the request, shows tip 2, asks
                // for RECORD_AUDIO and returns before any grant.
                String[] resources = request.getResources();
                // Only video capture (CAMERA) and audio capture (RECORD_AUDIO) are handled, and
                // the request is answered once: denied at the first permission missing, else
                // granted with all the resources it lists.
                boolean handled = false;
                for (String resource : resources) {
                    if (resource.equals(PermissionRequest.RESOURCE_VIDEO_CAPTURE)) {
                        //请求Camera权限
                        if (AndPermission.hasPermission(MiniWebActivity.this,
                                Manifest.permission.CAMERA)) {
                            //已获权限，通过请求
                            handled = true;
                        } else {
                            request.deny();
                            showPermissionTip(1);
                            AndPermission.with(MiniWebActivity.this).requestCode(RequestCodes.REQUEST_WEB_PERMISSION)
                                    .permission(Manifest.permission.CAMERA)
                                    .send();
                            return;
                        }
                    } else if (resource.equals(PermissionRequest.RESOURCE_AUDIO_CAPTURE)) {
                        //请求录音权限
                        if (AndPermission.hasPermission(MiniWebActivity.this,
                                Manifest.permission.RECORD_AUDIO)) {
                            //已获权限，通过请求
                            handled = true;
                        } else {
                            request.deny();
                            showPermissionTip(2);
                            AndPermission.with(MiniWebActivity.this).requestCode(RequestCodes.REQUEST_WEB_PERMISSION)
                                    .permission(Manifest.permission.RECORD_AUDIO)
                                    .send();
                            return;
                        }
                    }
                }
                // handled stays false when no listed resource is video or audio capture.
                if (handled) {
                    request.grant(request.getResources());
                }
            }
        });

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Checked at every page start. With no network the WebView is hidden and a toast
                // shown; a later page start with network shows it again.
                if (NetworkChecker.isConnected(MiniWebActivity.this)) {
                    view.setVisibility(View.VISIBLE);
                } else {
                    view.setVisibility(View.GONE);
                    ToastHelper.show("未联网，请打开网络");


                }
            }


            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String urlWebView) {

                if (urlWebView.startsWith("tel:")) {
                    String tel = urlWebView.replaceAll("^tel:(//)?", "");
                    PhoneCaller.getInstance().call(MiniWebActivity.this, tel);
                    return true;
                } else {
                    return super.shouldOverrideUrlLoading(view, urlWebView);
                }

            }
        });

        ///js相互调用
        webView.registerHandler("getDataFormVue", new WVJBWebView.MessageHandler<Object, Object>() {

            @Override
            public void handle(Object data, WVJBWebView.ResponseCallback<Object> callback) {

                try {
                    // data is turned into a string and parsed as JSON. A missing "type" key makes
                    // getString throw, which is caught and printed, so such messages do nothing.
                    // Only type "navigateBack" closes the screen.
                    JSONObject jsonObject = new JSONObject(String.valueOf(data));
                    String type = jsonObject.getString("type");
                    JsBean jsBean = gson.fromJson(String.valueOf(data), JsBean.class);

                    if (type.equals("navigateBack")) {
                        MiniWebActivity.this.finish();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * type 0 is location, 1 camera and 2 audio; any other value does nothing. The tip strip is
     * shown only while the matching permission is still missing. For location, it appears if
     * either fine or coarse is missing.
     */
    private void showPermissionTip(int type) {
        //定位
        if (type == 0) {
            if (!AndPermission.hasPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                    || !AndPermission.hasPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                permissionLayout.setVisibility(View.VISIBLE);
                permissionInfo.setText(R.string.permission_location);
            }
        } else if (type == 1) {
            //相机
            if (!AndPermission.hasPermission(this, Manifest.permission.CAMERA)) {
                permissionLayout.setVisibility(View.VISIBLE);
                permissionInfo.setText(R.string.permission_photo);
            }
        } else if (type == 2) {
            //录音
            if (!AndPermission.hasPermission(this, Manifest.permission.RECORD_AUDIO)) {
                permissionLayout.setVisibility(View.VISIBLE);
                permissionInfo.setText(R.string.permission_audio);
            }
        }
    }

    /**
     * Both extras are read back in initViews. The screen is started without asking for a result.
     */
    public static void start(Activity activity, String url, String title) {
        Intent intent = new Intent(activity, MiniWebActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        activity.startActivity(intent);
    }

    @Override
    public void finish() {
        super.finish();
        // Plays sdk_ani_btm_out as this screen's exit animation, with none for the activity it
        // reveals.
        overridePendingTransition(0, R.drawable.sdk_ani_btm_out);
    }

    @Override
    public void onBackPressed() {
        // Same rule as the title bar's back button.
        if (webView.canGoBack()) {
            webView.goBack();
            return;
        }
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets sdk_ani_btm_in as this screen's enter animation, with none for the activity it
        // covers.
        overridePendingTransition(R.drawable.sdk_ani_btm_in, 0);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        // The WebView is removed from its parent before destroy. If the root layout was never
        // found, the WebView is not destroyed here.
        if (rootLayout != null) {
            // 销毁webview
            rootLayout.removeView(webView);
            webView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes the back key while the page has history, so the default back handling only runs
        // when there is nothing to go back to.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // All three web permission requests share REQUEST_WEB_PERMISSION and come back through
        // permissionListener.
        AndPermission.onRequestPermissionsResult(requestCode, permissions, grantResults, permissionListener);
    }

    private PermissionListener permissionListener = new PermissionListener() {
        @Override
        public void onSucceed(int requestCode, List<String> grantPermissions) {
            //权限获取成功
            permissionLayout.setVisibility(View.GONE);
            // Reloading the url makes the page issue its request again, and the chrome client
            // checks the permissions afresh.
            if (requestCode == RequestCodes.REQUEST_WEB_PERMISSION) {

                webView.loadUrl(url);

            }
        }

        @Override
        public void onFailed(int requestCode, List<String> deniedPermissions) {
            //拒绝权限
            permissionLayout.setVisibility(View.GONE);
            // A permanent denial opens the settings dialog. Otherwise a tip dialog appears whose
            // button closes the screen.
            if (AndPermission.hasAlwaysDeniedPermission(MiniWebActivity.this, deniedPermissions)) {
                PhoneCaller.getInstance().showSettingDialog(MiniWebActivity.this, false);

            } else {
                PhoneCaller.getInstance().showTipDialog(MiniWebActivity.this, "请开启权限后使用", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
            }
        }
    };

    @Override
    public void initData() {

    }

    @Override
    public void registerEventBus(Object subscriber) {

    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is only set while location permission is held, so once location is on the
        // reload lets the page's location request be granted.
        if (waitingForLocation && GeoUtils.isLocationEnabled(this)) {
            waitingForLocation = false;
            dialog.dismiss();
            webView.loadUrl(url);
        }
    }
}
