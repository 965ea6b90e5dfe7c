package unnamed;

import cn.lorlavel.reapalLib.components.WVJBWebView;
import cn.lorlavel.wzlibrary.model.JsBean;

/**
 * A page message type the host handles itself (WzSdk.addCustomBridgeHandler).
 */
public interface BridgeHandler {

    void handle(WVJBWebView webView, JsBean jsBean);
}
