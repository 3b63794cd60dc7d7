package com.motorola.zap;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.motorola.zap.util.LogUtils;

import java.util.List;

/**
 * Location of the device for shares, receives and Zap Zones: the best last known fix of the
 * location providers, kept current by short runs of location updates.
 */
public class BlastLocationProvider {

    private static final String TAG = LogUtils.PREFIX + "BlastLocProvider";
    private static final boolean DBG = LogUtils.IS_DEBUGGABLE;

    private static BlastLocationProvider sInstance;
    private static Location sLastLocationUsed;

    private final Context mContext;
    private final LocationManager mLocationManager;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private final LocationListener mListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // the fix becomes the provider's last known location
            if (DBG) Log.d(TAG, "Location update: " + location.getProvider() + " " + location.getAccuracy() + "m");
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    private final Runnable mStopUpdates = new Runnable() {
        @Override
        public void run() {
            if (DBG) Log.d(TAG, "Stopping location updates");
            mLocationManager.removeUpdates(mListener);
        }
    };

    /** Best last known location; {@link #location} is set even when it does not qualify. */
    public static class LocationResult {
        public Location location;
        private boolean mSatisfied;

        /** @return milliseconds since the fix was taken */
        public long getAge() {
            return location == null ? Long.MAX_VALUE : ageOf(location);
        }

        /** @return whether the location is recent and accurate enough */
        public boolean hasSatisfiedLocation() {
            return mSatisfied;
        }
    }

    public static class GeoLocationInfo {
        public String city;
        public String state;
        public String country;

        @Override
        public String toString() {
            return "city: " + city + ", state: " + state + ", country: " + country;
        }
    }

    public static synchronized BlastLocationProvider getInstance() {
        if (sInstance == null) {
            sInstance = new BlastLocationProvider(App.getContext());
        }
        return sInstance;
    }

    private BlastLocationProvider(Context context) {
        mContext = context;
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * The best last known location of all providers. It satisfies when it is at most
     * maxAgeMillis old and at least as accurate as S.KNOWN_LOCATION_REQUIRED_ACCURACY.
     * Never null.
     */
    public static LocationResult getBestLastKnownLocation(Context context, long maxAgeMillis) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        float requiredAccuracy = S.KNOWN_LOCATION_REQUIRED_ACCURACY.read();
        LocationResult result = new LocationResult();
        for (String provider : lm.getAllProviders()) {
            Location location;
            try {
                location = lm.getLastKnownLocation(provider);
            } catch (SecurityException e) {
                continue;
            }
            if (location == null) continue;
            boolean satisfied = ageOf(location) <= maxAgeMillis
                    && location.getAccuracy() <= requiredAccuracy;
            if (result.location == null || isBetter(location, satisfied, result)) {
                result.location = location;
                result.mSatisfied = satisfied;
            }
        }
        if (result.location != null) sLastLocationUsed = result.location;
        if (DBG) Log.d(TAG, "Best known location satisfied: " + result.mSatisfied);
        return result;
    }

    // a satisfying fix beats one that is not; then the more accurate one, or else the newer one
    private static boolean isBetter(Location location, boolean satisfied, LocationResult best) {
        if (satisfied != best.mSatisfied) return satisfied;
        if (satisfied) return location.getAccuracy() < best.location.getAccuracy();
        return location.getTime() > best.location.getTime();
    }

    private static long ageOf(Location location) {
        return System.currentTimeMillis() - location.getTime();
    }

    /** @return the last location handed out, or null */
    public static Location getLastLocationInfoUsed() {
        return sLastLocationUsed;
    }

    /** Reverse geocodes the position (blocking). Returns null on failure. */
    public static GeoLocationInfo getLocationInfo(double latitude, double longitude, Context context) {
        try {
            List<Address> addresses = new Geocoder(context).getFromLocation(latitude, longitude, 1);
            if (addresses == null || addresses.isEmpty()) return null;
            Address address = addresses.get(0);
            GeoLocationInfo info = new GeoLocationInfo();
            info.city = address.getLocality();
            info.state = address.getAdminArea();
            info.country = address.getCountryName();
            return info;
        } catch (Exception e) {
            if (Log.isLoggable(TAG, Log.WARN)) Log.w(TAG, "Geocoder failed: " + e);
            return null;
        }
    }

    public boolean isGpsLocationEnabled() {
        return mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public boolean isNetworkLocationEnabled() {
        return mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    public boolean isLocationEnabled() {
        return isGpsLocationEnabled() || isNetworkLocationEnabled();
    }

    /** GPS, network location and Wi-Fi (which helps network location indoors) are all on */
    public boolean areAllLocationSettingsEnabled() {
        WifiManager wifi = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        return isGpsLocationEnabled() && isNetworkLocationEnabled()
                && wifi != null && wifi.isWifiEnabled();
    }

    /**
     * Listens to the chosen providers for S.LOCATION_UPDATE_DURATION so that their last known
     * location gets refreshed. Returns at once.
     */
    public synchronized void requestUpdates(boolean useGps, boolean useNetwork) {
        mHandler.removeCallbacks(mStopUpdates);
        try {
            if (useGps && isGpsLocationEnabled()) {
                mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0,
                        mListener, Looper.getMainLooper());
            }
            if (useNetwork && isNetworkLocationEnabled()) {
                mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0,
                        mListener, Looper.getMainLooper());
            }
        } catch (SecurityException e) {
            if (Log.isLoggable(TAG, Log.ERROR)) Log.e(TAG, "No location permission: " + e);
        }
        mHandler.postDelayed(mStopUpdates, S.LOCATION_UPDATE_DURATION.read());
    }
}
