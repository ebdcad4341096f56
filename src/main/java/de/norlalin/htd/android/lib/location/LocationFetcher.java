/*
 * Gets one fresh device location for an activity and hands it to listeners. requestLocation either
 * queues the listener and asks for fine-location permission, or runs requestSingleFix.
 * requestSingleFix checks location settings through the SettingsClient, then starts high-accuracy
 * updates on the fused provider and stops them after the first result. That first result goes to
 * the direct listener and to every queued listener, after which the queue is emptied. A working
 * dialog stays up from the settings check until a location arrives or the check fails or is
 * cancelled.
 */
package de.norlalin.htd.android.lib.location;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;

import de.norlalin.htd.android.lib.dialog.DialogFactory;

/**
 * Responsible for retrieving and delivering current user location.
 */
public final class LocationFetcher {

    private static final String TAG = de.norlalin.htd.android.lib.location.LocationFetcher.class.getName();

    private Activity activity;
    private FusedLocationProviderClient fusedClient;
    private SettingsClient settingsClient;
    /**
     * Listeners that asked while permission was missing; this class does not resubmit them, they
     * are only served and cleared by the next fix that requestSingleFix delivers.
     */
    private List<LocationListener> pendingListeners = new ArrayList<>();

    /**
     * Both Play services clients are bound to the given activity, which also scopes the task
     * listeners and hosts the dialogs.
     */
    public LocationFetcher(Activity activity) {
        this.activity = activity;
        fusedClient = LocationServices.getFusedLocationProviderClient(this.activity);
        settingsClient = LocationServices.getSettingsClient(this.activity);
    }

    public interface LocationListener {
        void onLocationReceived(final Location location);
    }

    public void requestLocation(LocationListener listener) {
        //retrieve fresh location, asking for the permission first if needed
        if (!hasLocationPermission()) {
            if (pendingListeners != null) {
                pendingListeners.add(listener);
            }
            requestPermissionWithRationale();
        } else {
            requestSingleFix(listener);
        }
    }

    /**
     * Request code 1 identifies this request in the activity's onRequestPermissionsResult.
     */
    private void requestPermission() {
        ActivityCompat.requestPermissions(this.activity,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                1);
    }

    /**
     * Both branches end in the same permission request; they differ only in the log message.
     */
    private void requestPermissionWithRationale() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this.activity,
                Manifest.permission.ACCESS_FINE_LOCATION)) {
            Log.i(TAG, "Displaying permission rationale to provide additional context.");
            requestPermission();
        } else {
            Log.i(TAG, "Requesting permission");
            requestPermission();
        }
    }

    private boolean hasLocationPermission() {
        return ActivityCompat.checkSelfPermission(this.activity, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The settings check comes first, so location updates are only requested once the device's
     * settings satisfy the request built here.
     */
    private void requestSingleFix(final LocationListener listener) {
        final LocationRequest locationRequest = createLocationRequest();
        final Dialog dialog = DialogFactory.ProgressDialogs.showWorkingDialog(this.activity);
        Task<LocationSettingsResponse> task = settingsClient.checkLocationSettings(buildSettingsRequest(locationRequest));
        task.addOnSuccessListener(this.activity, new OnSuccessListener<LocationSettingsResponse>() {

            // Kept in a field so the callback can pass its own instance to removeLocationUpdates,
            // which makes the subscription one-shot.
            private LocationCallback locationCallback;

            @Override // Once successfully retrieved response - make an actual request for last location
            public void onSuccess(@NonNull LocationSettingsResponse locationSettingsResponse) {
                handleSettingsResponse(locationSettingsResponse);
            }

            // Only reached through requestLocation after hasLocationPermission passed, which is
            // why the permission lint warning is suppressed here.
            @SuppressLint("MissingPermission")
            public void handleSettingsResponse(LocationSettingsResponse locationSettingsResponse) {
                Log.i(TAG, "All location settings are satisfied.");
                // Looper.myLooper() is the looper of the thread running the success listener,
                // which Tasks runs on the main thread, so location results arrive there too.
                fusedClient.requestLocationUpdates(locationRequest, locationCallback = new LocationCallback() {
                    @Override
                    public void onLocationResult(LocationResult locationResult) {
                        super.onLocationResult(locationResult);
                        Location location = locationResult.getLastLocation();
                        if (listener != null) {
                            listener.onLocationReceived(location);
                        }
                        // Queued listeners get the same location, then the list is cleared so each
                        // of them is called once.
                        if (!pendingListeners.isEmpty()) {
                            for (LocationListener listener : pendingListeners) {
                                listener.onLocationReceived(location);
                            }
                            pendingListeners.clear();
                        }
                        // Updates are removed right after the first result, and only then is the
                        // working dialog closed.
                        fusedClient.removeLocationUpdates(locationCallback);
                        dialog.dismiss();
                    }
                }, Looper.myLooper());
            }
        });
        task.addOnCanceledListener(new OnCanceledListener() {
            @Override
            public void onCanceled() {
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });
        task.addOnFailureListener(this.activity, new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                if (dialog != null) {
                    dialog.dismiss();
                }
                int statusCode = ((ApiException) e).getStatusCode();
                // Only a settings problem that needs resolution or cannot be changed shows the
                // no-location dialog; any other status code just closes the progress dialog.
                switch (statusCode) {
                    case CommonStatusCodes.RESOLUTION_REQUIRED:
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        DialogFactory.ErrorDialogs.showNoLocationDialog(LocationFetcher.this.activity);
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Intervals are in milliseconds: 10000 requested and 5000 fastest, at high-accuracy priority;
     * only the first result is used before updates are removed.
     */
    private LocationRequest createLocationRequest() {
        LocationRequest locationRequest = new LocationRequest();
        locationRequest.setInterval(10000);
        locationRequest.setFastestInterval(5000);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        return locationRequest;
    }

    /**
     * Wraps the same request, so the settings check tests exactly what requestLocationUpdates will
     * later ask for.
     */
    private LocationSettingsRequest buildSettingsRequest(LocationRequest locationRequest) {
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(locationRequest);
        return builder.build();
    }
}
