/*
 * Hosts a bridged WebView page and serves its native requests. initViews builds the page URL from
 * the launch extras, configures the WebView and registers a single handler, getDataFormVue, which
 * parses each page message into jsBean and branches on its type: payment, capital, scanning,
 * photo, location, phone and navigation features. Results go back to the page through
 * sendToWebView, which calls a named page handler with a JSON payload; scan, upload and payment
 * results arrive as EventBus events and are forwarded the same way. Permission grants return to
 * one listener that resumes the interrupted action by request code and reads jsBean, so those
 * callbacks act on whichever message arrived last. Location uses a one-shot AMap client, optional
 * accuracy retries, a reverse-geocoding request and a final report to the page.
 */
package cn.lorlavel.wzlibrary;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.webview.FileChooserChromeClient;
import app.webview.ViewHeightFixer;

import cn.lorlavel.reapalLib.OnRbPayCallback;
import cn.lorlavel.reapalLib.RbPaySdk;
import cn.lorlavel.reapalLib.components.WVJBWebView;
import cn.lorlavel.reapalLib.ui.PayKeyBoardDialog;
import cn.lorlavel.wzlibrary.model.AMapModel;
import cn.lorlavel.wzlibrary.model.BaseModel;
import cn.lorlavel.wzlibrary.model.JsBean;
import cn.lorlavel.wzlibrary.model.ScanDashBoardEvent;
import cn.lorlavel.wzlibrary.model.ScanOilPicEvent;
import cn.lorlavel.wzlibrary.model.ScanPlateNumEvent;
import cn.lorlavel.wzlibrary.model.SdkEnv;
import cn.lorlavel.wzlibrary.model.UpdateEvent;
import cn.lorlavel.wzlibrary.model.UpdateFinishEvent;
import cn.lorlavel.wzlibrary.model.UploadFileFailEvent;
import cn.lorlavel.wzlibrary.model.WaterMarkInfo;
import cn.lorlavel.wzlibrary.model.WxPaySuccessEvent;
import cn.lorlavel.wzlibrary.ui.AbsTakePhotoActivity;
import cn.lorlavel.wzlibrary.ui.MiniWebActivity;
import cn.lorlavel.wzlibrary.ui.QRCodeScanActivity;
import cn.lorlavel.wzlibrary.ui.ScanDashBoardActivity;
import cn.lorlavel.wzlibrary.ui.ScanOilPicActivity;
import cn.lorlavel.wzlibrary.ui.ScanPlateNumberActivity;

import com.alibaba.fastjson2.TypeReference;
import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.blankj.utilcode.util.StringUtils;
import com.google.gson.Gson;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.PermissionListener;

import fr.capital.rhhlface.frReapalLib.CapitalTools;
import fr.capital.rhhlface.frReapalLib.OnRbFrCallback;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.BridgeHandler;
import unnamed.BridgeRegistry;
import unnamed.GeoUtils;
import unnamed.HttpCallback;
import unnamed.HttpClient;
import unnamed.LogHelper;
import unnamed.Logger;
import unnamed.PermissionDialogs;
import unnamed.PhoneCaller;
import unnamed.RequestCodes;
import unnamed.SdkListener;
import unnamed.TaskStackUtil;
import unnamed.ThirdPartyHelper;
import unnamed.UrlBuilder;

public class WzActivity extends AbsTakePhotoActivity {

    /**
     * Cleared on the main thread by mainHandler when it handles a message. It is static, so its
     * value is shared by every instance of this screen.
     */
    private static boolean sdkBusy = false;
    /**
     * Camera permission set, checked before scanning, QR, capital-apply and photo actions. On API
     * 33 (TIRAMISU) and later, READ_MEDIA_IMAGES replaces the two external-storage permissions.
     */
    private final String[] cameraPermissions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? new String[]{Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.CAMERA} : new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * Gallery-only permission set, used only to report isOpenPhoto to the page. It follows the
     * same API 33 split as cameraPermissions.
     */
    private final String[] photoPermissions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? new String[]{Manifest.permission.READ_MEDIA_IMAGES} : new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * Fixed class name compared with the top activity in the navigateBack branch. It decides
     * whether finishing would leave the task empty.
     */
    private final String activityClassName = "cn.lorlavel.oiltax.WzActivity";
    /**
     * Bridged WebView that both receives page messages and is the target of every callHandler made
     * by sendToWebView.
     */
    private WVJBWebView webView;
    /**
     * Full URL loaded by initViews: the SDK base URL followed by the token, the isSDK flag and the
     * encoded args.
     */
    private String pageUrl;
    /**
     * Kept so that onActivityResult can hand every activity result to it, including file-chooser
     * results.
     */
    private FileChooserChromeClient webChromeClient;
    /**
     * 用于保存定位数据
     */
    private AMapLocation location;
    /**
     * Number of accuracy retries made for the current high-accuracy request. It is reset to 0 once
     * a fix is accepted, which caps the retries at three per request.
     */
    private int locationCount = 0;
    /**
     * Only one keyboard pay dialog is kept. The reapalPay branch dismisses and drops any previous
     * dialog before it stores the new one.
     */
    private PayKeyBoardDialog payKeyboardDialog;
    /**
     * Hint banner shown while a system permission prompt is pending. The permission listener hides
     * it on both grant and denial.
     */
    private LinearLayout permissionLayout;
    private TextView permissionInfo;
    // 回调接口
    private OnRbPayCallback payCallback = new OnRbPayCallback() {
        @Override
        public void onSuccess() {
        }

        @Override
        public void onError(String resultCode, String errorMessage) {
            if (resultCode.equals("1099")) {
                callWebView(webView, "removePayToken", errorMessage);
            }
        }
    };
    /**
     * Most recent non-log page message. Permission callbacks, createConfig, startLocating and the
     * location listener all read it later, so a newer message replaces the context of an action
     * that is still waiting.
     */
    private JsBean jsBean;
    //申请权限回调
    private final PermissionListener permissionListener = new PermissionListener() {
        @Override
        public void onSucceed(int requestCode, List<String> grantPermissions) {
            permissionLayout.setVisibility(View.GONE);
            if (requestCode == RequestCodes.LOCATION) {
                startLocating();
            } else if (requestCode == RequestCodes.SELECT_IMAGE) {
                if (AndPermission.hasPermission(WzActivity.this, cameraPermissions)) {
                    // The camera set is checked even for a photo pick. The "拍摄" source dialog
                    // opens only when every camera permission is held.
                    showPhotoSourceDialog("拍摄");
                }
            } else if (requestCode == 3000 || requestCode == 3001 || requestCode == 3002) {
                // These three codes only refresh the permission state reported to the page. No
                // action is resumed for them.
                reportPrivileges();
            } else if (requestCode == RequestCodes.SCAN_OIL_PIC) {
                if (AndPermission.hasPermission(WzActivity.this, cameraPermissions)) {
                    ScanOilPicActivity.start(WzActivity.this, jsBean);
                }
            } else if (requestCode == RequestCodes.SCAN_DASH_BOARD) {
                if (AndPermission.hasPermission(WzActivity.this, cameraPermissions)) {
                    ScanDashBoardActivity.start(WzActivity.this);
                }
            } else if (requestCode == RequestCodes.SCAN_PLATE_NUMBER) {
                if (AndPermission.hasPermission(WzActivity.this, cameraPermissions)) {
                    ScanPlateNumberActivity.start(WzActivity.this, jsBean.plateNumber, jsBean.uploadTimes, jsBean.requestData);
                }
            } else if (requestCode == RequestCodes.CAPITAL_APPLY) {
                // The grant path of capitalApply repeats the bridge call with the stored message.
                // It is skipped if no message has been kept yet.
                if (jsBean != null) {
                    CapitalTools.getInstance().capitalApply(WzActivity.this, jsBean.value, new OnRbFrCallback() {
                        @Override
                        public void onSuccess() {

                        }

                        @Override
                        public void onError(String resultCode, String errorMessage) {
                        }
                    });
                }
            } else if (requestCode == RequestCodes.SCAN_QRCODE) {
                if (AndPermission.hasPermission(WzActivity.this, cameraPermissions)) {
                    QRCodeScanActivity.startScanActivity(WzActivity.this);
                }
            }
        }

        @Override
        public void onFailed(int requestCode, List<String> deniedPermissions) {
            permissionLayout.setVisibility(View.GONE);
            reportPrivileges();
            // 这个权限没有开启
            if (AndPermission.hasAlwaysDeniedPermission(WzActivity.this, deniedPermissions)) {
                FileChooserChromeClient.showPermissionDialog(WzActivity.this);
            }
        }
    };

    /**
     * Static handler bound to the main looper and shared across instances. onDestroy removes this
     * instance's relocate runnable from it, so a pending retry cannot start locating after the
     * screen is gone.
     */
    private final static Handler mainHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            sdkBusy = false;
        }
    };

    /**
     * Launches the screen with the user token and raw args, under the extra keys that initViews
     * reads back.
     */
    public static void start(Context context, String userToken, String args) {
        Intent intent = new Intent(context, WzActivity.class);
        intent.putExtra("key_token", userToken);
        intent.putExtra("key_args", args);
        context.startActivity(intent);
    }

    @Override
    public int getLayoutId() {
        return R.layout.sdk_activity_wz_main;
    }

    @Override
    public void initViews() {
        // Height fixer is attached only on devices that report a navigation bar.
        if (ViewHeightFixer.hasNavigationBar(this)) {
            new ViewHeightFixer(findViewById(R.id.web_view));
        }
        pageUrl = UrlBuilder.getBaseUrl(this);
        String token = getIntent().getStringExtra("key_token");
        String args = getIntent().getStringExtra("key_args");
        // Args are percent-encoded so that a value holding & or = cannot split the query. For
        // example "a b&c" becomes "a%20b%26c"; empty args are left unchanged.
        if (!StringUtils.isEmpty(args)) {
            args = Uri.encode(args);
        }
        pageUrl = String.format("%s&userToken=%s&isSDK=1&args=%s", pageUrl, token, args);
        webView = findViewById(R.id.web_view);
        permissionLayout = findViewById(R.id.ll_permission);
        permissionInfo = findViewById(R.id.tv_permission_info);
        configureWebView();
        webChromeClient = new FileChooserChromeClient(WzActivity.this);
        webView.setWebChromeClient(webChromeClient);
        // The token value is masked before logging, so the log line shows "userToken=***" instead
        // of the real token.
        Logger.log(pageUrl.replace("userToken=" + token, "userToken=***"));
        webView.loadUrl(pageUrl);
        // Every page request arrives here as a JSON string with a type field. If the type field is
        // missing, getString throws, the catch block only prints the error, and the message is
        // ignored.
        webView.registerHandler("getDataFormVue", new WVJBWebView.MessageHandler<Object, Object>() {
            @Override
            public void handle(Object data, WVJBWebView.ResponseCallback<Object> callBack) {
                try {
                    JSONObject object = new JSONObject(String.valueOf(data));
                    String type = object.getString("type");
                    // Log messages return before the Gson parse, so they never replace jsBean.
                    if (type.equals("log")) {
                        Logger.log("H5 log -> " + object.opt("value"));
                        return;
                    }
                    jsBean = new Gson().fromJson(String.valueOf(data), JsBean.class);
                    Logger.log("H5 message -> " + gson.toJson(jsBean));
                    // When this class is the top activity and the only one in the task, the page
                    // stays open. Finishing in that case would close the task.
                    if (type.equals("navigateBack")) {
                        String topActivity = TaskStackUtil.getTopActivityName(WzActivity.this);
                        int activityCount = TaskStackUtil.getActivityCount(WzActivity.this);
                        if (activityClassName.equals(topActivity)) {
                            if (activityCount > 1) {
                                finish();
                            }
                        } else {
                            finish();
                        }
                    } else if (type.equals("getPrivilege")) {
                        reportPrivileges();
                    } else if (type.equals("openWallet")) {
                        // The wallet and password branches from here on all pass jsBean.value with
                        // the shared payCallback, so only error 1099 reaches the page.
                        RbPaySdk.getInstance().home(WzActivity.this, jsBean.value, payCallback);
                    } else if (type.equals("openBank")) {
                        RbPaySdk.getInstance().bankList(WzActivity.this, jsBean.value, payCallback);
                    } else if (type.equals("createPassword")) {
                        RbPaySdk.getInstance().createPwd(WzActivity.this, jsBean.value, payCallback);
                    } else if (type.equals("resetPassword")) {
                        RbPaySdk.getInstance().resetPwd(WzActivity.this, jsBean.value, payCallback);
                    } else if (type.equals("changePassword")) {
                        RbPaySdk.getInstance().changePwd(WzActivity.this, jsBean.value, payCallback);
                    } else if (type.equals("withoutPassword")) {
                        RbPaySdk.getInstance().withOutPwd(WzActivity.this, jsBean.value, payCallback);
                    } else if (type.equals("openBindBankCard")) {
                        // Card binding reports success to the page as bindCardSuccess. Errors are
                        // passed to payCallback, so a 1099 error here also removes the pay token.
                        RbPaySdk.getInstance().bindBankCard(WzActivity.this, jsBean.value, new OnRbPayCallback() {
                            @Override
                            public void onSuccess() {
                                callWebView(webView, "bindCardSuccess", "");
                            }

                            @Override
                            public void onError(String errorCode, String errorMessage) {
                                payCallback.onError(errorCode, errorMessage);
                            }

                            @Override
                            public void onCancel() {
                            }
                        });
                    } else if (type.equals("openPrivilege")) {
                        PermissionDialogs.openPermissionSettings(WzActivity.this);
                    } else if (type.equals("getLocation")) {
                        // The banner shows only if a location permission is missing. When the
                        // grant arrives, the listener starts locating.
                        showPermissionHint(RequestCodes.LOCATION);
                        AndPermission.with(WzActivity.this).requestCode(RequestCodes.LOCATION).permission(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION).send();
                    } else if (type.equals("openLocation")) {
                        openLocation();
                    } else if (type.equals("walletPay")) {
                        RbPaySdk.getInstance().walletPay(WzActivity.this, jsBean.value, jsBean.orderNo, payCallback);
                    } else if (type.equals("reapalPay")) {
                        // Any earlier keyboard dialog is dismissed and dropped first, so two pay
                        // dialogs never stack.
                        if (payKeyboardDialog != null) {
                            if (payKeyboardDialog.isShowing()) {
                                payKeyboardDialog.dismiss();
                            }
                            payKeyboardDialog = null;
                        }
                        // This call is given the raw message string, not jsBean.value.
                        payKeyboardDialog = RbPaySdk.getInstance().keyBoardPay(WzActivity.this, String.valueOf(data), new OnRbPayCallback() {
                            @Override
                            public void onSuccess() {
                                callWebViewEmpty(webView, "reapalSuccess");
                            }

                            @Override
                            public void onCancel() {
                                callWebView(webView, "closePay", "");
                            }

                            @Override
                            public void onError(String errorCode, String errorMessage) {
                                // Only the listed codes close the dialog and send closePay through
                                // onCancel. Code 1308 sends reapalSuccess first, so the page gets
                                // both calls. Any other error code leaves the dialog open.
                                if (errorCode.equals("3026") || errorCode.equals("1344") || errorCode.equals("1346") || errorCode.equals("1422") || errorCode.equals("1308")) {
                                    if (errorCode.equals("1308")) {
                                        callWebViewEmpty(webView, "reapalSuccess");
                                    }
                                    payKeyboardDialog.dismiss();
                                    onCancel();
                                }
                            }
                        });
                    } else if (type.equals("wechatPay")) {
                        ThirdPartyHelper.wechatPay(jsBean.value, jsBean.url);
                    } else if (type.equals("mapNavigation")) {
                        // Only the coordinates are passed to navigate; the place name is an empty
                        // string.
                        new GeoUtils(WzActivity.this).navigate("", String.valueOf(jsBean.location.lat), String.valueOf(jsBean.location.lng));
                    } else if (type.equals("selectImage")) {
                        LogHelper.setToken(jsBean.token);
                        // A tagged photo needs a location fix first. If permission is missing, the
                        // flow stops here and restarts through the permission listener. Otherwise
                        // the location listener opens the picker once a fix has been accepted.
                        if (jsBean.isAddTag) {
                            if (!AndPermission.hasPermission(WzActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) || !AndPermission.hasPermission(WzActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                                showPermissionHint(RequestCodes.LOCATION);
                                AndPermission.with(WzActivity.this).requestCode(RequestCodes.LOCATION).permission(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION).send();
                                return;
                            }
                            startLocating();
                        } else {
                            showPermissionHint(RequestCodes.SELECT_IMAGE);
                            // An untagged photo skips locating. The camera-style banner is shown
                            // because every code other than LOCATION uses the camera branch of
                            // showPermissionHint.
                            dispatchAction(RequestCodes.SELECT_IMAGE);
                        }
                    } else if (type.equals("phoneCall")) {
                        // An empty phone number is ignored.
                        if (!TextUtils.isEmpty(jsBean.value)) {
                            PhoneCaller.getInstance().call(WzActivity.this, jsBean.value);
                        }
                    } else if (type.equals("scanOilPic")) {
                        LogHelper.setToken(jsBean.token);
                        if (AndPermission.hasPermission(WzActivity.this, cameraPermissions)) {
                            ScanOilPicActivity.start(WzActivity.this, jsBean);
                        } else {
                            showPermissionHint(RequestCodes.SCAN_OIL_PIC);
                            AndPermission.with(WzActivity.this).requestCode(RequestCodes.SCAN_OIL_PIC).permission(cameraPermissions).send();
                        }
                    } else if (type.equals("scanDashBoardPic")) {
                        LogHelper.setToken(jsBean.token);
                        if (AndPermission.hasPermission(WzActivity.this, cameraPermissions)) {
                            ScanDashBoardActivity.start(WzActivity.this);
                        } else {
                            showPermissionHint(RequestCodes.SCAN_DASH_BOARD);
                            AndPermission.with(WzActivity.this).requestCode(RequestCodes.SCAN_DASH_BOARD).permission(cameraPermissions).send();
                        }
                    } else if (type.equals("scanPlateNumber")) {
                        LogHelper.setToken(jsBean.token);
                        if (AndPermission.hasPermission(WzActivity.this, cameraPermissions)) {
                            ScanPlateNumberActivity.start(WzActivity.this, jsBean.plateNumber, jsBean.uploadTimes, jsBean.requestData);
                        } else {
                            showPermissionHint(RequestCodes.SCAN_PLATE_NUMBER);
                            AndPermission.with(WzActivity.this).requestCode(RequestCodes.SCAN_PLATE_NUMBER).permission(cameraPermissions).send();
                        }
                    } else if (type.equals("capitalApply")) {
                        // Capital apply needs the camera set as well. Its grant path runs through
                        // the CAPITAL_APPLY branch of permissionListener.
                        if (AndPermission.hasPermission(WzActivity.this, cameraPermissions)) {
                            CapitalTools.getInstance().capitalApply(WzActivity.this, jsBean.value, new OnRbFrCallback() {
                                @Override
                                public void onSuccess() {

                                }

                                @Override
                                public void onError(String resultCode, String errorMessage) {
                                }
                            });
                        } else {
                            showPermissionHint(RequestCodes.CAPITAL_APPLY);
                            AndPermission.with(WzActivity.this).requestCode(RequestCodes.CAPITAL_APPLY).permission(cameraPermissions).send();
                        }
                    } else if (type.equals("capitalBill")) {
                        CapitalTools.getInstance().capitalBill(WzActivity.this, jsBean.value, jsBean.reapalToken);
                    } else if (type.equals("capitalBingCard")) {
                        CapitalTools.getInstance().capitalBingCard(WzActivity.this, jsBean.value, new OnRbFrCallback() {
                            @Override
                            public void onSuccess() {

                            }

                            @Override
                            public void onError(String resultCode, String errorMessage) {
                            }
                        });
                    } else if (type.equals("capitalPay")) {
                        // A successful capital payment is reported to the page as reapalSuccess,
                        // the same call used by the keyboard pay flow. A cancel is reported as
                        // closePay; errors are not reported to the page.
                        CapitalTools.getInstance().payment(WzActivity.this, jsBean.capitalToken, jsBean.value, jsBean.orderNo, new OnRbFrCallback() {
                            @Override
                            public void onSuccess() {
                                callWebViewEmpty(webView, "reapalSuccess");
                            }

                            @Override
                            public void onCancel() {
                                super.onCancel();
                                callWebView(webView, "closePay", "");
                            }

                            @Override
                            public void onError(String resultCode, String errorMessage) {
                            }
                        });
                    } else if (type.equals("roadRescue")) {
                        MiniWebActivity.start(WzActivity.this, jsBean.link, jsBean.title);
                    } else if (type.equals("scanQrcode")) {
                        // QR scan results come back through onActivityResult under QRCODE_RESULT.
                        if (AndPermission.hasPermission(WzActivity.this, cameraPermissions)) {
                            QRCodeScanActivity.startScanActivity(WzActivity.this);
                        } else {
                            showPermissionHint(RequestCodes.SCAN_QRCODE);
                            AndPermission.with(WzActivity.this).requestCode(RequestCodes.SCAN_QRCODE).permission(cameraPermissions).send();
                        }
                    } else if (type.equals("clearHistory")) {
                        webView.clearHistory();
                    } else {
                        //如果 type 与上述 type 均不匹配，则在 BridgeRegistry 查找匹配 type 值的接口处理
                        BridgeHandler bridgeHandler = BridgeRegistry.get(type);
                        if (bridgeHandler != null) {
                            bridgeHandler.handle(webView, jsBean);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        // Returning false keeps every navigation inside this WebView. The other overrides only
        // call the superclass.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return false;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }
        });

        // 通知外部监听者 WebView 已创建
        SdkListener wzSdk = WzSdk.getWzSdkListener();
        // The listener is notified last, so it receives a WebView whose page, bridge handler and
        // clients are already set.
        if (wzSdk != null)
            wzSdk.onWebViewCreated(this, webView);
    }

    private void configureWebView() {
        // JavaScript and DOM storage are on because the page relies on the bridge. A text zoom of
        // 100 keeps page text independent of the system font scale.
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setAllowFileAccess(true);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setLoadsImagesAutomatically(true);
        settings.setTextZoom(100);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        settings.setDefaultTextEncodingName("utf-8");
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        // Remote debugging is on in every environment except RELEASE.
        WebView.setWebContentsDebuggingEnabled(WzSdk.getEnv() != SdkEnv.RELEASE);
        // File URLs may not read other files or reach other origins, even though general file
        // access stays on.
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
    }

    @Override
    public AbsTakePhotoActivity.TakePhotoConfig createConfig() {
        WaterMarkInfo waterMarkInfo = null;
        if (location != null) {
            String lat = GeoUtils.formatCoordinate(location.getLatitude());
            String lng = GeoUtils.formatCoordinate(location.getLongitude());
            // When province and city are equal, the province is left out so it is not repeated.
            // For example, province 上海市 and city 上海市 with district 浦东新区 gives 上海市浦东新区 followed by
            // the street and number.
            String poiName = location.getProvince().equals(location.getCity()) ? location.getCity() + location.getDistrict() + location.getStreet() + location.getStreetNum() : location.getProvince() + location.getCity() + location.getDistrict() + location.getStreet() + location.getStreetNum();
            waterMarkInfo = new WaterMarkInfo(lat, lng, poiName);
        }
        // RELEASE builds allow a compression limit of 2048; all other environments use 1024.
        int compressMaxSize = WzSdk.getEnv() == SdkEnv.RELEASE ? 2048 : 1024;
        return new TakePhotoConfig(false, false).setOutputSize(1000, 1000).setCompressMaxSize(compressMaxSize).setCameraType(R.mipmap.img_camera_front).setWaterMark(jsBean == null ? false : jsBean.isAddTag, waterMarkInfo).setDrivingLicenseMode(jsBean == null ? false : jsBean.isWaterMark).setSheetTexts(jsBean == null || jsBean.hintData == null ? null : jsBean.hintData.name, jsBean == null || jsBean.hintData == null ? null : jsBean.hintData.image).setSystemCamera(false);
    }

    @Override
    public void initData() {
        super.initData();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // A non-null saved state means the system is recreating this screen. The app's launch
        // activity is started in a fresh top task and every activity of this affinity is finished,
        // so the page is never rebuilt from a partial state.
        super.onCreate(savedInstanceState);
        // 被系统回收后重建时，重新启动应用
        if (savedInstanceState != null) {
            Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(launchIntent);
            finishAffinity();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The system result is passed to AndPermission, which calls permissionListener with the
        // original request code.
        AndPermission.onRequestPermissionsResult(requestCode, permissions, grantResults, permissionListener);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After a successful APP_DOWNLOAD result, the registry handler "appDownloadUrl" is called
        // with the last page message.
        if (requestCode == RequestCodes.APP_DOWNLOAD && resultCode == RESULT_OK) {
            BridgeHandler bridgeHandler = BridgeRegistry.get("appDownloadUrl");
            if (bridgeHandler != null) {
                bridgeHandler.handle(webView, jsBean);
            }
        } else if (requestCode == RequestCodes.QRCODE_RESULT && resultCode == RESULT_OK && data != null) {
            try {
                String scanResult = data.getStringExtra(RequestCodes.QRCODE_EXTRA);
                // The scanned text is sent to the page as {"qrcode": text} under scanQrcodeResult.
                // A JSON error is rethrown unchecked.
                JSONObject object = new JSONObject();
                object.put("qrcode", scanResult);
                sendToWebView(webView, "scanQrcodeResult", object);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }
        // The result is also handed to the chrome client for every request code, so file-chooser
        // results reach it even when a branch above has matched.
        webChromeClient.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Back first moves through the WebView's own history; the screen closes only when that
        // history is empty.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            TaskStackUtil.getActivityCount(this);
            finish();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touch events that reach the activity are not consumed.
        return false;
    }

    public void dispatchAction(int requestCode) {
        // The parent's initData is called directly, not this class's override. Then the parent
        // requests permissions under requestCode, so the photo flow resumes through
        // permissionListener.
        createConfig();
        super.initData();
        requestPermissions(requestCode);
    }

    /**
     * Uploaded image data is serialized with Gson, turned into a JSONObject and sent to the page
     * as imageURL. A null event or null upload bean sends nothing.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void setUpdateEvent(UpdateEvent updateEvent) {
        if (updateEvent != null) {
            if (updateEvent.getUploadBean() != null) {
                try {
                    JSONObject object = new JSONObject(gson.toJson(updateEvent.uploadBean));
                    sendToWebView(webView, "imageURL", object);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * A failed upload sends loginBack to the page with an empty payload.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void setUploadFileEvent(UploadFileFailEvent uploadFileFailEvent) {
        sendToWebViewEmpty(webView, "loginBack");
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void setUpdateFinishEvent(UpdateFinishEvent updateFinishEvent) {
        // Restarts this screen in a new, cleared task with the same token and args extras. The
        // zero transitions hide the switch.
        startActivity(new Intent(this, WzActivity.class).putExtras(getIntent()).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        overridePendingTransition(0, 0);
        finish();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void setScanPlateNumEvent(ScanPlateNumEvent scanPlateNumEvent) {
        Logger.log("setScanPlateNumEvent : " + gson.toJson(scanPlateNumEvent));
        if (scanPlateNumEvent == null) return;
        try {
            JSONObject object = new JSONObject(gson.toJson(scanPlateNumEvent));
            sendToWebView(webView, "scanPlateNumData", object);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void setScanOilPicEvent(ScanOilPicEvent scanOilPicEvent) {
        Logger.log("onScanOilPicEvent : " + gson.toJson(scanOilPicEvent));
        if (scanOilPicEvent == null) return;
        try {
            JSONObject object = new JSONObject(gson.toJson(scanOilPicEvent));
            sendToWebView(webView, "scanOilPicData", object);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void setScanDashBoardEvent(ScanDashBoardEvent scanDashBoardEvent) {
        Logger.log("ScanDashBoardEvent : " + gson.toJson(scanDashBoardEvent));
        if (scanDashBoardEvent == null) return;
        try {
            JSONObject object = new JSONObject(gson.toJson(scanDashBoardEvent));
            sendToWebView(webView, "scanDashBoardData", object);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A WeChat payment success sends wxPaySuccess to the page with an empty payload.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void wxPaySuccess(WxPaySuccessEvent event) {
        sendToWebViewEmpty(webView, "wxPaySuccess");
    }

    @Override
    public void onResume() {
        // The orientation is forced to portrait before the parent resumes, on every resume.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); //强制为竖屏
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The pending retry is removed and the location client is released, so no callback runs on
        // a destroyed screen.
        mainHandler.removeCallbacks(relocate);
        if (mLocationClient != null) {
            mLocationClient.onDestroy();
        }
    }

    private void showPermissionHint(int requestCode) {
        // The banner appears only when a needed permission is missing. The location code checks
        // both location permissions; every other code checks the full camera set.
        if (requestCode == RequestCodes.LOCATION) {
            if (!AndPermission.hasPermission(WzActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) || !AndPermission.hasPermission(WzActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                permissionLayout.setVisibility(View.VISIBLE);
                permissionInfo.setText(R.string.permission_location);
            }
        } else {
            if (!AndPermission.hasPermission(WzActivity.this, cameraPermissions)) {
                permissionLayout.setVisibility(View.VISIBLE);
                permissionInfo.setText(R.string.permission_photo);
            }
        }
    }

    private void openLocation() {
        // Locating starts only when both location permissions are held and the location service is
        // on. The service is checked first, so with the service off the user sees the service
        // dialog even if permissions are also missing.
        if (AndPermission.hasPermission(WzActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) && AndPermission.hasPermission(WzActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) && GeoUtils.isLocationEnabled(WzActivity.this)) {
            startLocating();
        } else {
            if (!GeoUtils.isLocationEnabled(WzActivity.this)) {
                PermissionDialogs.showLocationServiceDialog(WzActivity.this);
            } else if (!AndPermission.hasPermission(WzActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) || !AndPermission.hasPermission(WzActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                showPermissionHint(RequestCodes.LOCATION);
                AndPermission.with(WzActivity.this).requestCode(RequestCodes.LOCATION).permission(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION).send();
            }
        }
    }

    /**
     * 开始定位
     */
    private void startLocating() {
        Logger.log("开始定位");
        // The same conditions are checked again because this method is also reached from
        // permission grants and from delayed retries. On failure the page receives a null
        // location.
        if (!AndPermission.hasPermission(WzActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) || !AndPermission.hasPermission(WzActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) || !GeoUtils.isLocationEnabled(WzActivity.this)) {
            reportLocation(null);
            return;
        }
        // 初始化定位
        try {
            // Any previous client is destroyed first, so only one client is ever active.
            if (mLocationClient != null) {
                mLocationClient.onDestroy();
            }
            mLocationClient = new AMapLocationClient(this);
            // 设置定位回调监听
            mLocationClient.setLocationListener(locationListener);
            // 初始化AMapLocationClientOption对象
            AMapLocationClientOption mLocationOption = new AMapLocationClientOption();
            mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
            // Each run asks for a single fix. setOnceLocationLatest follows the page's
            // isHighAccuracy flag.
            mLocationOption.setOnceLocation(true);
            Logger.log(String.format("定位精度 isHighAccuracy : %s", jsBean.isHighAccuracy));
            mLocationOption.setOnceLocationLatest(jsBean.isHighAccuracy);
            mLocationClient.setLocationOption(mLocationOption);
            mLocationClient.startLocation();
        } catch (Exception e) {
            // Any failure while creating or starting the client is reported to the page as a null
            // location.
            Logger.log("高德 AMapLocationClient 初始化失败");
            reportLocation(null);
        }
    }

    private int pollInterval = 200;

    /** The last location client, released before the next one and when the screen goes. */
    private AMapLocationClient mLocationClient;

    /** A retry for a better fix, dropped when the screen goes. */
    private final Runnable relocate = () -> startLocating();

    /**
     * 回调通知
     */
    private AMapLocationListener locationListener = new AMapLocationListener() {
        @Override
        public void onLocationChanged(AMapLocation aMapLocation) {
            if (isFinishing()) return;
            // An error code of 0 is treated as success; any other code reports a null location.
            if (aMapLocation.getErrorCode() == 0) {
                Logger.log(String.format("定位类型 : %s，定位精度 : %s，定位次数 : %s", aMapLocation.getLocationType(), aMapLocation.getAccuracy(), locationCount));
                // In high-accuracy mode, an accuracy above 500 schedules another attempt after
                // 3200 ms, up to three times. For example, fixes of 800, 700 and 600 each trigger
                // a retry, raising the count to 3, and the fourth fix is accepted whatever its
                // accuracy.
                if (jsBean.isHighAccuracy && aMapLocation.getAccuracy() > 500 && locationCount < 3) {
                    mainHandler.postDelayed(relocate, 3200);
                    locationCount++;
                    return;
                }
                locationCount = 0;
                // After a fix is accepted, the high-accuracy flag is cleared, so later requests
                // from the same message take the first fix.
                jsBean.isHighAccuracy = false;
                location = aMapLocation;
                // For a tagged photo, the fix is stored first so that createConfig can build the
                // watermark. Then the photo picker opens.
                if (jsBean.isAddTag) {
                    prepareTakePhoto();
                    dispatchAction(RequestCodes.SELECT_IMAGE);
                }
                reverseGeocode();
            } else {
                reportLocation(null);
            }
        }
    };

    /**
     * 地理编码转换
     */
    private void reverseGeocode() {
        // The raw coordinates, not the formatted ones, are sent to the backend name lookup.
        HashMap<String, String> param = new HashMap<>();
        param.put("lat", String.valueOf(location.getLatitude()));
        param.put("lng", String.valueOf(location.getLongitude()));
        HttpClient.getInstance().request("third/gaode/getNameByGaoDeLatLon", param, new HttpCallback<AMapModel>() {
            @Override
            public Type getType() {
                return new TypeReference<BaseModel<AMapModel>>() {
                }.getType();
            }

            @Override
            public void onSuccess(AMapModel model) {
                // A non-empty address replaces the location's POI name. Success and failure both
                // end in reportLocation, so the page always gets an answer.
                if (!TextUtils.isEmpty(model.address)) {
                    location.setPoiName(model.address);
                }
                reportLocation(location);
            }

            @Override
            public void onFail(String code, String message) {
                reportLocation(location);
            }
        });
    }

    /**
     * 回调H5
     */
    private void reportLocation(AMapLocation location) {
        // A null location is sent to the page as a null payload. A JSON error leaves the fields
        // added so far in place.
        JSONObject jsonLocation = null;
        if (location != null) {
            try {
                jsonLocation = new JSONObject();
                jsonLocation.put("lat", GeoUtils.formatCoordinate(location.getLatitude()));
                jsonLocation.put("lng", GeoUtils.formatCoordinate(location.getLongitude()));
                jsonLocation.put("poiName", location.getPoiName());
                jsonLocation.put("type", location.getLocationType());
                jsonLocation.put("accuracy", location.getAccuracy());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        sendToWebView(webView, "location", jsonLocation);
    }

    /**
     * 回调H5
     */
    private void reportPrivileges() {
        JSONObject object = null;
        try {
            object = new JSONObject();
            // isOpenLocation is true only when both location permissions are held and the location
            // service is on. isOpenCamera checks only CAMERA, while isOpenPhoto needs all of
            // photoPermissions.
            object.put("isOpenLocation", AndPermission.hasPermission(WzActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) && AndPermission.hasPermission(WzActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) && GeoUtils.isLocationEnabled(WzActivity.this));
            object.put("isOpenCamera", AndPermission.hasPermission(WzActivity.this, Manifest.permission.CAMERA));
            object.put("isOpenPhoto", AndPermission.hasPermission(WzActivity.this, photoPermissions));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendToWebView(webView, "setPrivilege", object);
    }

    /**
     * This is a thin alias of sendToWebView.
     */
    private static void callWebView(WVJBWebView webView, String data, Object json) {
        sendToWebView(webView, data, json);
    }

    /**
     * Calls the page handler named by data with the given payload. The page's reply is only
     * logged.
     */
    private static void sendToWebView(WVJBWebView webView, String data, Object json) {
        Logger.log(String.format("webView call -> %s", data));
        webView.callHandler(data, json, new WVJBWebView.ResponseCallback() {
            @Override
            public void respond(Object obj) {
                Logger.log(String.format("H5 callback <- %s", obj));
            }
        });
    }

    /**
     * This is a thin alias of sendToWebViewEmpty.
     */
    private static void callWebViewEmpty(WVJBWebView webView, String data) {
        sendToWebViewEmpty(webView, data);
    }

    /**
     * Sends an empty string as the payload, for notifications that carry no data.
     */
    private static void sendToWebViewEmpty(WVJBWebView webView, String data) {
        sendToWebView(webView, data, "");
    }
}
