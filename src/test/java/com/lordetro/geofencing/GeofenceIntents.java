/*
 * Builds the broadcast intents that GeofenceBroadcastReceiver receives, so tests can drive it
 * without a location client. transition() marshals each geofence into a Parcel byte array and
 * stores the list, the transition type and a triggering location under the extra keys
 * GeofencingEvent.fromIntent reads. error() sets only the error code extra.
 */
package com.lordetro.geofencing;

import android.content.Intent;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.location.Geofence;

import java.util.ArrayList;

/**
 * Transition broadcasts as the Play services location client sends them, in the extras that
 * GeofencingEvent.fromIntent reads.
 */
public class GeofenceIntents {
    public static Intent transition(int transition, String... ids) {
        ArrayList<byte[]> geofences = new ArrayList<>();
        for (String id : ids) {
            // Only the request id differs between geofences; the fixed region, expiry and
            // transition types are there because build() needs them.
            Geofence geofence = new Geofence.Builder().setRequestId(id).setCircularRegion(52.0, 13.0, 100f)
                    .setExpirationDuration(Geofence.NEVER_EXPIRE)
                    .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT).build();
            // The cast works because the built Geofence is Parcelable. marshall returns its own
            // byte array, so the parcel can be recycled right after.
            Parcel parcel = Parcel.obtain();
            ((Parcelable) geofence).writeToParcel(parcel, 0);
            geofences.add(parcel.marshall());
            parcel.recycle();
        }
        return new Intent()
                .putExtra("com.google.android.location.intent.extra.transition", transition)
                .putExtra("com.google.android.location.intent.extra.geofence_list", geofences)
                .putExtra("com.google.android.location.intent.extra.triggering_location", new Location("gps"));
    }

    public static Intent error(int errorCode) {
        return new Intent().putExtra("gms_error_code", errorCode);
    }
}
