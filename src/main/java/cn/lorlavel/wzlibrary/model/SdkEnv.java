/*
 * Build environments; only RELEASE takes WzSdk.init's libraries out of test mode.
 */
package cn.lorlavel.wzlibrary.model;

public enum SdkEnv {
    DEBUG,
    UAT,
    RELEASE
}
