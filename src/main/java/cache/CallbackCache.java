package cache;

import java.util.HashMap;
import java.util.Map;

import cn.lorlavel.reapalLib.OnRbPayCallback;

/**
 * Pay callbacks kept by key (a page path, or the keyboard dialog's fixed key) until the page or
 * dialog that reports to them is open.
 */
public class CallbackCache {
    public static CallbackCache instance;

    public static Map<String, OnRbPayCallback> callbacks = new HashMap<>();

    public static CallbackCache getInstance() {
        if (instance == null) {
            instance = new CallbackCache();
        }
        return instance;
    }

    public OnRbPayCallback get(String key) {
        return callbacks.get(key);
    }
}
