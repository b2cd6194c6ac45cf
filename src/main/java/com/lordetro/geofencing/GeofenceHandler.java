package com.lordetro.geofencing;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.lordetro.util.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * Process-wide singleton that collects geofences, registers them with Play Services and holds
 * in-process transition listeners.
 */
public class GeofenceHandler {
    private static GeofenceHandler instance;
    private static String TAG = "GEOFENCE_ANDROID";

    private GeofencingClient geofencingClient;
    public List<GeofenceListener> listeners = new ArrayList();
    public List<Geofence> geofenceList = new ArrayList();
    private PendingIntent geofencePendingIntent;
    private Context context;

    private GeofenceHandler(Context context) {
        // The constructor publishes the instance itself; the receiver relies on getInstance()
        // being non-null only after this ran.
        GeofenceHandler.instance = this;
        this.context = context;
        this.geofencingClient = LocationServices.getGeofencingClient(context);
    }

    /**
     * The context passed on first call is kept for the life of the process; later contexts are
     * ignored.
     */
    public static GeofenceHandler getInstance(Context context) {
        if(GeofenceHandler.instance == null) {
            GeofenceHandler.instance = new GeofenceHandler(context);
        }

        return GeofenceHandler.instance;
    }

    /**
     * Returns instance without need of context. Use with care! Returns null
     * if no instance has been created yet.
     */
    public static GeofenceHandler getInstance() {
        return GeofenceHandler.instance;
    }

    public void registerListener(GeofenceListener listener) {
        this.listeners.add(listener);
    }

    public void unregisterListener(String listenerId) {
        Logger.debug(TAG, "unregistered geofence listener");
        this.listeners.removeIf(geofenceListener -> geofenceListener.getId().equals(listenerId));
    }

    public void addGeofence(long id, double latitude, double longitude, float radius, boolean overwrite) {
        Logger.debug(TAG, "Adding geofence location to list, id: " + id);
        Logger.debug(TAG, "lat: "+latitude + " lng: "+ longitude+" radius: "+radius+" overwrite: "+overwrite);
        // Duplicate check compares request ids, which are the decimal form of id; a duplicate id
        // is skipped unless overwrite is true.
        Predicate<Geofence> sameId = geofence -> geofence.getRequestId().equalsIgnoreCase(String.valueOf(id));
        boolean zoneAlreadyStored = this.geofenceList.stream().anyMatch(sameId);
        if(!zoneAlreadyStored || overwrite) {
            // With overwrite true the older entry with the same id is replaced by the new one.
            this.geofenceList.removeIf(sameId);
            this.geofenceList.add(new Geofence.Builder()
                // Set the request ID of the geofence. This is a string to identify this
                // geofence.
                .setRequestId(String.valueOf(id))

                // Set the circular region of this geofence.
                .setCircularRegion(
                        latitude,
                        longitude,
                        radius
                )

                // The geofence never expires.
                .setExpirationDuration(Geofence.NEVER_EXPIRE)

                // Set the transition types of interest. Alerts are only generated for these
                // transition. We track entry and exit transitions.
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)

                // Create the geofence.
                .build());


        }
    }

    public GeofenceHandlerState startBackgroundLocationScan() {
        // Check if the app has the appropriate permissions
        if(ActivityCompat.checkSelfPermission(this.context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Logger.debug(TAG, "missing location permission");
            return GeofenceHandlerState.NO_LOCATION_PERMISSION;
        }

        // Empty list returns early because a GeofencingRequest with no geofences cannot be built.
        if(this.geofenceList.size() == 0) {
            return GeofenceHandlerState.NO_LOCATIONS;
        }

        // Registration is asynchronous; OK only means the request was sent, a later failure is
        // only logged.
        this.geofencingClient.addGeofences(getGeofencingRequest(), getGeofencePendingIntent())
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void unused) {
                        Logger.debug(TAG, "Geofences added to geofence client");
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Logger.debug(TAG, "Geofences could not be added due to: " + e.getMessage());
                    }
                });

        return GeofenceHandlerState.OK;
    }

    public void stopBackgroundLocationScan() {
        // The list is cleared before removal, so addGeofence must be called again before the next
        // start.
        this.geofenceList.clear();
        // Removal goes by the shared PendingIntent, removing every geofence registered through it.
        this.geofencingClient.removeGeofences(getGeofencePendingIntent())
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void unused) {
                        Logger.debug(TAG, "Geofences removed from geofence client");
                    }
                });
    }

    private GeofencingRequest getGeofencingRequest() {
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();

        // The INITIAL_TRIGGER_ENTER flag indicates that geofencing service should trigger a
        // GEOFENCE_TRANSITION_ENTER notification when the geofence is added and if the device
        // is already inside that geofence.
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);

        // Add the geofences to be monitored by geofencing service.
        builder.addGeofences(GeofenceHandler.getInstance().geofenceList);

        // Return a GeofencingRequest.
        return builder.build();
    }

    /**
     * Cached so add and remove use the same PendingIntent; removeGeofences matches by it.
     */
    private PendingIntent getGeofencePendingIntent() {
        // Reuse the PendingIntent if we already have it.
        if (this.geofencePendingIntent != null) {
            return this.geofencePendingIntent;
        }
        Intent intent = new Intent(this.context, GeofenceBroadcastReceiver.class);

        // Pending Intents for S devices need to either be immutable or mutable.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            this.geofencePendingIntent = PendingIntent.getBroadcast(this.context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        } else {
            this.geofencePendingIntent = PendingIntent.getBroadcast(this.context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        return this.geofencePendingIntent;
    }
}
