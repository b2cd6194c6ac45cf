/*
 * Drives GeofenceHandler and GeofenceBroadcastReceiver under Robolectric. setUp clears both the
 * handler's and BluetoothLE's singletons, so each test builds them fresh against its own
 * application. It also enables the shadow Bluetooth adapter, because the receiver drops
 * transitions while Bluetooth is off. The tests cover zone bookkeeping and permission checks,
 * transitions reaching registered listeners, the TriggerService start when no listener is
 * registered, and errors that are only logged.
 */
package com.lordetro.geofencing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.lordetro.bluetooth.BluetoothLE;
import com.lordetro.bluetooth.BluetoothLETest;
import com.lordetro.service.TriggerService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GeofencingTest {
    private Application application;
    private final List<String> transitions = new ArrayList<>();

    @Before
    public void setUp() {
        // Without these resets, a singleton built by an earlier test would keep its listeners and
        // geofences.
        ReflectionHelpers.setStaticField(GeofenceHandler.class, "instance", null);
        ReflectionHelpers.setStaticField(BluetoothLE.class, "instance", null);
        application = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothLETest.adapter()).setEnabled(true);
    }

    /**
     * Searches the GEOFENCE_ANDROID tag for a message starting with the given text, so callers can
     * ignore whatever the handler appends after it.
     */
    private static boolean logged(String start) {
        return ShadowLog.getLogsForTag("GEOFENCE_ANDROID").stream().anyMatch(log -> log.msg.startsWith(start));
    }

    private GeofenceListener listener(String id) {
        return new GeofenceListener() {
            @Override
            public String getId() {
                return id;
            }

            @Override
            public void onZoneTransition(boolean enter, long regionId) {
                transitions.add(id + " " + enter + " " + regionId);
            }
        };
    }

    @Test
    public void zonesAreCollectedAndTheScanStartsOnlyWithPermissionAndZones() throws InterruptedException {
        GeofenceHandler handler = GeofenceHandler.getInstance(application);
        // Permission is checked before zones: with neither, the result is NO_LOCATION_PERMISSION.
        assertEquals(GeofenceHandlerState.NO_LOCATION_PERMISSION, handler.startBackgroundLocationScan());

        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertEquals(GeofenceHandlerState.NO_LOCATIONS, handler.startBackgroundLocationScan());

        // Adding id 7 a second time without replace keeps the first entry, at 52.0. Then 8 is
        // appended, and 7 with replace true is removed and added again at the end, giving the
        // order 8, 7 with the new center and radius.
        handler.addGeofence(7, 52.0, 13.0, 100f, false);
        handler.addGeofence(7, 52.1, 13.1, 100f, false);
        assertEquals(52.0, handler.geofenceList.get(0).getLatitude(), 0);
        handler.addGeofence(8, 52.2, 13.2, 50f, false);
        handler.addGeofence(7, 52.5, 13.5, 200f, true);
        assertEquals(Arrays.asList("8", "7"), Arrays.asList(handler.geofenceList.stream().map(Geofence::getRequestId).toArray()));
        Geofence replaced = handler.geofenceList.get(1);
        assertEquals(Arrays.asList(52.5, 13.5, 200.0), Arrays.asList(replaced.getLatitude(), replaced.getLongitude(), (double) replaced.getRadius()));

        // Handed to the real Play services client; with no Play services here that fails and is logged.
        assertEquals(GeofenceHandlerState.OK, handler.startBackgroundLocationScan());
        // The failure is reported asynchronously through the main looper, so the loop idles it
        // every 20 ms for up to 10 seconds until the log line appears.
        long end = System.currentTimeMillis() + 10000;
        while (!logged("Geofences could not be added due to: 17: API: LocationServices.API is not available")) {
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }

        handler.stopBackgroundLocationScan();
        // Stopping also empties the collected zones.
        assertTrue(handler.geofenceList.isEmpty());
    }

    @Test
    public void listenersGetTransitionsUntilUnregistered() {
        GeofenceHandler handler = GeofenceHandler.getInstance(application);
        // Listeners are called in the order they were registered, each with the request id "7" as
        // the numeric region id.
        handler.registerListener(listener("first"));
        handler.registerListener(listener("second"));
        GeofenceBroadcastReceiver receiver = new GeofenceBroadcastReceiver();

        receiver.onReceive(application, GeofenceIntents.transition(Geofence.GEOFENCE_TRANSITION_ENTER, "7"));
        // A new String instance shows that unregistering matches ids with equals, not identity.
        handler.unregisterListener(new String("first"));
        receiver.onReceive(application, GeofenceIntents.transition(Geofence.GEOFENCE_TRANSITION_EXIT, "8"));

        assertEquals(Arrays.asList("first true 7", "second true 7", "second false 8"), transitions);
        // While listeners are registered, the receiver starts no service.
        assertNull(shadowOf(application).getNextStartedService());
    }

    @Test
    public void withoutTheAppTheTransitionStartsTriggerService() {
        // No listener is registered here, so both ids go to TriggerService in one intent, along
        // with the transition type.
        new GeofenceBroadcastReceiver().onReceive(application, GeofenceIntents.transition(Geofence.GEOFENCE_TRANSITION_EXIT, "7", "8"));

        Intent started = shadowOf(application).getNextStartedService();
        assertEquals(TriggerService.class.getName(), started.getComponent().getClassName());
        assertEquals(Arrays.asList("7", "8"), Arrays.asList(started.getStringArrayExtra("TRIGGER_IDS")));
        assertEquals(Geofence.GEOFENCE_TRANSITION_EXIT, started.getIntExtra("TRANSITION_TYPE", 0));
    }

    @Test
    public void errorsAndBluetoothOffAreIgnored() {
        GeofenceHandler.getInstance(application).registerListener(listener("app"));
        GeofenceBroadcastReceiver receiver = new GeofenceBroadcastReceiver();

        // An error intent is only logged with its status text; no listener runs.
        receiver.onReceive(application, GeofenceIntents.error(GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE));
        assertTrue(logged(GeofenceStatusCodes.getStatusCodeString(GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE)));

        // With Bluetooth off, even a valid enter transition reaches neither the listener nor
        // TriggerService.
        shadowOf(BluetoothLETest.adapter()).setEnabled(false);
        receiver.onReceive(application, GeofenceIntents.transition(Geofence.GEOFENCE_TRANSITION_ENTER, "7"));

        assertTrue(transitions.isEmpty());
        assertNull(shadowOf(application).getNextStartedService());
    }
}
