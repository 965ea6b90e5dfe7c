/*
 * Drives the GPS plug-in through Robolectric's shadow LocationManager and checks, as JSON text,
 * what the callback hands the page. The cases are a last-known fix followed by one live fix, a
 * refused permission, a request with no fix at all, and background mode, which needs its own
 * permission before LocationService starts. setUpGps turns the GPS provider on before each test,
 * fix feeds one location, and answers serialises every recorded callback argument in order. In the
 * expected strings, state 0 marks a last-known fix, 1 a live fix and 2 a failure, with zeroed
 * coordinates on failure.
 */
package uts.sdk.modules.xtfGpslocation;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.xtf.gps.LocationService;

import io.dcloud.uts.JSON;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.ArrayList;
import java.util.List;

import uts.sdk.modules.UtsHostTestBase;

@RunWith(RobolectricTestRunner.class)
public class XtfGpslocationTest extends UtsHostTestBase {
    /**
     * simulateLocation on this shadow updates the last known GPS location and notifies listeners
     * registered for that provider.
     */
    private ShadowLocationManager gps;

    @Before
    public void setUpGps() {
        gps = shadowOf(app.getSystemService(LocationManager.class));
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    private void fix(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        // Speed and altitude stay fixed, so the expected strings differ only in msg, state, lat
        // and lng; altitude 50 shows there as 50.
        location.setSpeed(2.5f);
        location.setAltitude(50);
        gps.simulateLocation(location);
        idle(0);
    }

    /** What each callback got, as the page would read it. */
    private List<String> answers() {
        List<String> answers = new ArrayList<>();
        for (Object[] call : calls) {
            // Index 1 holds the callback's argument, serialised by the JSON object the page side
            // uses, so the expected text follows its number formatting.
            answers.add(JSON.INSTANCE.stringify(call[1]));
        }
        return answers;
    }

    @Test
    public void startsReportsTheLastFixThenOneLiveFix() {
        grant(Manifest.permission.ACCESS_FINE_LOCATION);
        // This fix exists before the request starts, so the request reports it first as the last
        // location, with state 0 and msg "success last".
        fix(39.5, 116.25);
        IndexKt.startsByJs(new LocDataJSONObject(), callback("location"));
        idle(0);
        // The first fix after the start is the only live one reported, with state 1. The next fix,
        // sent after updates stop, must not appear in the answers.
        fix(40.5, 116.5);
        // time 0: one live fix, then updates stop
        fix(41.5, 117.5);

        List<String> expected = new ArrayList<>();
        expected.add("{\"msg\":\"success last\",\"state\":0,\"lat\":39.5,\"lng\":116.25,\"speed\":2.5,\"altitude\":50}");
        expected.add("{\"msg\":\"success\",\"state\":1,\"lat\":40.5,\"lng\":116.5,\"speed\":2.5,\"altitude\":50}");
        assertEquals(expected, answers());
    }

    @Test
    public void refusedPermissionGivesState2() {
        // No permission is granted here, so the request has to ask; answerPermissions(false)
        // refuses it, and the single answer is state 2 with zeros.
        IndexKt.onStartLocsByJs(new LocDataJSONObject(), callback("location"));
        answerPermissions(false);

        assertEquals("[{\"msg\":\"failed no permission\",\"state\":2,\"lat\":0,\"lng\":0,\"speed\":0,\"altitude\":0}]", answers().toString());
    }

    @Test
    public void getLastLocationsWithoutAFixGivesState2() {
        grant(Manifest.permission.ACCESS_FINE_LOCATION);
        // Permission is held but no fix was ever simulated, so there is no last location and the
        // answer is a plain "failed" with zeros.
        IndexKt.getLastLocationsByJs(callback("location"));
        idle(0);

        assertEquals("[{\"msg\":\"failed\",\"state\":2,\"lat\":0,\"lng\":0,\"speed\":0,\"altitude\":0}]", answers().toString());
    }

    @Test
    public void backgroundStartsTheForegroundServiceOnlyWithItsPermission() {
        grant(Manifest.permission.ACCESS_FINE_LOCATION);
        LocDataJSONObject data = new LocDataJSONObject();
        // Background mode with getLastFast off and time 1000. Holding only fine location, the
        // start fails at once with its own background message.
        data.setBackgroud(true);
        data.setGetLastFast(false);
        data.setTime(1000);
        IndexKt.startsByJs(data, callback("location"));
        assertEquals("[{\"msg\":\"failed no backgroud permission\",\"state\":2,\"lat\":0,\"lng\":0,\"speed\":0,\"altitude\":0}]", answers().toString());

        // With both permissions held, the same request starts LocationService, and the title set
        // just before travels as its "title" extra.
        grant(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        data.setTitle("Trip");
        IndexKt.startsByJs(data, callback("location"));
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(LocationService.class.getName(), service.getComponent().getClassName());
        assertEquals("Trip", service.getStringExtra("title"));
        // Ends the background run this test started.
        IndexKt.stopByJs(true);
    }
}
