package unnamed;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Host handlers by message type. A later register for the same type replaces the earlier one.
 */
public class BridgeRegistry {

    private static final Map<String, BridgeHandler> handlers = new ConcurrentHashMap<>();

    public static void register(String type, BridgeHandler handler) {
        handlers.put(type, handler);
    }

    public static BridgeHandler get(String type) {
        return handlers.get(type);
    }
}
