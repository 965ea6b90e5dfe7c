/*
 * Static entry point for the SDK: init stores the application context and environment and sets up
 * logging, toasts and the two payment-related libraries, after which addCustomBridgeHandler,
 * initPrivacyAgree and launch may be called. Outcome messages from init, initPrivacyAgree and
 * launch are queued instead of being sent at once. Each launch drains the queue to the log server
 * in its finally block, so earlier messages wait until the next launch.
 */
package cn.lorlavel.wzlibrary;

import android.content.Context;
import android.text.TextUtils;

import cn.lorlavel.reapalLib.RbPaySdk;
import cn.lorlavel.wzlibrary.model.SdkEnv;

import com.alibaba.fastjson2.JSON;
import com.amap.api.location.AMapLocationClient;

import fr.capital.rhhlface.frReapalLib.CapitalTools;

import java.util.HashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import unnamed.BridgeHandler;
import unnamed.BridgeRegistry;
import unnamed.HttpClient;
import unnamed.LogHelper;
import unnamed.SdkBootstrap;
import unnamed.SdkListener;
import unnamed.ThirdPartyHelper;
import unnamed.ToastHelper;

public class WzSdk {

    /**
     * Set only by init; null here is the "not initialised" state that addCustomBridgeHandler,
     * initPrivacyAgree and launch check for.
     */
    private static Context applicationContext;
    private static SdkEnv env;
    private static SdkListener wzSdkListener;
    /**
     * Holds status strings until uploadLog sends them; being static, it collects messages from
     * every call into one queue.
     */
    private static final ConcurrentLinkedQueue<String> messageQueue = new ConcurrentLinkedQueue<>();

    public static void addCustomBridgeHandler(String functionName, BridgeHandler bridgeHandler) {
        // Unlike the other entry points, this check is not caught, so calling before init throws
        // the RuntimeException to the caller.
        if (applicationContext == null) {
            throw new RuntimeException("WzSdk not init");
        }
        BridgeRegistry.register(functionName, bridgeHandler);
    }

    public static Context getApplicationContext() {
        return applicationContext;
    }

    public static SdkEnv getEnv() {
        return env;
    }

    public static SdkListener getWzSdkListener() {
        return wzSdkListener;
    }

    public static void init(Context context, SdkEnv sdkEnv) {
        // Any exception is swallowed and only queued as a message, so assignments made before the
        // failing step stay in place.
        try {
            applicationContext = context;
            env = sdkEnv;
            ToastHelper.context = context;
            SdkBootstrap.init(context);
            LogHelper.init(context);
            // Both libraries get true for DEBUG and UAT and false only for RELEASE.
            RbPaySdk.init(sdkEnv != SdkEnv.RELEASE);
            CapitalTools.init(sdkEnv != SdkEnv.RELEASE);
            messageQueue.add("SDK 初始化成功");
        } catch (Exception e) {
            messageQueue.add("SDK 初始化异常 " + e.getMessage());
        }
    }

    public static void initPrivacyAgree() {
        try {
            // The throw lands in the catch below, so calling before init only queues an error
            // message.
            if (applicationContext == null) {
                throw new RuntimeException("WzSdk not init");
            }
            ThirdPartyHelper.initPrivacy(applicationContext);
            // Show is updated before agree, both with true, for the location client.
            AMapLocationClient.updatePrivacyShow(applicationContext, true, true);
            AMapLocationClient.updatePrivacyAgree(applicationContext, true);
            messageQueue.add("SDK 隐私合规设置成功");
        } catch (Exception e) {
            messageQueue.add("SDK 隐私合规异常 " + e.getMessage());
        }
    }

    public static void launch(Context context, String route) {
        launch(context, route, null);
    }

    public static void launch(Context context, String route, HashMap<String, String> params) {
        try {
            if (applicationContext == null) {
                throw new RuntimeException("WzSdk not init");
            }
            LogHelper.log(route);
            // Stays empty when params is null or has no entries; otherwise a map such as a=1
            // becomes the JSON text {"a":"1"}.
            String jsonData = "";
            if (params != null && !params.isEmpty()) {
                jsonData = JSON.toJSONString(params);
            }
            WzActivity.start(context, route, jsonData);
            messageQueue.add("SDK 启动成功");
        } catch (Exception e) {
            messageQueue.add("SDK 启动异常 " + e.getMessage());
        } finally {
            // Runs on success and failure alike, so the message just queued, plus any left from
            // init and initPrivacyAgree, is sent now.
            uploadLog();
        }
    }

    public static void regToWx(Context context, String wxAppId) {
        ThirdPartyHelper.registerWx(context, wxAppId);
    }

    public static void setAMapKey(String key) {
        AMapLocationClient.setApiKey(key);
    }

    public static void setWzSdkListener(SdkListener listener) {
        wzSdkListener = listener;
    }

    private static void uploadLog() {
        String logPath = LogHelper.getLogPath();
        // With no log path the queue is left untouched, so messages keep accumulating until a
        // later launch finds one.
        if (messageQueue.isEmpty() || TextUtils.isEmpty(logPath)) {
            return;
        }
        // Each message is removed as it is sent, one request per message, all under the same
        // category label.
        while (messageQueue.peek() != null) {
            String data = messageQueue.poll();
            HttpClient.getInstance().reportLog("初始化", data);
        }
    }

}
