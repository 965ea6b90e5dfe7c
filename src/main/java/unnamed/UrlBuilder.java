package unnamed;

import android.content.Context;

import cn.lorlavel.wzlibrary.WzSdk;
import cn.lorlavel.wzlibrary.model.SdkEnv;

/**
 * The H5 page for WzSdk's environment. The URL already holds a query, so callers append with "&".
 */
public class UrlBuilder {

    public static String getBaseUrl(Context context) {
        SdkEnv env = WzSdk.getEnv();
        String host = env == SdkEnv.DEBUG ? "https://dev-h5.example.com" : env == SdkEnv.UAT ? "https://uat-h5.example.com" : "https://h5.example.com";
        return host + "/#/?platform=android";
    }
}
