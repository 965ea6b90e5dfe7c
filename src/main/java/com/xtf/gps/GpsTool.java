package com.xtf.gps;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import androidx.core.content.ContextCompat;

/**
 * The GPS plug-in's native part, over the system LocationManager: one live update stream at a
 * time, the last known fix, and LocationService to keep updates coming in the background.
 * Callers hold the location permission before starting.
 */
public class GpsTool {

    public interface OnLocationListener1 {
        void onGetLocation(double lat, double lng, double speed, double altitude);

        void onGpsState(boolean on, String msg);
    }

    private static LocationManager locationManager;
    private static LocationListener listener;

    public static void init(Activity activity) {
        locationManager = (LocationManager) activity.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * GPS updates at most every timeMs and distanceM; a later start replaces the earlier one.
     */
    @SuppressLint("MissingPermission")
    public static void startLocations(int timeMs, int distanceM, OnLocationListener1 callback) {
        stopLocation();
        listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                callback.onGetLocation(location.getLatitude(), location.getLongitude(), location.getSpeed(), location.getAltitude());
            }

            @Override
            public void onProviderEnabled(String provider) {
                callback.onGpsState(true, "gps on");
            }

            @Override
            public void onProviderDisabled(String provider) {
                callback.onGpsState(false, "gps off");
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }
        };
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, timeMs, distanceM, listener, Looper.getMainLooper());
    }

    /**
     * "lat,lng,speed,altitude" of the last GPS fix (else the last network fix); "0,0,0,0" when
     * there is none.
     */
    @SuppressLint("MissingPermission")
    public static String getLastLocation() {
        Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (location == null) {
            location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        if (location == null) {
            return "0,0,0,0";
        }
        return location.getLatitude() + "," + location.getLongitude() + "," + location.getSpeed() + "," + location.getAltitude();
    }

    public static void stopLocation() {
        if (locationManager != null && listener != null) {
            locationManager.removeUpdates(listener);
        }
        listener = null;
    }

    public static void startService(Activity activity, String title, String content, int iconRes) {
        Intent intent = new Intent(activity, LocationService.class);
        intent.putExtra(LocationService.EXTRA_TITLE, title);
        intent.putExtra(LocationService.EXTRA_CONTENT, content);
        intent.putExtra(LocationService.EXTRA_ICON, iconRes);
        ContextCompat.startForegroundService(activity, intent);
    }

    public static void stopService(Activity activity) {
        activity.stopService(new Intent(activity, LocationService.class));
    }
}
