/*
 * Gets the device position from the GPS and network providers and reports every result through a
 * LocationCallback. A Builder fills in the context and callback. requestLocation fetches the
 * LocationManager and registers one shared listener with each enabled provider. It then hands on
 * at once any last known fix, taking the GPS fix before the network one. Later fixes from either
 * provider go to updateLocationInBackground. onLocationPause unregisters the listener and reports
 * the stop.
 */
package net.evdarel.worldtides;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

/**
 * Gets the device's position from the GPS and network providers of the LocationManager. A last
 * known position is handed on at once; later fixes come through updateLocationInBackground.
 */
public class MyLocationProvider {

    private Context _context;
    private LocationCallback _listener;
    /**
     * Set only by requestLocation, so it is still null if onLocationPause runs first.
     */
    private LocationManager _locationManager;

    // Receives the fixes of both providers.
    private final LocationListener _locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // Each fix is narrowed from double to float before it reaches the callback, as the
            // last known positions are in requestLocation.
            _listener.updateLocationInBackground(
                    (float) location.getLatitude(), (float) location.getLongitude());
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

    /**
     * Answers of the provider.
     */
    public interface LocationCallback {
        void onNewLocationAvailable(float lat, float lon);
        void locationServicesNotEnabled();
        void updateLocationInBackground(float lat, float lon);
        void networkListenerInitialised();
        void locationRequestStopped();
    }

    public static class Builder {
        private Context _context;
        private LocationCallback _listener;

        public Builder setContext(Context context) {
            _context = context;
            return this;
        }

        public Builder setListener(LocationCallback listener) {
            _listener = listener;
            return this;
        }

        public MyLocationProvider create() {
            // Each call to create builds a new provider. requestLocation uses both the context and
            // the listener without checking them, so both setters must be called before create.
            MyLocationProvider provider = new MyLocationProvider();
            provider._context = _context;
            provider._listener = _listener;
            return provider;
        }
    }

    /**
     * Starts listening to the enabled providers. The caller has the location permission.
     */
    @SuppressLint("MissingPermission")
    public void requestLocation() {
        _locationManager = (LocationManager) _context.getSystemService(Context.LOCATION_SERVICE);
        boolean gps = _locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network = _locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        // With neither provider enabled, the callback is told and nothing is registered, so no fix
        // will ever arrive.
        if (!gps && !network) {
            _listener.locationServicesNotEnabled();
            return;
        }

        Location last = null;
        if (gps) {
            // Minimum time and distance of 0 ask for every update the provider produces.
            _locationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER, 0, 0, _locationListener);
            last = _locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        }
        if (network) {
            _locationManager.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER, 0, 0, _locationListener);
            // Reported as soon as the network listener is registered, before any last known fix is
            // looked up.
            _listener.networkListenerInitialised();
            // A GPS last known fix takes priority. The network one is read only when GPS is off or
            // has no fix.
            if (last == null) {
                last = _locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
        }
        // When neither provider has a last known position, nothing is handed on and the caller
        // waits for onLocationChanged.
        if (last != null) {
            _listener.onNewLocationAvailable((float) last.getLatitude(), (float) last.getLongitude());
        }
    }

    /**
     * Stops listening.
     */
    public void onLocationPause() {
        // Null if requestLocation never ran. locationRequestStopped is reported in either case.
        if (_locationManager != null) {
            _locationManager.removeUpdates(_locationListener);
        }
        _listener.locationRequestStopped();
    }
}
