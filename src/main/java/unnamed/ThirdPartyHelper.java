package unnamed;

import android.content.Context;

import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * WeChat through its open SDK. The app is registered with WeChat only once the user has agreed to
 * the privacy terms (initPrivacy), whichever of the two calls comes first.
 */
public class ThirdPartyHelper {

    private static Context appContext;
    private static String wxAppId;
    private static boolean privacyAgreed;
    private static IWXAPI wxApi;

    public static void initPrivacy(Context context) {
        privacyAgreed = true;
        appContext = context.getApplicationContext();
        register();
    }

    public static void registerWx(Context context, String appId) {
        appContext = context.getApplicationContext();
        wxAppId = appId;
        register();
    }

    /**
     * Pays in the merchant's WeChat mini program: userName is its original id (gh_...), path the
     * pay page with the order in its query. WeChat answers the host's WXEntryActivity.
     */
    public static void wechatPay(String userName, String path) {
        if (wxApi == null) {
            ToastHelper.show("微信未注册");
            return;
        }
        WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
        req.userName = userName;
        req.path = path;
        wxApi.sendReq(req);
    }

    private static void register() {
        if (!privacyAgreed || wxAppId == null) {
            return;
        }
        wxApi = WXAPIFactory.createWXAPI(appContext, wxAppId, true);
        wxApi.registerApp(wxAppId);
    }
}
