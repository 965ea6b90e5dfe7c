package uts.sdk.modules.wzytSdk;

public final class R {
    private R() {}
}
