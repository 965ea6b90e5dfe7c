// Stands in for fr.capital.rhhlface.frReapalLib.CapitalTools, the capital (credit) service's
// Android SDK, which is not served. No capital service can be reached from here: every request is
// refused and nothing is ever paid.
package fr.capital.rhhlface.frReapalLib;

import android.app.Activity;
import android.widget.Toast;

public class CapitalTools {

    public static final String UNAVAILABLE = "-1";
    public static final String UNAVAILABLE_MESSAGE = "资金服务不可用";

    private static final CapitalTools instance = new CapitalTools();
    public static boolean isTest;

    public static CapitalTools getInstance() {
        return instance;
    }

    public static void init(boolean test) {
        isTest = test;
    }

    public void capitalApply(Activity activity, String params, OnRbFrCallback callback) {
        callback.onError(UNAVAILABLE, UNAVAILABLE_MESSAGE);
    }

    public void capitalBill(Activity activity, String params, String token) {
        Toast.makeText(activity, UNAVAILABLE_MESSAGE, Toast.LENGTH_SHORT).show();
    }

    public void capitalBingCard(Activity activity, String params, OnRbFrCallback callback) {
        callback.onError(UNAVAILABLE, UNAVAILABLE_MESSAGE);
    }

    /**
     * Unpaid: the error, then the cashier closes.
     */
    public void payment(Activity activity, String token, String params, String orderNo, OnRbFrCallback callback) {
        callback.onError(UNAVAILABLE, UNAVAILABLE_MESSAGE);
        callback.onCancel();
    }
}
