/*
 * Full-screen activity that hosts a bridged web view on one of a fixed set of wallet page paths.
 * start caches the caller's callback in CallbackCache under the page path, checks that init has
 * set the base URL, and passes the path, the token and an optional order number as intent extras.
 * onCreate rejects any path outside the known set, reads the callback back by that same path,
 * builds the page URL and loads it. It registers "getDataFormVue" so page messages can call the
 * callback and close the activity. A FileChooserChromeClient handles file picking; its pending
 * result is completed in onActivityResult, and permission denials are handled in
 * onRequestPermissionsResult. The spinner shown while a page loads lives in the shared
 * ProgressDialogManager.
 */
package cn.lorlavel.reapalLib.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import cn.lorlavel.reapalLib.OnRbPayCallback;
import cn.lorlavel.reapalLib.R;
import cn.lorlavel.reapalLib.components.WVJBWebView;

import config.ApiConfig;

import cache.CallbackCache;

import app.webview.FileChooserChromeClient;
import app.webview.ProgressDialogManager;
import app.webview.ViewHeightFixer;

import web.BridgeInstaller;

import org.json.JSONException;
import org.json.JSONObject;

public class RbWebViewActivity extends AppCompatActivity {
    /**
     * Read from the cache in onCreate and may be null, so every use in the message handler checks
     * it first.
     */
    public OnRbPayCallback callback;
    public WVJBWebView webView;
    /**
     * Holds the pending filePathCallback and the camera image URI that onActivityResult uses to
     * answer a file request from the page.
     */
    public FileChooserChromeClient fileChooser;

    /**
     * A null callback is not stored. The callback is cached before the init check, so it is stored
     * even when that check then throws.
     */
    public static void start(Context context, String link_url, String token, String orderNo, OnRbPayCallback rbPayCallback) {
        if (rbPayCallback != null) {
            CallbackCache.getInstance();
            CallbackCache.callbacks.put(link_url, rbPayCallback);
        }
        if (TextUtils.isEmpty(ApiConfig.baseUrl)) {
            throw new RuntimeException("RbPaySdk not init. please call RbPaySdk.init() early.");
        }
        Intent intent = new Intent(context, RbWebViewActivity.class);
        intent.putExtra("key_web_url", link_url);
        intent.putExtra("key_token", token);
        // The order-number extra is only added when present, and getString then returns null for
        // it in onCreate, so no orderNo parameter is appended.
        if (orderNo != null) {
            intent.putExtra("key_order_no", orderNo);
        }
        context.startActivity(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        ValueCallback<Uri[]> filePathCallback = fileChooser.filePathCallback;
        if (filePathCallback == null) {
            return;
        }
        // On success, a result intent that carries data supplies the chosen URI. A result with no
        // intent means the camera path was used, so cameraImageUri is returned instead.
        if (Activity.RESULT_OK == resultCode) {
            // let the media scanner pick up the captured file
            Intent scanIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
            scanIntent.setData(fileChooser.cameraImageUri);
            fileChooser.activity.sendBroadcast(scanIntent);
            if (intent != null) {
                Uri data = intent.getData();
                if (data != null) {
                    Uri[] uris = {data};
                    Log.e("FileChooser", "系统返回URI：" + uris[0].toString());
                    fileChooser.filePathCallback.onReceiveValue(uris);
                } else {
                    fileChooser.filePathCallback.onReceiveValue(null);
                }
            } else {
                Log.e("FileChooser", "自定义结果：" + fileChooser.cameraImageUri.toString());
                fileChooser.filePathCallback.onReceiveValue(new Uri[]{fileChooser.cameraImageUri});
            }
        } else {
            // A cancelled or failed pick still gets an answer of null, so the page's file request
            // is finished.
            filePathCallback.onReceiveValue(null);
        }
        // Clearing the callback makes later results return early at the null check above.
        fileChooser.filePathCallback = null;
    }

    @Override
    public void onCreate(Bundle bundle) {
        // The theme and window flags are set before super.onCreate and setContentView so that they
        // apply to the window being created.
        setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        super.onCreate(bundle);
        setContentView(R.layout.activity_rb_webview);
        // A ViewHeightFixer is attached to the web view only when hasNavigationBar reports that
        // the device has a navigation bar.
        if (ViewHeightFixer.hasNavigationBar(this)) {
            new ViewHeightFixer(findViewById(R.id.web_view));
        }
        webView = findViewById(R.id.web_view);
        BridgeInstaller.install(webView);
        // The chooser needs this activity so it can start pickers and request permissions, whose
        // results come back through the two callbacks below.
        fileChooser = new FileChooserChromeClient(this);
        webView.setWebChromeClient(fileChooser);


        /**
         * 接收传来的参数
         */
        Bundle arguments = getIntent().getExtras();
        String link_url;
        String token;
        String orderNo;
        int statusHeight;
        // Extras are only missing when the activity is started without start(). The activity then
        // closes before any URL is built.
        if (arguments == null) {
            Log.e("WalletSdk", "数据异常");
            finish();
            return;
        } else {
            link_url = arguments.getString("key_web_url");
            token = arguments.getString("key_token");
            orderNo = arguments.getString("key_order_no");

            // Allows exactly the fifteen paths that RbPaySdk passes. A null or unknown path fails
            // every equals check and closes the activity.
            if (!"/pages/payWay/index".equals(link_url)
                    && !"/pages/wallet/accountSetting".equals(link_url)
                    && !"/pages/wallet/balance".equals(link_url)
                    && !"/pages/wallet/balanceList".equals(link_url)
                    && !"".equals(link_url)
                    && !"/pages/wallet/bankList".equals(link_url)
                    && !"/pages/wallet/billList".equals(link_url)
                    && !"/pages/wallet/checkBank".equals(link_url)
                    && !"/pages/wallet/pay".equals(link_url)
                    && !"/pages/wallet/passwordManage".equals(link_url)
                    && !"/pages/wallet/accountOpen".equals(link_url)
                    && !"/pages/wallet/resetPassword".equals(link_url)
                    && !"/pages/wallet/changePassword".equals(link_url)
                    && !"/pages/wallet/createPassword".equals(link_url)
                    && !"/pages/wallet/withoutPassword".equals(link_url)
            ) {
                Log.e("WalletSdk", "数据异常");
                finish();
                return;
            }
            CallbackCache.getInstance();
            // The lookup uses the same path key that start() stored under. A path started with a
            // null callback can therefore give null here.
            callback = CallbackCache.callbacks.get(link_url);

            int statusBarHeight = 0;
            int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                statusBarHeight = getResources().getDimensionPixelSize(resourceId);
            }
            final float scale = getResources().getDisplayMetrics().density;
            // Converts the status bar height from px to the nearest dp. For example, 72 px at
            // density 3.0 gives 24.
            statusHeight = (int) (statusBarHeight / scale + 0.5f);
        }
        /**
         * 运行vue
         */
        String url = String.format("%s%s?statusHeight=%s&needBlock=1&token=%s", ApiConfig.baseUrl, link_url, statusHeight, Uri.encode(token));
        // Only walletPay supplies an order number, so only that page gets the orderNo parameter.
        if (orderNo != null) {
            url = String.format("%s&orderNo=%s", url, Uri.encode(orderNo));
        }

        // Logs only the base and the path, not the query with the token.
        Log.e("WalletSdk", String.format("loadUrl: %s%s", ApiConfig.baseUrl, link_url));
        webView.loadUrl(url);
        /**
         * 接收vue回调
         */
        webView.registerHandler("getDataFormVue", new WVJBWebView.MessageHandler<Object, Object>() {
            @Override
            public void handle(Object data, WVJBWebView.ResponseCallback<Object> responseCallback) {
                Log.e("WalletSdk", String.format("jsRetun : %s", data));
                try {
                    JSONObject jsonObject = new JSONObject(String.valueOf(data));
                    String type = jsonObject.getString("type");
                    // Success calls the callback first and then closes the page.
                    if (type.equals("reapalSuccess")) {
                        Log.e("WalletSdk", "支付成功");
                        if (callback != null) callback.onSuccess();
                        finish();
                    } else if (type.equals("reapalFailed")) {
                        Log.e("WalletSdk", "支付失败");
                        String code = getJsonString(jsonObject, "code");
                        String errorStr = getJsonString(jsonObject, "errorStr");
                        if (callback != null)
                            callback.onError(code, errorStr);
                        // Only this one code closes the page. Any other failure code is reported
                        // to the callback and the page stays open.
                        if (code.equals("1099")) {
                            finish();
                        }
                    } else if (type.equals("navigateBack")) {
                        finish();
                    } else if (type.equals("closePay")) {
                        if (callback != null) callback.onCancel();
                        finish();
                    } else {
                        Log.e("WalletSdk", "支付异常");
                    }
                } catch (JSONException e) {
                    Log.e("WalletSdk", "解析异常");
                }
            }
        });


        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning false keeps every navigation inside this web view, which adds it to
                // the history that the back key walks through.
                return false;
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // The progress dialog lives in a shared singleton, so any dialog left from an
                // earlier load is dismissed and dropped before a new one is made.
                ProgressDialogManager loadingManager = ProgressDialogManager.getInstance();
                Activity activity = RbWebViewActivity.this;
                try {
                    if (loadingManager.progressDialog != null) {
                        loadingManager.dismissProgress();
                        loadingManager.progressDialog = null;
                    }
                    // No new dialog is shown once the activity is finishing, because its window is
                    // going away.
                    if (activity.isFinishing()) {
                        return;
                    }
                    loadingManager.progressDialog = new ProgressDialog(activity);
                    loadingManager.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    loadingManager.progressDialog.setMessage("加载中...");
                    loadingManager.progressDialog.setCancelable(true);
                    loadingManager.progressDialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Both a finished load and a load error dismiss the same shared dialog.
                ProgressDialogManager.getInstance().dismissProgress();
            }


            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                ProgressDialogManager.getInstance().dismissProgress();
            }
        });
    }

    /**
     * Same rule as in PayKeyBoardDialog: a missing key, JSON null, or a getString failure all give
     * "", so the code.equals check above cannot hit null.
     */
    public String getJsonString(JSONObject jsonObject, String key) {
        String value;
        if (!jsonObject.isNull(key)) {
            try {
                value = jsonObject.getString(key);
            } catch (JSONException e) {
                value = "";
            }
        } else {
            value = "";
        }
        return value;
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first steps back through the web view's history. With no history left, the activity
        // finishes, and the method still returns false without calling super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (webView != null && webView.canGoBack()) {
                //返回上一页面
                webView.goBack();
                return true;
            } else {
                //退出
                finish();
            }
        }

        return false;
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 600 is handled. Each result other than granted calls
        // showPermissionDialog, so two denials call it twice.
        if (requestCode == 600) {
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    FileChooserChromeClient.showPermissionDialog(fileChooser.activity);
                }
            }
        }
    }

}
