/*
 * Provides what the uni-app host would supply to the plug-in tests. Before each test it builds a
 * page activity and stores it, along with the application, in UTSAndroid's static fields. A
 * callback made by callback(name) records each invocation in calls as an array: the name first,
 * then the arguments. answerPermissions lets a test play the user's answer to a permission dialog,
 * and idle lets delayed main-thread work run.
 */
package uts.sdk.modules;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Looper;

import io.dcloud.uts.UTSAndroid;
import io.dcloud.uts.UTSCallback;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The uni-app host's part for the plug-in tests: a page activity and recorded page callbacks. */
public abstract class UtsHostTestBase {
    protected Application app;
    protected Activity host;
    /**
     * Shared by every callback of a test, in call order. Tests read the callback name at index 0
     * and its first argument at index 1.
     */
    protected final List<Object[]> calls = new ArrayList<>();

    @Before
    public void setUpHost() {
        app = RuntimeEnvironment.getApplication();
        host = Robolectric.buildActivity(Activity.class).setup().get();
        UTSAndroid.appContext = app;
        UTSAndroid.uniActivity = host;
    }

    protected UTSCallback callback(String name) {
        return new UTSCallback() {
            @Override
            public Object invoke(Object... args) {
                List<Object> call = new ArrayList<>(Arrays.asList(args));
                call.add(0, name);
                calls.add(call.toArray());
                return null;
            }
        };
    }

    protected void grant(String... permissions) {
        shadowOf(app).grantPermissions(permissions);
    }

    /** The user answers the last permission dialog. */
    protected void answerPermissions(boolean granted) {
        // Answers only the most recent request, giving every permission in it the same result. The
        // answer goes through UTSAndroid.dispatchRequestPermissionsResult under the original
        // request code, as the host would forward it.
        ShadowActivity.PermissionsRequest request = shadowOf(host).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        UTSAndroid.dispatchRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    protected void idle(long ms) {
        // Advances the main looper's clock, so work posted with a delay of up to ms runs now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
