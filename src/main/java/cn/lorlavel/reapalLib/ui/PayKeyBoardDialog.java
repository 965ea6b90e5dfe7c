/*
 * A bottom-anchored dialog that hosts a bridged web view showing the wallet's payment keyboard
 * page. showKeyBoard stores the callback in CallbackCache under one fixed key, and only then
 * builds the dialog, because the constructor reads the callback from there. onCreate parses the
 * JSON data string into a PayData, builds the page URL from it and loads it. It then registers the
 * "getDataFormVue" handler, which turns messages from the page into dismissals and calls on that
 * callback. Page-load events show or hide the layout's loading view, and load errors dismiss the
 * progress dialog held by the shared ProgressDialogManager.
 */
package cn.lorlavel.reapalLib.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatDialog;

import cn.lorlavel.reapalLib.OnRbPayCallback;
import cn.lorlavel.reapalLib.R;
import cn.lorlavel.reapalLib.RbPaySdk;
import cn.lorlavel.reapalLib.components.WVJBWebView;

import config.ApiConfig;

import model.PayData;

import cache.CallbackCache;

import app.webview.ProgressDialogManager;

import web.BridgeInstaller;

import org.json.JSONException;
import org.json.JSONObject;

public class PayKeyBoardDialog extends AppCompatDialog {

    /**
     * Every dialog uses this same key, so a second showKeyBoard overwrites the cached callback. A
     * dialog that is already built keeps the callback it copied in its constructor.
     */
    private static final String KEY_CALLBACK = "key_call_back";
    private OnRbPayCallback onRbPayCallback;
    private WVJBWebView webView;
    private PayData payData;
    private RelativeLayout loadingView;

    private final Context context;

    /**
     * Runs inside showKeyBoard after the callback has been put in the cache, so the get below
     * finds that same callback.
     */
    public PayKeyBoardDialog(Context context, String data) {
        super(context, R.style.PayKeyBoardDialog);
        this.context = context;
        this.data = data;
        onRbPayCallback = CallbackCache.getInstance().get(KEY_CALLBACK);
        setContentView(R.layout.activity_rb_pay);
    }

    /**
     * Returns the system status bar height in dp, or 0 when the platform has no status_bar_height
     * dimension.
     */
    private int getStatusHeight() {
        int result = 0;
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return px2dp(context, result);
    }

    /**
     * Divides by the screen density and adds 0.5 before truncating, so the value rounds to the
     * nearest dp. For example, 72 px at density 3.0 gives 24.5, which becomes 24.
     */
    public static int px2dp(Context context, float pxValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (pxValue / scale + 0.5f);
    }

    /**
     * 参数：value(token),payType,orderNo,orderPrice,notifyUrl
     */
    private String data;

    /**
     * The callback is stored before the constructor runs because the constructor reads it. After
     * show(), the constructor and then onCreate have run.
     */
    public static PayKeyBoardDialog showKeyBoard(Activity context, String vue_params, OnRbPayCallback callback) {
        CallbackCache.getInstance();
        CallbackCache.callbacks.put(KEY_CALLBACK, callback);
        PayKeyBoardDialog dialog = new PayKeyBoardDialog(context, vue_params);
        Window window = dialog.getWindow();
        window.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        return dialog;
    }

    /**
     * Returns "" when the key is missing or holds JSON null, and also when getString throws. The
     * caller never gets null.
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
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_rb_pay);
        webView = findViewById(R.id.web_view);
        loadingView = findViewById(R.id.rl_loading);

        BridgeInstaller.install(webView);
        webView.setWebChromeClient(new WebChromeClient());

        /**
         * 接收传来的参数
         */
        payData = null;
        try {
            // data must hold a JSON object. A malformed or null string throws here, the catch logs
            // it, and payData stays null, which makes the dialog close below.
            JSONObject jsonObject = new JSONObject(data);
            String token = getJsonString(jsonObject, "value");
            String payType = getJsonString(jsonObject, "payType");
            String orderNo = getJsonString(jsonObject, "orderNo");
            String orderPrice = getJsonString(jsonObject, "orderPrice");
            String notifyUrl = getJsonString(jsonObject, "notifyUrl");
            payData = new PayData();
            payData.value = token;
            payData.payType = payType;
            payData.orderNo = orderNo;
            payData.orderPrice = orderPrice;
            payData.notifyUrl = notifyUrl;
        } catch (Exception e) {
            Log.e("WalletSdk", "解析异常");
            e.printStackTrace();
        }
        if (payData == null) {
            Log.e("WalletSdk", "数据异常");
            // show() is still inside onCreate, where dismiss() does nothing: close once it is shown.
            webView.post(this::dismiss);
            return;
        }
        /**
         * 运行vue
         */
        int statusHeight = getStatusHeight();
        String token = payData.value;
        // statusHeight is in dp from getStatusHeight. The token is encoded so that characters such
        // as & or = in it cannot split the query.
        String url = String.format("%s%s?statusHeight=%s&needBlock=1&token=%s", ApiConfig.baseUrl, "/pages/wallet/payKeboard", statusHeight, Uri.encode(token));
        // Never null after parsing, because missing keys give "". So the four order parameters are
        // always appended, possibly empty, each encoded as a query value.
        if (payData.orderNo != null) {
            url = String.format("%s&orderNo=%s&orderPrice=%s&payType=%s&notifyUrl=%s", url, Uri.encode(payData.orderNo),
                    Uri.encode(payData.orderPrice), Uri.encode(payData.payType), Uri.encode(payData.notifyUrl));
        }
        // Logs only the base and the path, so the token and order values in the query do not reach
        // the log.
        Log.e("WalletSdk", String.format("loadUrl: %s%s", ApiConfig.baseUrl, "/pages/wallet/payKeboard"));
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
                    // The dialog is dismissed first, and only then is the caller told about the
                    // success.
                    if (type.equals("reapalSuccess")) {
                        Log.e("WalletSdk", "支付成功");
                        dismiss();
                        onRbPayCallback.onSuccess();

                    } else if (type.equals("reapalFailed")) {
                        Log.e("WalletSdk", "支付失败");
                        String error_code = getJsonString(jsonObject, "code");
                        String error_msg = getJsonString(jsonObject, "errorStr");
                        onRbPayCallback.onError(error_code, error_msg);
                    } else if (type.equals("navigateBack")) {
                        dismiss();
                    } else if (type.equals("resetPasswordClick")) {
                        //重置密码
                        RbPaySdk.getInstance().resetPwd(context, payData.value, new OnRbPayCallback() {
                            @Override
                            public void onSuccess() {

                            }

                            @Override
                            public void onError(String errorCode, String errorMsg) {

                            }

                            @Override
                            public void onCancel() {

                            }
                        });
                    } else if (type.equals("closePay")) {
                        // Closing through the page counts as a cancel: the dialog is dismissed,
                        // then onCancel is called.
                        dismiss();
                        onRbPayCallback.onCancel();
                    } else {
                        Log.e("WalletSdk", "支付异常");
                    }
                } catch (JSONException e) {
                    Log.e("WalletSdk", "解析异常");
                }
            }
        });


        webView.setWebViewClient(new WebViewClient() {
            // Returning false lets every link load inside this same web view.
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return false;
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The loading view is hidden when a page finishes and shown again in onPageStarted
                // whenever a new load begins.
                loadingView.setVisibility(View.GONE);
            }


            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Only the shared progress dialog is dismissed here. loadingView keeps its current
                // visibility.
                ProgressDialogManager.getInstance().dismissProgress();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                loadingView.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * 禁用返回键
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed so the dialog cannot be closed by it. Any other key returns false
        // without calling super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return false;
    }
}
