// Stand-in for Google Play services (stubs/play-services): the location client. It connects as
// GoogleApiClient does and hands getLastLocation on to Android's LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.api.GoogleApiClient;

public class LocationClient {
    private final Context context;
    private final GoogleApiClient client;

    public LocationClient(Context context,
                          final GooglePlayServicesClient.ConnectionCallbacks callbacks,
                          final GooglePlayServicesClient.OnConnectionFailedListener listener) {
        this.context = context;
        client = new GoogleApiClient.Builder(context)
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(Bundle connectionHint) {
                        callbacks.onConnected(connectionHint);
                    }

                    @Override
                    public void onConnectionSuspended(int cause) {
                    }
                })
                .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(ConnectionResult result) {
                        listener.onConnectionFailed(result);
                    }
                })
                .build();
    }

    public void connect() {
        client.connect();
    }

    public void disconnect() {
        client.disconnect();
    }

    public boolean isConnected() {
        return client.isConnected();
    }

    public boolean isConnecting() {
        return client.isConnecting();
    }

    /** The newest last known location of the device's providers; null when none has one. */
    public Location getLastLocation() {
        if (!client.isConnected()) {
            throw new IllegalStateException("Not connected. Call connect() and wait for onConnected().");
        }
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location newest = null;
        for (String provider : manager.getAllProviders()) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        return newest;
    }
}
