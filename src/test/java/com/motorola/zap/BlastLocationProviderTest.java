package com.motorola.zap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(ZapTestRunner.class)
public class BlastLocationProviderTest {

    /**
     * The freshness limit handed to getBestLastKnownLocation: 5 × 60000 = 300000 ms.
     */
    private static final long FIVE_MINUTES = 5 * 60000L;

    private Context mContext;
    private ShadowLocationManager mLocationManager;

    @Before
    public void setUp() throws Exception {
        mContext = App.getContext();
        mLocationManager = shadowOf((LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE));
    }

    @Test
    public void aFixTooOldOrTooCoarseIsNotSatisfiedButStillGiven() {
        // GPS is accurate but ten minutes old, and network is fresh but 2000 m coarse, so neither
        // satisfies. The newer of the two is still returned.
        mLocationManager.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 20F, 10 * 60000L));
        mLocationManager.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 2000F, 0));

        BlastLocationProvider.LocationResult result = BlastLocationProvider.getBestLastKnownLocation(mContext, FIVE_MINUTES);
        assertFalse(result.hasSatisfiedLocation());
        assertEquals(LocationManager.NETWORK_PROVIDER, result.location.getProvider()); // the newer one

        // A one-minute-old 400 m passive fix is accepted where the 2000 m one was not, so it wins
        // over the newer network fix.
        mLocationManager.setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, fix(LocationManager.PASSIVE_PROVIDER, 400F, 60000L));
        result = BlastLocationProvider.getBestLastKnownLocation(mContext, FIVE_MINUTES);
        assertTrue(result.hasSatisfiedLocation());
        assertEquals(LocationManager.PASSIVE_PROVIDER, result.location.getProvider());
        // Age counts from now, so it is at least the minute set in fix() plus the time the test
        // took, and stays under the limit.
        assertTrue(result.getAge() >= 60000L && result.getAge() < FIVE_MINUTES);
    }

    @Test
    public void noFixAtAllIsAResultWithoutLocation() {
        // With no provider holding a fix, the result is still returned, with a null location
        // rather than an exception.
        BlastLocationProvider.LocationResult result = BlastLocationProvider.getBestLastKnownLocation(mContext, FIVE_MINUTES);
        assertFalse(result.hasSatisfiedLocation());
        assertEquals(null, result.location);
    }

    @Test
    public void screenOnWithAStaleFixListensToTheNetworkForAWhile() {
        mLocationManager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        mLocationManager.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 30F, 10 * 60000L));

        mContext.sendBroadcast(new Intent("com.motorola.internal.intent.action.GS_SCREEN_ON"));
        ShadowLooper.idleMainLooper();
        // Only the network provider gets a listener; GPS is not enabled here and gets none.
        assertEquals(1, mLocationManager.getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).size());
        assertTrue(mLocationManager.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());

        // Advancing the clock by the configured duration removes the listener, so the listening is
        // bounded.
        ShadowLooper.idleMainLooper(S.LOCATION_UPDATE_DURATION.read(), TimeUnit.MILLISECONDS);
        assertTrue(mLocationManager.getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).isEmpty());
    }

    /**
     * Builds a fix for the provider, timed ageMillis before now; the coordinates play no part in
     * any assertion.
     */
    private static Location fix(String provider, float accuracy, long ageMillis) {
        Location location = new Location(provider);
        location.setLatitude(41.88);
        location.setLongitude(-87.63);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis() - ageMillis);
        return location;
    }
}
