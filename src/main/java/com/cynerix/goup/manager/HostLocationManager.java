/*
 * Keeps the most recent position (latitude, longitude, altitude) in a process-wide singleton and
 * notifies registered HostLocationListener objects whenever a new latitude and longitude arrive.
 * Position data comes from Android LocationListener callbacks, which write through getInstance()
 * into the shared fields. setApplicationContext has to run before start, since start reads the
 * context to check for the GPS feature and reach the location service. The same class also acts as
 * an X509TrustManager whose server check delegates to the platform's default trust manager.
 */
package com.cynerix.goup.manager;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import com.cynerix.goup.util.DLog;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class HostLocationManager implements X509TrustManager {

    public final static String TAG = "HostLocationManager";

    /**
     * x holds latitude and y holds longitude. Both stay NaN until the first fix, so callers should
     * test with Double.isNaN, as NaN never compares equal to anything.
     */
    private double x = Double.NaN;
    private double y = Double.NaN;
    /**
     * Reads -1 until the first fix. After that it is whatever the fix reported, and Location gives
     * 0.0 when a fix has no altitude.
     */
    private double altitude = -1;
    LocationListener gpsLocationListener = new GpsLocationListener();
    LocationListener networkLocationListener = new NetworkLocationListener();

    private final class GpsLocationListener implements LocationListener {

        public void onLocationChanged(final Location location) {
            DLog.e(TAG, " onGPSLocationChanged:" + location.getProvider() + " la:" + location.getLatitude() + " lo:" + location.getLongitude());
            // setXY runs before setAltitude, so listeners notified inside setXY still see the
            // previous fix's altitude.
            HostLocationManager.getInstance().setXY(location.getLatitude(), location.getLongitude());
            HostLocationManager.getInstance().setAltitude(location.getAltitude());
        }


        public void onStatusChanged(String provider, int status,
                                    Bundle extras) {
                DLog.e(TAG, " onGPSStatusChanged");
        }


        public void onProviderEnabled(String provider) {
            DLog.e(TAG,"onGPSProviderEnabled:" + provider);
        }


        public void onProviderDisabled(String provider) {
                DLog.e(TAG, "onProviderDisabled:" + provider);
        }
    }

    private final class NetworkLocationListener implements LocationListener {

        public void onLocationChanged(final Location location) {
                DLog.e(TAG, " onNetworkLocationChanged:" + location.getProvider() + " la:" + location.getLatitude() + " lo:" + location.getLongitude());
            HostLocationManager.getInstance().setXY(location.getLatitude(), location.getLongitude());
            HostLocationManager.getInstance().setAltitude(location.getAltitude());
        }


        public void onStatusChanged(String provider, int status,
                                    Bundle extras) {
            DLog.e(TAG, " onNetworkStatusChanged");
        }


        public void onProviderEnabled(String provider) {
            DLog.e(TAG, "onNetworkProviderEnabled:" + provider);
        }


        public void onProviderDisabled(String provider) {
            DLog.e(TAG, "onNetworkProviderDisabled:" + provider);
        }
    }

    private List<HostLocationListener> listeners = new ArrayList<HostLocationListener>();
    private static HostLocationManager instance;

    public static synchronized HostLocationManager getInstance() {
        if(instance == null) {
            instance = new HostLocationManager();
        }
        return instance;
    }

    /**
     * Throws a NullPointerException if setApplicationContext was not called first. Only the
     * network provider is registered, and only when the device has the GPS feature and that
     * provider is on. minTime 0 and minDistance 0 ask for every update. Without location
     * permission, the platform throws SecurityException.
     */
    public void start() {
        boolean hasGps = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);
        Log.e(TAG, "hasGps? :" + hasGps);
        if (hasGps) {
            LocationManager service = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
            if (service != null) {
                if (service.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    service.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, networkLocationListener);
                }
            }
        }
    }
    private Context context;
    public void setApplicationContext(Context context) {
        this.context = context;
    }

    /** Told of each new position. */
    public void addListener(HostLocationListener listener) {
        // Duplicates are kept, so a listener added twice is called twice per update.
        listeners.add(listener);
    }

    /**
     * Listeners are called synchronously, in the order they were added, after both coordinates are
     * stored, so getX and getY already return the new pair.
     */
    public void setXY(double x, double y) {
        this.x = x;
        this.y = y;
        for(HostLocationListener l : listeners) {
            l.onLocationUpdated();
        }
    }

    public void setAltitude(double alt) {
        this.altitude = alt;
        DLog.e(TAG, "altitude: " + altitude);
    }

    public double getAltitude() {
        return this.altitude;
    }

    public double getX() {
        return x;
    }
    public double getY(){
        return y;
    }

    public void checkClientTrusted(X509Certificate[] chain, String authType)
            throws CertificateException {
    }

    /**
     * The leaf certificate's date range is checked first, then the whole chain goes to the
     * platform check. Any failure, including an empty chain, comes out as a CertificateException
     * with one generic message and no cause.
     */
    public void checkServerTrusted(X509Certificate[] chain, String authType)
            throws CertificateException {
        try {
            chain[0].checkValidity();
            defaultTrustManager().checkServerTrusted(chain, authType);
        } catch (Exception e) {
            throw new CertificateException("Certificate not valid or trusted.");
        }
    }

    // platform trust manager backed by the system CA store
    private static X509TrustManager defaultTrustManager() throws GeneralSecurityException {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init((KeyStore) null);
        for (TrustManager manager : factory.getTrustManagers()) {
            if (manager instanceof X509TrustManager) {
                return (X509TrustManager) manager;
            }
        }
        // Reached only if the factory offers no X509TrustManager; checkServerTrusted turns this
        // into its generic failure.
        throw new CertificateException("No default X509TrustManager");
    }

    public X509Certificate[] getAcceptedIssuers() {
        return null;
    }
}
