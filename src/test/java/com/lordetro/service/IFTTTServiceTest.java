/*
 * Follows IFTTTService from start to destroy, using Robolectric's Bluetooth shadows and a
 * MockWebServer relay. The relay URL reaches the service through the ifttt.relay.url system
 * property, and RecordingGatt records each characteristic write. The path runs from start and the
 * foreground notification, through a background scan for the device id and the connection with its
 * two setup writes, to an event notification. The service answers that event with an
 * acknowledgement write and a POST to the relay. A disconnect starts the scan again, and destroy
 * stops it and removes the channel.
 */
package com.lordetro.service;

import static com.lordetro.bluetooth.BluetoothLETest.ADDRESS;
import static com.lordetro.bluetooth.BluetoothLETest.NOTIFY;
import static com.lordetro.bluetooth.BluetoothLETest.SERVICE;
import static com.lordetro.bluetooth.BluetoothLETest.WRITE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.Intent;

import com.lordetro.bluetooth.BluetoothLE;
import com.lordetro.bluetooth.BluetoothLETest;
import com.lordetro.bluetooth.RecordingGatt;

import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingGatt.class)
public class IFTTTServiceTest {
    /**
     * The event the service reacts to; the test expects exactly one acknowledgement write and one
     * relay request for it.
     */
    private static final byte[] MMI_EVENT = {0x00, 0x0A, 0x40, 0x03, (byte) 0x86, (byte) 0xF0};

    /** A notification as the phone's stack hands it on: the value set on the characteristic too. */
    private static void deviceSends(BluetoothGattCallback callback, BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
        // The value is set first so that code reading characteristic.getValue(), and not only the
        // value argument, sees the same bytes.
        characteristic.setValue(value);
        callback.onCharacteristicChanged(gatt, characteristic, value);
    }

    @Test
    public void buttonEventIsAcknowledgedAndPostedToTheRelay() throws Exception {
        // The BluetoothLE singleton and RecordingGatt's static write list may still hold what
        // other tests in this JVM left behind.
        ReflectionHelpers.setStaticField(BluetoothLE.class, "instance", null);
        RecordingGatt.writes.clear();
        Application application = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = BluetoothLETest.adapter();
        shadowOf(adapter).setEnabled(true);
        MockWebServer relay = new MockWebServer();
        // One queued response answers the single POST the test expects.
        relay.enqueue(new MockResponse().setBody("{}"));
        relay.start();
        // Set before the service is built so that it posts to this server; the finally block
        // clears it again.
        System.setProperty("ifttt.relay.url", relay.url("/record").toString());
        try {
            // The second startCommand uses the same extras; the write list below still expects
            // exactly two setup writes.
            Intent start = new Intent(application, IFTTTService.class)
                    .putExtra(IFTTTService.EXTRA_DEVICE_ID, ADDRESS).putExtra(IFTTTService.EXTRA_TOKEN, "secret");
            // Started twice, as startService may be: one set of writes and requests all the same.
            ServiceController<IFTTTService> service = Robolectric.buildService(IFTTTService.class, start).create().startCommand(0, 1).startCommand(0, 2);
            NotificationManager notifications = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
            assertTrue(notifications.getNotificationChannel("IFTTT_Channel") != null);
            // The channel must exist and the service must run in the foreground with notification
            // id 3 before any device is found.
            assertEquals(3, shadowOf(service.get()).getLastForegroundNotificationId());

            // A scan result for the device ends the background scan before the connection is
            // accepted.
            BluetoothLETest.deliverBackgroundScanResult(BluetoothLETest.scanResult(ADDRESS, "Headset", SERVICE, -40));
            assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().isEmpty());
            BluetoothGatt gatt = BluetoothLETest.acceptConnection();
            BluetoothGattCharacteristic notify = gatt.getService(SERVICE).getCharacteristic(NOTIFY);
            // A non-null descriptor value shows that notifications were enabled on the notify
            // characteristic during setup.
            assertTrue(notify.getDescriptors().get(0).getValue() != null);
            // The writes may happen on another thread, so the loop polls for up to 5 seconds for
            // both setup writes before comparing them in order.
            long end = System.currentTimeMillis() + 5000;
            while (RecordingGatt.writes.size() < 2 && System.currentTimeMillis() < end) Thread.sleep(10);
            assertEquals(List.of(WRITE + " 0494020381", WRITE + " 000a400186"), RecordingGatt.writes);

            BluetoothGattCallback device = ((ShadowBluetoothGatt) shadowOf(gatt)).getGattCallback();
            deviceSends(device, gatt, notify, MMI_EVENT);
            // The acknowledgement is the third write. The relay request may come later, so
            // takeRequest waits up to 5 seconds for it.
            assertEquals(WRITE + " 000ac0038600", RecordingGatt.writes.get(2));
            RecordedRequest request = relay.takeRequest(5, TimeUnit.SECONDS);
            assertEquals("POST", request.getMethod());
            assertEquals("/record", request.getPath());
            // The EXTRA_TOKEN value is sent as a Bearer Authorization header.
            assertEquals("Bearer secret", request.getHeader("Authorization"));
            assertEquals("no-cache", request.getHeader("cache-control"));

            // Other data, or the event from another device, posts nothing.
            deviceSends(device, gatt, notify, new byte[] {0x00, 0x0A, 0x40, 0x03, (byte) 0x86, 0x00});
            // A gatt for another address carrying the matching event must also be ignored, so only
            // the started device id counts.
            BluetoothGatt other = ShadowBluetoothGatt.newInstance(adapter.getRemoteDevice("00:11:22:33:AA:EE"));
            deviceSends(device, other, notify, MMI_EVENT);
            // Half a second with no request, and the write count still at 3, shows that neither
            // case was answered.
            assertNull(relay.takeRequest(500, TimeUnit.MILLISECONDS));
            assertEquals(3, RecordingGatt.writes.size());

            // A disconnect scans again; onDestroy stops that scan and deletes the channel.
            ((ShadowBluetoothGatt) shadowOf(gatt)).notifyDisconnection(ADDRESS);
            // After the disconnect, a new scan is filtered on the same address.
            assertEquals(ADDRESS, shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().get(0).scanFilters().get(0).getDeviceAddress());
            service.destroy();
            assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().isEmpty());
            assertNull(notifications.getNotificationChannel("IFTTT_Channel"));
        } finally {
            // Runs even when an assertion fails, so the property and the server never carry over
            // into other tests.
            System.clearProperty("ifttt.relay.url");
            relay.shutdown();
        }
    }
}
