package cn.lorlavel.reapalLib.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * WebView with a message bridge to its page. The page posts JSON through the "WVJBInterface"
 * object: {handlerName, data, callbackId} calls a handler registered here, {responseId,
 * responseData} answers an earlier callHandler. Java reaches the page through
 * WebViewJavascriptBridge._handleMessageFromJava(message), which the page side defines; that
 * script is injected each time a page finishes loading.
 */
public class WVJBWebView extends WebView {

    public interface ResponseCallback<T> {
        void respond(T data);
    }

    public interface MessageHandler<T, R> {
        void handle(T data, ResponseCallback<R> callback);
    }

    /**
     * The page side. Loading it twice into one page keeps the first copy. Pages that asked for
     * the bridge before it existed (window.WVJBCallbacks) get it once it is defined.
     */
    private static final String BRIDGE_JS = """
            (function() {
                if (window.WebViewJavascriptBridge) { return; }
                var handlers = {};
                var callbacks = {};
                var uniqueId = 1;
                function send(message) { WVJBInterface.postMessage(JSON.stringify(message)); }
                window.WebViewJavascriptBridge = {
                    registerHandler: function(name, handler) { handlers[name] = handler; },
                    callHandler: function(name, data, callback) {
                        if (typeof data === 'function') { callback = data; data = null; }
                        var message = {handlerName: name, data: data};
                        if (callback) {
                            message.callbackId = 'js_cb_' + (uniqueId++);
                            callbacks[message.callbackId] = callback;
                        }
                        send(message);
                    },
                    _handleMessageFromJava: function(message) {
                        if (message.responseId) {
                            var callback = callbacks[message.responseId];
                            delete callbacks[message.responseId];
                            if (callback) { callback(message.responseData); }
                            return;
                        }
                        var handler = handlers[message.handlerName];
                        if (!handler) { return; }
                        handler(message.data, function(responseData) {
                            if (message.callbackId) { send({responseId: message.callbackId, responseData: responseData}); }
                        });
                    }
                };
                var waiting = window.WVJBCallbacks || [];
                delete window.WVJBCallbacks;
                for (var i = 0; i < waiting.length; i++) { waiting[i](window.WebViewJavascriptBridge); }
            })();
            """;

    private final Map<String, MessageHandler> messageHandlers = new HashMap<>();
    private final Map<String, ResponseCallback> responseCallbacks = new HashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private int uniqueId = 0;

    public WVJBWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Registered here rather than in BridgeInstaller, so every bridge web view can hear its
        // page, including those whose owner applies its own settings.
        addJavascriptInterface(this, "WVJBInterface");
        setWebViewClient(new WebViewClient());
    }

    /**
     * A later handler under the same name replaces the earlier one.
     */
    public void registerHandler(String handlerName, MessageHandler handler) {
        messageHandlers.put(handlerName, handler);
    }

    /**
     * Calls the page's handler. A null callback asks for no answer.
     */
    public void callHandler(String handlerName, Object data, ResponseCallback callback) {
        JSONObject message = new JSONObject();
        try {
            message.put("handlerName", handlerName);
            if (data != null) {
                message.put("data", data);
            }
            if (callback != null) {
                String callbackId = "java_cb_" + (++uniqueId);
                responseCallbacks.put(callbackId, callback);
                message.put("callbackId", callbackId);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        executeJavascript(String.format("WebViewJavascriptBridge._handleMessageFromJava(%s)", message.toString()));
    }

    public void executeJavascript(final String script) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            evaluateJavascript(script, null);
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    evaluateJavascript(script, null);
                }
            });
        }
    }

    /**
     * Called by the page on the WebView's JavaBridge thread; the message is handled on the main
     * thread. Messages that are not JSON, and calls to unregistered handlers, are dropped.
     */
    @JavascriptInterface
    public void postMessage(final String json) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                handleMessage(json);
            }
        });
    }

    @SuppressWarnings("unchecked")
    private void handleMessage(String json) {
        try {
            JSONObject message = new JSONObject(json);
            if (message.has("responseId")) {
                ResponseCallback callback = responseCallbacks.remove(message.getString("responseId"));
                if (callback != null) {
                    callback.respond(message.opt("responseData"));
                }
                return;
            }
            MessageHandler handler = messageHandlers.get(message.optString("handlerName"));
            if (handler != null) {
                handler.handle(message.opt("data"), new ResponseSender(this, message.optString("callbackId", null)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Wraps the given client so the page side is injected when a page finishes.
     */
    @Override
    public void setWebViewClient(WebViewClient client) {
        super.setWebViewClient(new BridgeClient(client));
    }

    /**
     * Passes on the callbacks this code base's clients override, and injects the page side.
     */
    private class BridgeClient extends WebViewClient {
        private final WebViewClient client;

        BridgeClient(WebViewClient client) {
            this.client = client;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return client.shouldOverrideUrlLoading(view, request);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return client.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            client.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            executeJavascript(BRIDGE_JS);
            client.onPageFinished(view, url);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            client.onReceivedError(view, request, error);
        }
    }
}
