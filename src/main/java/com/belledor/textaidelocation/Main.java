/*
 * Fetches one device location and hands it back to whichever component launched the activity,
 * through a Messenger passed in the intent. The launch extras choose the mode: which 0 accepts a
 * cached last location, which 1 always asks for a fresh fix, and timeout bounds the GPS attempt in
 * seconds. Once a permission is held, start shows a cancellable progress dialog and connects
 * Google Play Services. A connection routes to the fused provider, while a failure routes to the
 * platform LocationManager, first GPS and then network. Every fix ends in send, which replies and
 * finishes, while onPause tears down listeners, the client and pending timers.
 */
package com.belledor.textaidelocation;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

public class Main extends Activity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Posts the GPS timeout runnable; onPause clears all of its callbacks.
     */
    Handler handler = new Handler();
    /**
     * Mode echoed back in the reply's arg1: 0 allows a cached location and 1 forces a new fix;
     * with any other value onConnected requests nothing.
     */
    int which = 0;
    /**
     * Seconds GPS gets before handleLocation switches to the network provider; the default 10
     * becomes a 10000 ms delay.
     */
    int timeout = 10;
    /**
     * Reply channel to the caller; when extras exist but lack it, the activity finishes at once.
     */
    Messenger messenger;
    GoogleApiClient apiClient;
    LocationRequest locationRequest;
    com.google.android.gms.location.LocationListener listenerGoogle;
    LocationListener listener;
    ProgressDialog progressDialog;
    LocationManager locationManager;
    /**
     * Set when the permission dialog is shown, so onResume and onPause can tell a refusal apart
     * from the pause the dialog itself causes.
     */
    boolean permissionAsked;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without any extras, the defaults of which 0 and timeout 10 stay in place.
        if (getIntent() != null) {
            Intent intent = getIntent();
            if (intent.getExtras() != null) {
                messenger = (Messenger) intent.getExtras().get("messenger");
                if (messenger == null) {
                    finish();
                    return;
                }
                which = intent.getIntExtra("which", 0);
                timeout = intent.getIntExtra("timeout", 10);
            }
        }
        // Gives up early when the system location setting is off, instead of waiting on providers
        // that cannot answer.
        if (!isLocationEnabled(this)) {
            Toast.makeText(this, "Location not enabled", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Built once and reused across resumes: an update every second, at most every half second,
        // at high accuracy.
        if (locationRequest == null) {
            locationRequest = new LocationRequest();
            locationRequest.setInterval(1000);
            locationRequest.setFastestInterval(500);
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        }

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // The client is created once, and this activity receives both its connection and its
        // failure callbacks.
        if (apiClient == null)
            apiClient = new GoogleApiClient.Builder(this).addConnectionCallbacks(this).addOnConnectionFailedListener(this).addApi(LocationServices.API).build();

        // Either fine or coarse permission is enough to proceed, and it asks only when both are
        // missing; start runs only while no progress dialog exists, so a later resume does not
        // begin a second fetch.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Asked once: on resuming without either permission the user has refused them
            if (permissionAsked)
                finish();
            else {
                permissionAsked = true;
                // Request code 18 ties the answer to the matching case in
                // onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION}, 18);
            }
        } else if (progressDialog == null)
            start();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 18:
                // Only grantResults[0], the fine-location answer, triggers start here; otherwise
                // the following onResume decides from the current permissions.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    start();
                break;
        }
    }

    private void start() {
        // The dialog is indeterminate and cancelable, so a back press dismisses it, and the
        // dismiss listener turns any dismissal into finishing the activity.
        progressDialog = ProgressDialog.show(this, "Fetching", "", true, true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                finish();
            }
        });
        // The result arrives asynchronously in onConnected or onConnectionFailed.
        apiClient.connect();
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        progressDialog.setMessage("Using Google Play Services");
        // getLastLocation can return null when no fix is cached, and in mode 0 that sends the flow
        // on to a live fused request.
        Location location = LocationServices.FusedLocationApi.getLastLocation(apiClient);
        if (which == 0) {
            if (location != null)
                send(location);
            else
                requestNew(0);
        } else if (which == 1)
            requestNew(0);
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // Reconnects right away, which leads back to onConnected and a fresh lookup.
        apiClient.connect();
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // Without Play Services, mode 0 tries the cached GPS location and then the cached network
        // location before requesting a live one, while other modes go straight to the live
        // providers.
        if (which == 0) {
            Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location != null)
                send(location);
            else {
                location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                if (location != null)
                    send(location);
                else
                    handleLocation();
            }
        } else
            handleLocation();
    }

    private void handleLocation() {
        // With both providers on, GPS is tried first and the network provider after timeout
        // seconds. With only one on, just that one is used, and with neither, nothing is requested
        // and the dialog stays until dismissed.
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            progressDialog.setMessage("Using GPS");
            requestNew(1);
            // Fall back to the network provider if GPS gives no fix in time
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Runs only if onPause has not cleared it; it removes the GPS listener first
                    // so that a late GPS fix cannot send a second reply.
                    if (locationManager != null) {
                        progressDialog.setMessage("GPS timed out\r\nSwitched to network provider");
                        locationManager.removeUpdates(listener);
                        requestNew(2);
                    }
                }
            }, timeout * 1000);
        } else if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            progressDialog.setMessage("Using GPS");
            requestNew(1);
        } else if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            progressDialog.setMessage("Using network provider");
            requestNew(2);
        }
    }

    // 0: fused provider, 1: GPS, 2: network provider
    private void requestNew(int provider) {
        // Both listeners are rebuilt on every call and overwrite the fields, so onPause and the
        // timeout runnable can only remove the most recent ones.
        listenerGoogle = new com.google.android.gms.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // Fused updates repeat every second, so this listener unregisters itself after the
                // first fix.
                LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
                send(location);
            }
        };
        listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // requestSingleUpdate delivers only once, so no removal is needed here.
                send(location);
            }

            @Override
            public void onStatusChanged(String s, int i, Bundle bundle) {

            }

            @Override
            public void onProviderEnabled(String s) {

            }

            @Override
            public void onProviderDisabled(String s) {

            }
        };
        // A null Looper delivers the single update on the calling thread's looper, which here is
        // the main thread.
        if (provider == 0)
            LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, listenerGoogle);
        else if (provider == 1)
            locationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, listener, null);
        else if (provider == 2)
            locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, listener, null);
    }

    private void send(Location location) {
        // The reply carries the mode in arg1 and the Location parcelable under the key location.
        Message message = Message.obtain();
        message.arg1 = which;
        Bundle bundle = new Bundle();
        bundle.putParcelable("location", location);
        message.setData(bundle);
        try {
            // A RemoteException means the caller's side is gone; the user is told, and the
            // activity finishes either way.
            messenger.send(message);
        } catch (RemoteException e) {
            Toast.makeText(this, "Failed to fetch", Toast.LENGTH_SHORT).show();
        }
        finish();
    }

    /**
     * Returns false only when the location mode reads as off on KitKat and later, or when the
     * allowed-providers list is empty on older versions.
     */
    public static boolean isLocationEnabled(Context c) {
        boolean enabled = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int mode = Settings.Secure.LOCATION_MODE_OFF;
            try {
                mode = Settings.Secure.getInt(c.getContentResolver(), Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
            if (mode == Settings.Secure.LOCATION_MODE_OFF)
                enabled = false;
        } else {
            String providers = Settings.Secure.getString(c.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            if (TextUtils.isEmpty(providers))
                enabled = false;
        }
        return enabled;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The permission dialog pauses this activity too: wait for its answer
        if (!permissionAsked || progressDialog != null)
            finish();
        // Dismissing fires the dismiss listener, which also calls finish.
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        // The removal calls run only while a location permission is held, which matches the
        // condition under which the requests were made.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            if (locationManager != null && listener != null)
                locationManager.removeUpdates(listener);
            if (apiClient != null && apiClient.isConnected()) {
                if (listenerGoogle != null)
                    LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, listenerGoogle);
                apiClient.disconnect();
            }
        }
        // Drops the pending GPS timeout so it cannot fire after teardown.
        if (handler != null)
            handler.removeCallbacksAndMessages(null);
    }
}
