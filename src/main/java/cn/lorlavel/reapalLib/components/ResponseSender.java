/*
 * Sends a reply from Java back to the page through the web view's JavaScript bridge. respond
 * builds a JSON object with optional responseId and responseData fields and passes it to the
 * page-side _handleMessageFromJava function.
 */
package cn.lorlavel.reapalLib.components;

import org.json.JSONException;
import org.json.JSONObject;

public class ResponseSender implements WVJBWebView.ResponseCallback {
    public final WVJBWebView webView;
    public final String responseId;

    public ResponseSender(WVJBWebView webView, String responseId) {
        this.webView = webView;
        this.responseId = responseId;
    }

    @Override
    public void respond(Object data) {
        JSONObject message = new JSONObject();
        try {
            // A null id or null data leaves that key out. If put throws, the message is still sent
            // with whatever keys were already added.
            if (this.responseId != null) {
                message.put("responseId", this.responseId);
            }
            if (data != null) {
                message.put("responseData", data);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        this.webView.executeJavascript(String.format("WebViewJavascriptBridge._handleMessageFromJava(%s)", message.toString()));
    }
}
