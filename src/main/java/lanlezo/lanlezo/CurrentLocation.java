/*
 * Holds one shared, static latest fix for the page. startLocationManager clears the fix, seeds it
 * with the newest last-known fix among the enabled providers and registers the same listener on
 * each provider. Every update then replaces the fix, stopLocationManager unregisters the listener,
 * and getLocationJSON turns the fix into a callback result.
 */
package lanlezo.lanlezo;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

// Keeps the latest position of the enabled location providers while the app is in front
public class CurrentLocation {
    private static LocationManager locationManager;
    private static Location lastLocation;
    /**
     * A single shared instance, so one removeUpdates call drops it from every provider it was
     * registered on.
     */
    private static final LocationListener listener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // The last delivered update wins, whatever its provider or time.
            lastLocation = location;
        }

        // abstract before API 30
        public void onStatusChanged(String provider, int status, Bundle extras) {}
        public void onProviderEnabled(String provider) {}
        public void onProviderDisabled(String provider) {}
    };

    /**
     * Location permission must already be granted; the annotation only silences lint.
     */
    @SuppressLint("MissingPermission")
    public static void startLocationManager(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        lastLocation = null;
        for (String provider : locationManager.getProviders(true)) {
            Location last = locationManager.getLastKnownLocation(provider);
            // Keeps the newest fix by time: a GPS fix at 1000 and a network fix at 2000 leave the
            // network fix.
            if (last != null && (lastLocation == null || last.getTime() > lastLocation.getTime())) {
                lastLocation = last;
            }
            // Updates arrive at most every 10000 ms, with no minimum distance.
            locationManager.requestLocationUpdates(provider, 10000, 0, listener);
        }
    }

    public static void stopLocationManager() {
        if (locationManager != null) {
            locationManager.removeUpdates(listener);
        }
    }

    // the latest fix for the page, or "" without one
    public static String getLocationJSON() {
        if (lastLocation == null) {
            return "";
        }
        JSONResultBuilder rjson = new JSONResultBuilder();
        rjson.setSuccess(true);
        rjson.setDeviceID(MainActivity.fcmid);
        // Doubles are concatenated as written, e.g. 52.37 and 4.89 give
        // "latitude":52.37,"longitude":4.89.
        rjson.setOperationData("\"latitude\":" + lastLocation.getLatitude() + ",\"longitude\":" + lastLocation.getLongitude());
        return rjson.BuildJSONResultStr();
    }
}
