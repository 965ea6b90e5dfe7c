// Stands in for fr.capital.rhhlface.frReapalLib.OnRbFrCallback, the callback of the capital
// (credit) service's Android SDK, which is not served.
package fr.capital.rhhlface.frReapalLib;

public abstract class OnRbFrCallback {

    public abstract void onSuccess();

    public abstract void onError(String resultCode, String errorMessage);

    public void onCancel() {
    }
}
