package config;

/**
 * Base URL of the wallet pages. RbPaySdk.init sets it; it stays null until then.
 */
public class ApiConfig {
    public static String baseUrl;
}
