/*
 * Hosts a bridged WebView that loads the URL and shows the title given in the "url" and "title"
 * intent extras. The bridge is installed before the page loads, and a "getDataFormVue" handler
 * closes the activity when the page sends a message whose type is "navigateBack". Both the back
 * key and the back press step through web history before closing. Each page start checks
 * connectivity and hides the view while offline.
 */
package cn.lorlavel.wzlibrary.ui;

import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import cn.lorlavel.reapalLib.components.WVJBWebView;
import cn.lorlavel.wzlibrary.R;
import cn.lorlavel.wzlibrary.model.JsBean;
import cn.lorlavel.wzlibrary.view.TitleBar;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.Logger;
import unnamed.NetworkChecker;
import unnamed.ToastHelper;
import unnamed.TitleBarListener;

import web.BridgeInstaller;

public class WebActivity extends BaseCompatActivity {


    public TitleBar titleBar;
    public WVJBWebView webView;
    public LinearLayout rootLayout;

    /**
     * Replaced in initViews by the intent extra, which may be null when the extra is absent.
     */
    public String pageUrl = "";//加载的页卡url
    public String pageTitle = "";//加载页卡标题

    @Override
    public int getLayoutId() {
        return R.layout.sdk_activity_web;
    }

    @Override
    public void initViews() {

        pageUrl = getIntent().getStringExtra("url");
        pageTitle = getIntent().getStringExtra("title");
        webView = findViewById(R.id.web_view);
        titleBar = findViewById(R.id.mTitleBar);
        rootLayout = findViewById(R.id.all_rl);
        // The bridge is installed before loadUrl so the page can reach the handler registered
        // below.
        BridgeInstaller.install(webView);
        Logger.log("url : " + pageUrl);
        webView.loadUrl(pageUrl);
        titleBar.setTitle(pageTitle);
        titleBar.setOnTitleBarListener(new TitleBarListener() {
            @Override
            public void onBackClick(View view) {
                finish();
            }

            @Override
            public void onRightClick(View view) {

            }

            @Override
            public void onTitleClick(View view) {

            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
            }
        });

        // Checks connectivity at every page start. The view is hidden with a toast while offline
        // and shown again on a later start once connected.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                if (!NetworkChecker.isConnected(WebActivity.this)) {
                    view.setVisibility(View.GONE);
                    ToastHelper.show("未联网，请打开网络");
                } else {
                    view.setVisibility(View.VISIBLE);
                }
            }


        });


        webView.registerHandler("getDataFormVue", new WVJBWebView.MessageHandler<Object, Object>() {
            @Override
            public void handle(Object data, WVJBWebView.ResponseCallback<Object> jsCallback) {
                try {
                    JSONObject jsonObject = new JSONObject(String.valueOf(data));
                    String type = jsonObject.getString("type");
                    JsBean jsBean = gson.fromJson(String.valueOf(data), JsBean.class);
                    if (type.equals("navigateBack")) {
                        finish();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void initData() {

    }

    @Override
    public void registerEventBus(Object subscriber) {

    }

    @Override
    public void onBackPressed() {
        // Back walks the web history first and closes only when there is none.
        if (!webView.canGoBack()) {
            finish();
        } else {
            webView.goBack();
        }
    }

    @Override
    public void onDestroy() {
        // The WebView is detached from its parent before destroy(), and only when the layout was
        // found.
        if (rootLayout != null) {
            rootLayout.removeView(webView);
            webView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // The back key is consumed only while web history exists. Otherwise the default handling
        // runs, which leads to onBackPressed.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
