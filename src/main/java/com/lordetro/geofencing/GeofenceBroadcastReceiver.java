package com.lordetro.geofencing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingEvent;
import com.lordetro.bluetooth.BluetoothLE;
import com.lordetro.service.TriggerService;
import com.lordetro.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Triggered by the Geofence library when entering or exiting a
 * registered geofence.
 */
public class GeofenceBroadcastReceiver extends BroadcastReceiver {
    private static String TAG = "GEOFENCE_ANDROID";

    /**
     * @param context The Context in which the receiver is running.
     * @param intent The Intent being received.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // GeofencingEvent is built from the broadcast intent sent by the geofencing client.
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
      
        if (geofencingEvent.hasError()) {
            String errorMessage = GeofenceStatusCodes.getStatusCodeString(geofencingEvent.getErrorCode());
            Logger.error(TAG, errorMessage);
            return;
        }

        Logger.info(TAG, "geofence transition triggered");
        // The application context is used so the BluetoothLE singleton does not hold this
        // short-lived receiver context.
        BluetoothLE bluetooth = BluetoothLE.getInstance(context.getApplicationContext());

        // if bluetooth is disabled, don't continue
        if(!bluetooth.isBluetoothAvailable()) {
            Logger.debug(TAG, "Bluetooth is disabled. Ignoring...");
            return;
        }

        // get the transition type
        int geofenceTransition = geofencingEvent.getGeofenceTransition();
        // Test that the reported transition was of interest.
        if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER ||
                geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT) {

            //if application process is not running start service
            if(GeofenceHandler.getInstance() == null){
                Logger.info(TAG, "Starting the Trigger service");
                //extract id of triggering geofence
                List <Geofence> triggeringGeofences = geofencingEvent.getTriggeringGeofences();
                List<String> triggerIds = new ArrayList<>();
                triggeringGeofences.forEach(geofence -> {
                    String triggerId = geofence.getRequestId();
                    triggerIds.add(triggerId);
                    });

                Intent triggerIntent = new Intent(context, TriggerService.class);
                // Ids travel as a String array because TriggerService reads them with
                // getStringArrayExtra("TRIGGER_IDS").
                triggerIntent.putExtra("TRIGGER_IDS", triggerIds.toArray(new String[0]));
                Logger.info(TAG, "Number of stored trigger ids: " + triggerIds.size());
                // TriggerService compares this value against GEOFENCE_TRANSITION_ENTER and EXIT.
                triggerIntent.putExtra("TRANSITION_TYPE", geofenceTransition);
                context.startService(triggerIntent);
            }else { //application process is running, don't start a service
                //extract id of triggering geofence
                List <Geofence> triggeringGeofences = geofencingEvent.getTriggeringGeofences();
                triggeringGeofences.forEach(geofence -> {
                    String triggerId = geofence.getRequestId();
                    // Request ids are created from a long in addGeofence, so parsing succeeds for
                    // geofences registered there; any other id throws NumberFormatException.
                    long triggerIdLong = Long.parseLong(triggerId);
                    if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER) {
                        GeofenceHandler.getInstance().listeners.forEach(geofenceListener -> geofenceListener.onZoneTransition(true,triggerIdLong));
                    } else {
                        // other transition is GEOFENCE_TRANSITION_EXIT
                        GeofenceHandler.getInstance().listeners.forEach(geofenceListener -> geofenceListener.onZoneTransition(false, triggerIdLong));
                        }
                    });
                Logger.info(TAG, "geofence transition triggered");
            }
        } else {
            Logger.error(TAG, "invalid geofence transition");
            return;
        }
    }
}
