package unnamed;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;

import java.util.Locale;

/**
 * Coordinates, the location switch and navigation in a map app.
 */
public class GeoUtils {

    private final Activity activity;

    public GeoUtils(Activity activity) {
        this.activity = activity;
    }

    /**
     * Six decimals, about 0.1 m.
     */
    public static String formatCoordinate(double value) {
        return String.format(Locale.US, "%.6f", value);
    }

    public static boolean isLocationEnabled(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER) || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * Plans a route to the point in AMap (the coordinates are AMap's GCJ-02); without AMap any map
     * app that takes a geo: uri shows the point.
     */
    public void navigate(String name, String lat, String lng) {
        Intent amap = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("amapuri://route/plan/?dlat=%s&dlon=%s&dname=%s&dev=0&t=0", lat, lng, Uri.encode(name))));
        amap.setPackage("com.autonavi.minimap");
        try {
            activity.startActivity(amap);
        } catch (ActivityNotFoundException e) {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("geo:%s,%s?q=%s,%s(%s)", lat, lng, lat, lng, Uri.encode(name)))));
            } catch (ActivityNotFoundException e2) {
                ToastHelper.show("未安装地图应用");
            }
        }
    }
}
