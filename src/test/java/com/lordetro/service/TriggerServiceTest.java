/*
 * Tests TriggerService, which GeofenceBroadcastReceiver starts with trigger ids and a transition
 * type. setUp resets the BluetoothLE and GeofenceHandler singletons, clears RecordingGatt's static
 * logs and registers a RecordingListener. It also stores trigger JSON in the prefs.db preferences:
 * trigger 7 has two enter commands and one exit command, and trigger 8 has one enter command and
 * no exit command. The service looks up the commands for the transition, then scans for or reuses
 * a connection to the stored device and writes each command after a delay. The tests check order
 * and spacing, and that missing data writes nothing.
 */
package com.lordetro.service;

import static com.lordetro.bluetooth.BluetoothLETest.ADDRESS;
import static com.lordetro.bluetooth.BluetoothLETest.SERVICE;
import static com.lordetro.bluetooth.BluetoothLETest.WRITE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.Geofence;
import com.lordetro.bluetooth.BluetoothLE;
import com.lordetro.bluetooth.BluetoothLETest;
import com.lordetro.bluetooth.RecordingGatt;
import com.lordetro.bluetooth.RecordingListener;
import com.lordetro.geofencing.GeofenceBroadcastReceiver;
import com.lordetro.geofencing.GeofenceHandler;
import com.lordetro.geofencing.GeofenceIntents;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingGatt.class)
public class TriggerServiceTest {
    private Application application;
    private BluetoothAdapter adapter;
    /**
     * Registered on the fresh BluetoothLE in setUp, so the mtu event from the connection can be
     * checked.
     */
    private final RecordingListener listener = new RecordingListener();

    @Before
    public void setUp() {
        ReflectionHelpers.setStaticField(BluetoothLE.class, "instance", null);
        ReflectionHelpers.setStaticField(GeofenceHandler.class, "instance", null);
        // Both lists are static, so leftovers from earlier tests would otherwise shift the indexes
        // used below.
        RecordingGatt.writes.clear();
        RecordingGatt.writeTimes.clear();
        application = RuntimeEnvironment.getApplication();
        adapter = BluetoothLETest.adapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothLE.getInstance(application).registerBluetoothListener(listener);
        // As the app stores them.
        application.getSharedPreferences("prefs.db", Context.MODE_PRIVATE).edit().putString("triggers", "{\"deviceId\": \"" + ADDRESS + "\", "
                + "\"triggers\": [{\"triggerId\": \"7\", \"onEnter\": [\"0102\", \"0304\"], \"onExit\": [\"0A0B\"]},"
                + " {\"triggerId\": \"8\", \"onEnter\": [\"FF\"], \"onExit\": []}]}").commit();
    }

    /** The intent GeofenceBroadcastReceiver starts TriggerService with when the app is not running. */
    private Intent geofenceTransition(int transition, String... ids) {
        // Going through the receiver builds the intent exactly as a real one. With the
        // GeofenceHandler reset, no listener is registered, so the receiver starts the service.
        new GeofenceBroadcastReceiver().onReceive(application, GeofenceIntents.transition(transition, ids));
        return shadowOf(application).getNextStartedService();
    }

    private ShadowBluetoothLeScanner scanner() {
        return shadowOf(adapter.getBluetoothLeScanner());
    }

    /**
     * Returns after 5 seconds even if fewer writes came; the assertion that follows then reports
     * the shortfall.
     */
    private static void awaitWrites(int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (RecordingGatt.writes.size() < count && System.currentTimeMillis() < end) Thread.sleep(10);
    }

    @Test
    public void zoneCommandsAreWrittenToTheHeadsetHalfASecondApart() throws Exception {
        ServiceController<TriggerService> service = Robolectric.buildService(TriggerService.class,
                geofenceTransition(Geofence.GEOFENCE_TRANSITION_ENTER, "7")).create().startCommand(0, 1);
        // Starting the service begins a scan filtered to the stored deviceId.
        assertEquals(ADDRESS, scanner().getActiveScans().get(0).scanFilters().get(0).getDeviceAddress());

        BluetoothLETest.deliverBackgroundScanResult(BluetoothLETest.scanResult(ADDRESS, "Headset", SERVICE, -40));
        assertTrue(scanner().getActiveScans().isEmpty());
        // Taken just before the connection is accepted; the first write must come at least 450 ms
        // later.
        long connected = System.currentTimeMillis();
        BluetoothLETest.acceptConnection();
        // The mtu event, with size 92 and status 0, is reported while the connection is set up,
        // before any command is written.
        assertTrue(listener.events.contains("mtu 92 0"));

        awaitWrites(2);
        // The extra 300 ms gives any unexpected third write time to arrive before the list is
        // compared.
        Thread.sleep(300);
        assertEquals(List.of(WRITE + " 0102", WRITE + " 0304"), RecordingGatt.writes);
        // Both thresholds stay below 500 ms to allow for timer jitter: 450 ms after connecting and
        // 350 ms between the two writes.
        assertTrue(RecordingGatt.writeTimes.get(0) - connected >= 450);
        assertTrue(RecordingGatt.writeTimes.get(1) - RecordingGatt.writeTimes.get(0) >= 350);

        // The headset drops the link: the service finds it again, but the delivered commands are not sent twice.
        ((ShadowBluetoothGatt) shadowOf(BluetoothLETest.lastGatt(adapter.getRemoteDevice(ADDRESS)))).notifyDisconnection(ADDRESS);
        // The same device is found again and reconnected after the drop.
        BluetoothLETest.deliverBackgroundScanResult(BluetoothLETest.scanResult(ADDRESS, "Headset", SERVICE, -40));
        BluetoothLETest.acceptConnection();
        // 700 ms is longer than one command interval, so a resent enter command would show up as a
        // third write.
        Thread.sleep(700);
        assertEquals(2, RecordingGatt.writes.size());

        // Leaving both zones later: only the exit commands, of 7 alone, as 8 has none.
        RecordingGatt.writes.clear();
        // withIntent reuses the running service. An exit for both ids writes only trigger 7's
        // single command, because 8's onExit is empty.
        service.withIntent(geofenceTransition(Geofence.GEOFENCE_TRANSITION_EXIT, "7", "8")).startCommand(0, 2);
        awaitWrites(1);
        Thread.sleep(700);
        // Stored as "0A0B" but recorded in lowercase, because RecordingListener.hex formats the
        // bytes.
        assertEquals(List.of(WRITE + " 0a0b"), RecordingGatt.writes);
        service.destroy();
    }

    @Test
    public void aTransitionWhileTheHeadsetIsConnectedWritesToThatConnection() throws Exception {
        // The connection is made through BluetoothLE before the service starts, and the service
        // writes over that same connection.
        BluetoothLE.getInstance().connect(ADDRESS, null, false);
        BluetoothLETest.acceptConnection();
        Robolectric.buildService(TriggerService.class, geofenceTransition(Geofence.GEOFENCE_TRANSITION_ENTER, "7")).create().startCommand(0, 1);
        awaitWrites(2);
        assertEquals(List.of(WRITE + " 0102", WRITE + " 0304"), RecordingGatt.writes);
    }

    @Test
    public void noCommandsStoredOrNoTriggerIdsWriteNothing() throws Exception {
        // Trigger 8 has no exit commands, so the service starts no scan.
        Robolectric.buildService(TriggerService.class, geofenceTransition(Geofence.GEOFENCE_TRANSITION_EXIT, "8"))
                .create().startCommand(0, 1).destroy();
        assertTrue(scanner().getActiveScans().isEmpty());

        // This intent has a transition type but no TRIGGER_IDS extra.
        Intent withoutIds = new Intent(application, TriggerService.class).putExtra("TRANSITION_TYPE", Geofence.GEOFENCE_TRANSITION_ENTER);
        Robolectric.buildService(TriggerService.class, withoutIds).create().startCommand(0, 1);
        assertTrue(scanner().getActiveScans().isEmpty());

        // Nothing stored yet.
        application.getSharedPreferences("prefs.db", Context.MODE_PRIVATE).edit().clear().commit();
        // With the preferences cleared nothing is stored, so even trigger 7's enter transition
        // starts no scan.
        Robolectric.buildService(TriggerService.class, geofenceTransition(Geofence.GEOFENCE_TRANSITION_ENTER, "7")).create().startCommand(0, 1);
        assertTrue(scanner().getActiveScans().isEmpty());
    }
}
