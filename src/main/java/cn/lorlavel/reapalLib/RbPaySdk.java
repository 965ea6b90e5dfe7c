/*
 * A singleton entry point that opens wallet web pages and the payment keyboard dialog. init must
 * run first: it sets ApiConfig.baseUrl, and both RbWebViewActivity.start and keyBoardPay throw a
 * RuntimeException while that URL is empty. Each page method passes a fixed page path, the
 * caller's params string as the token, and the caller's callback to RbWebViewActivity.start. That
 * method caches the callback under the path, and the activity later reads it back under the same
 * path. keyBoardPay instead shows a PayKeyBoardDialog at the bottom of the screen.
 */
package cn.lorlavel.reapalLib;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import cn.lorlavel.reapalLib.ui.PayKeyBoardDialog;
import cn.lorlavel.reapalLib.ui.RbWebViewActivity;

import config.ApiConfig;

import cache.CallbackCache;

public class RbPaySdk {
    /**
     * The holder class is only loaded on the first getInstance call, so the instance is created
     * lazily and once by the class loader, with no locking.
     */
    public static class SingletonHolder {
        public static final RbPaySdk INSTANCE = new RbPaySdk();
    }

    public static RbPaySdk getInstance() {
        return RbPaySdk.SingletonHolder.INSTANCE;
    }

    /**
     * 初始化
     *
     * @param isTest 是否测试环境
     */
    public static void init(boolean isTest) {
        // Calls the cache singleton's getInstance before any page or dialog can store a callback
        // in it.
        CallbackCache.getInstance();
        // The flag only chooses which of the two base addresses every later page URL is built on.
        // Calling init again replaces it.
        ApiConfig.baseUrl = isTest ? "https://testh5.wallet.example:8443" : "https://h5.wallet.example";
    }

    public static final int REQUEST_CODE = 20000;
    public static final int RESULT_CODE = 20001;

    /**
     * 支付
     */
    public void pay(Activity context, String params, OnRbPayCallback onRbPayCallback) {
        // The params string becomes the token query value on the page URL, passed through
        // Uri.encode.
        RbWebViewActivity.start(context, "/pages/payWay/index", params, null, onRbPayCallback);
    }

    /**
     * 首页
     */
    public void home(Context context, String params, OnRbPayCallback onRbPayCallback) {
        // The empty path loads the base URL's root, and RbWebViewActivity's path check accepts ""
        // on purpose for this call.
        RbWebViewActivity.start(context, "", params, null, onRbPayCallback);
    }

    /**
     * 账户设置
     */
    public void accountSetting(Context context, String params, OnRbPayCallback onRbPayCallback) {
        RbWebViewActivity.start(context, "/pages/wallet/accountSetting", params, null, onRbPayCallback);
    }

    /**
     * 账户余额
     */
    public void balance(Context context, String params, OnRbPayCallback onRbPayCallback) {
        RbWebViewActivity.start(context, "/pages/wallet/balance", params, null, onRbPayCallback);
    }

    /**
     * 入账明细
     */
    public void balanceList(Context context, String params, OnRbPayCallback onRbPayCallback) {
        RbWebViewActivity.start(context, "/pages/wallet/balanceList", params, null, onRbPayCallback);
    }

    /**
     * 账户银行卡
     */
    public void bankList(Context context, String params, OnRbPayCallback onRbPayCallback) {
        RbWebViewActivity.start(context, "/pages/wallet/bankList", params, null, onRbPayCallback);
    }

    /**
     * 账户账单
     */
    public void billList(Context context, String params, OnRbPayCallback onRbPayCallback) {
        RbWebViewActivity.start(context, "/pages/wallet/billList", params, null, onRbPayCallback);
    }

    /**
     * 绑定银行卡
     */
    public void bindBankCard(Context context, String params, OnRbPayCallback onRbPayCallback) {
        RbWebViewActivity.start(context, "/pages/wallet/checkBank", params, null, onRbPayCallback);
    }

    /**
     * 开户
     */
    public void accountOpen(Context context, String params, OnRbPayCallback onRbPayCallback) {
        RbWebViewActivity.start(context, "/pages/wallet/accountOpen", params, null, onRbPayCallback);
    }

    /**
     * 修改密码
     */
    public void changePwd(Context context, String params, OnRbPayCallback onRbPayCallback) {
        RbWebViewActivity.start(context, "/pages/wallet/changePassword", params, null, onRbPayCallback);
    }

    /**
     * 设置密码
     */
    public void createPwd(Context context, String params, OnRbPayCallback onRbPayCallback) {
        RbWebViewActivity.start(context, "/pages/wallet/createPassword", params, null, onRbPayCallback);
    }

    /**
     * 密码管理
     */
    public void pwdManager(Context context, String params, OnRbPayCallback onRbPayCallback) {
        RbWebViewActivity.start(context, "/pages/wallet/passwordManage", params, null, onRbPayCallback);
    }

    /**
     * 重置密码
     */
    public void resetPwd(Context context, String params, OnRbPayCallback onRbPayCallback) {
        RbWebViewActivity.start(context, "/pages/wallet/resetPassword", params, null, onRbPayCallback);
    }

    /**
     * 免密设置
     */
    public void withOutPwd(Context context, String params, OnRbPayCallback onRbPayCallback) {
        RbWebViewActivity.start(context, "/pages/wallet/withoutPassword", params, null, onRbPayCallback);
    }

    /**
     * 传订单号进去
     */
    public void walletPay(Activity context, String params, String orderNo, OnRbPayCallback onRbPayCallback) {
        // This is the only page method that passes an order number. The activity then appends it
        // as an encoded orderNo query parameter. Every other method passes null, which adds no
        // extra.
        RbWebViewActivity.start(context, "/pages/wallet/pay", params, orderNo, onRbPayCallback);
    }

    /**
     * dialog 支付密码窗口
     */
    public PayKeyBoardDialog keyBoardPay(Activity context, String params, OnRbPayCallback onRbPayCallback) {
        // The dialog does not go through RbWebViewActivity.start, so the init check is repeated
        // here before the dialog is built.
        if (TextUtils.isEmpty(ApiConfig.baseUrl)) {
            throw new RuntimeException("RbPaySdk not init. please call RbPaySdk.init() early.");
        }
        return PayKeyBoardDialog.showKeyBoard(context, params, onRbPayCallback);
    }
}
