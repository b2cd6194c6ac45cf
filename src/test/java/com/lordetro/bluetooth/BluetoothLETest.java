/*
 * Drives BluetoothLE against Robolectric's Bluetooth shadows, with RecordingGatt keeping
 * characteristic writes and a RecordingListener whose events, as the assertions read them, are
 * short strings such as "state <address> CONNECTED". Each test starts from a fresh singleton and
 * listener, plays the device or the phone's Bluetooth stack through the shadows, and checks the
 * resulting event sequence. The public static helpers build advertising data, the device's GATT
 * service and the device side of a connection, and deliver background scan results;
 * BluetoothSPPTest reuses adapter().
 */
package com.lordetro.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.os.HandlerThread;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowBluetoothManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingGatt.class)
public class BluetoothLETest {
    public static final String ADDRESS = "00:11:22:33:AA:BB";
    public static final UUID SERVICE = UUID.fromString("0000FDCE-0000-1000-8000-00805F9B34FB");
    public static final UUID WRITE = UUID.fromString("63331338-23C1-11E5-B696-FEFF819CDC9F");
    public static final UUID NOTIFY = UUID.fromString("63331339-23C1-11E5-B696-FEFF819CDC9F");
    /**
     * The descriptor that enabling notification is expected to write ENABLE_NOTIFICATION_VALUE
     * into.
     */
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * A service no filter asks for, given to the device that must not be reported.
     */
    static final UUID OTHER_SERVICE = UUID.fromString("0000180F-0000-1000-8000-00805F9B34FB");

    private Application application;
    private BluetoothAdapter adapter;
    private BluetoothLE ble;
    private final RecordingListener listener = new RecordingListener();

    @Before
    public void setUp() {
        // BluetoothLE is kept in a static field; clearing it makes getInstance below build a new
        // one, so no listener, scan or connection carries over from an earlier test.
        ReflectionHelpers.setStaticField(BluetoothLE.class, "instance", null);
        // RecordingGatt's fields are static and outlive a test, so they are reset here as well.
        RecordingGatt.writes.clear();
        RecordingGatt.holdWriteCallbacks = false;
        application = RuntimeEnvironment.getApplication();
        adapter = adapter();
        // The adapter is enabled before getInstance, so BluetoothLE starts against an enabled
        // adapter.
        shadowOf(adapter).setEnabled(true);
        ble = BluetoothLE.getInstance(application);
        ble.registerBluetoothListener(listener);
    }

    /** Advertising data: the device's name, one 128-bit service UUID and 16-bit service data. */
    public static ScanResult scanResult(String address, String name, UUID service, int rssi) {
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        byte[] nameBytes = name.getBytes(StandardCharsets.US_ASCII);
        // Each structure starts with a length counting the type byte plus the data: for name "B"
        // that is 2, then type 0x09 and one name byte.
        record.write(nameBytes.length + 1);
        record.write(0x09);
        record.writeBytes(nameBytes);
        if (service != null) {
            ByteBuffer uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
            // Writing the low 64 bits first, both little-endian, puts all 16 UUID bytes in reverse
            // order, the order advertising data carries a 128-bit UUID in; 17 is the type byte
            // plus those 16.
            uuid.putLong(service.getLeastSignificantBits()).putLong(service.getMostSignificantBits());
            record.write(17);
            record.write(0x07);
            record.writeBytes(uuid.array());
        }
        // Length 5 covers type 0x16 and four bytes: a 16-bit UUID in little-endian order, then two
        // data bytes; the lastServiceData and lastAdvertisingData assertions read back both parts.
        record.writeBytes(new byte[] {5, 0x16, 0x0F, 0x18, 0x42, 0x43});
        BluetoothDevice device = adapter().getRemoteDevice(address);
        // The device comes from the same adapter, so its address is the one the event strings use.
        return new ScanResult(device, ScanRecord.parseFromBytes(record.toByteArray()), rssi, 0L);
    }

    /** The phone's Bluetooth adapter, as the app gets it. */
    public static BluetoothAdapter adapter() {
        // The adapter is reached through BluetoothManager, so it is the same shadow adapter
        // BluetoothLE works with.
        return ((BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /** The device's GATT service with a writable, a readable and a notifying characteristic. */
    public static BluetoothGattService deviceService() {
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // WRITE is both writable and readable, so the test writes and reads through the one active
        // characteristic.
        service.addCharacteristic(new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_READ, 0));
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        // NOTIFY carries the CCCD descriptor whose value the notification test reads back.
        notify.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        return service;
    }

    public static BluetoothGatt lastGatt(BluetoothDevice device) {
        // The shadow keeps every GATT opened for the device in order; reconnects add new ones, so
        // the last is the live one.
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        return gatts.get(gatts.size() - 1);
    }

    /** Runs what is due on BluetoothLE's own handler thread after the clock moves by ms. */
    private void runBluetoothThread(long ms) {
        // Advancing the main looper moves Robolectric's clock; the handler thread's looper is then
        // idled so its tasks now due, such as the scan timeout, run.
        ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS);
        HandlerThread thread = ReflectionHelpers.getField(ble, "bluetoothCommandHandlerThread");
        shadowOf(thread.getLooper()).idle();
    }

    /** The device side of a connection: it offers deviceService() and accepts the newest GATT. */
    public static BluetoothGatt acceptConnection() {
        // Works on the newest GATT for ADDRESS, the one the latest connect opened, and adds the
        // service before reporting the connection.
        BluetoothGatt gatt = lastGatt(adapter().getRemoteDevice(ADDRESS));
        ((ShadowBluetoothGatt) shadowOf(gatt)).addDiscoverableService(deviceService());
        ((ShadowBluetoothGatt) shadowOf(gatt)).notifyConnection(ADDRESS);
        return gatt;
    }

    /** Sends the background scan's PendingIntent with the result, as the phone's Bluetooth stack does. */
    public static void deliverBackgroundScanResult(ScanResult result) throws PendingIntent.CanceledException {
        // Takes the first active scan, the background one while it is the only scan running.
        ShadowBluetoothLeScanner.ScanParams scan = shadowOf(adapter().getBluetoothLeScanner()).getActiveScans().get(0);
        // The results travel in EXTRA_LIST_SCAN_RESULT, the extra BackgroundScanBroadcastReceiver
        // reads and hands to fireOnDeviceFound.
        scan.pendingIntent().send(RuntimeEnvironment.getApplication(), 0,
                new Intent().putParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT, new ArrayList<>(List.of(result))));
        // Idling the main looper runs the receiver before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private BluetoothGatt connect() {
        // Connects with no service and no timeout, then plays the device accepting.
        ble.connect(ADDRESS, null, false);
        return acceptConnection();
    }

    @Test
    public void scanWithFiltersFindsDevicesAndCompletesAfterTheTimeout() {
        // One filter by service UUID and one by name; a device passing either should be found.
        ble.setScanFilters(new ScanFilter[] {new ScanFilter(null, null, SERVICE.toString(), null), new ScanFilter("B", null, null, null)});

        ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        // Devices in range: B without service A, A with it, and C matching neither filter.
        scanner.addScanResult(scanResult(ADDRESS, "B", null, -60));
        scanner.addScanResult(scanResult("00:11:22:33:AA:CC", "A", SERVICE, -70));
        scanner.addScanResult(scanResult("00:11:22:33:AA:DD", "C", OTHER_SERVICE, -80));

        // The events are asserted below before any time passes, so the found results arrive during
        // scan itself.
        ble.scan(1000);

        // Each ScanFilter becomes its own platform filter, and the name filter must not pick up
        // the first filter's service UUID.
        List<android.bluetooth.le.ScanFilter> filters = scanner.getActiveScans().get(0).scanFilters();
        assertEquals(2, filters.size());
        assertNull(filters.get(0).getDeviceName());
        assertEquals("B", filters.get(1).getDeviceName());
        assertNull("each filter has only its own criteria", filters.get(1).getServiceUuid());
        // Compared as a set, since the order of found events is not asserted; B passes on its name
        // alone, C on neither filter, and UUIDs appear lower-case.
        assertEquals(Set.of("found " + ADDRESS + " -60 []", "found 00:11:22:33:AA:CC -70 [" + SERVICE.toString().toLowerCase() + "]"),
                new HashSet<>(listener.events));
        // Exactly two events: C added none and nothing was reported twice.
        assertEquals(2, listener.events.size());
        // Service data is keyed by the full lower-case 128-bit form of the 16-bit UUID and keeps
        // only the two bytes after it.
        assertArrayEquals(new byte[] {0x42, 0x43}, listener.lastServiceData.get("0000180f-0000-1000-8000-00805f9b34fb"));
        // The raw map keeps all data of AD type 0x16: ScanRecordParser copies from index + 2 up to
        // index + 1 + length, four bytes for length 5, UUID bytes included.
        assertArrayEquals(new byte[] {0x0F, 0x18, 0x42, 0x43}, listener.lastAdvertisingData.get(0x16));

        // At 999 ms the 1000 ms timeout has not fired yet.
        runBluetoothThread(999);
        assertEquals(2, listener.events.size());
        // One more ms reaches it: scanComplete follows the two found events and the platform scan
        // is stopped.
        runBluetoothThread(1);
        assertEquals("scanComplete", listener.events.get(2));
        assertTrue(scanner.getActiveScans().isEmpty());
    }

    @Test
    public void scanReportsDevicesAlreadyConnectedToThePhoneWhenTheirServicesMatch() {
        // Only a service filter, so the two devices already connected over GATT are told apart by
        // the services each offers.
        ble.setScanFilters(new ScanFilter[] {new ScanFilter(null, null, SERVICE.toString(), null)});
        BluetoothDevice matching = adapter.getRemoteDevice(ADDRESS);
        BluetoothDevice other = adapter.getRemoteDevice("00:11:22:33:AA:DD");
        ShadowBluetoothManager manager = shadowOf((BluetoothManager) application.getSystemService(Context.BLUETOOTH_SERVICE));
        // BluetoothManager lists both as connected over GATT; no scan results are added for them.
        manager.addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, matching);
        manager.addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, other);

        // The scan opens a GATT to each connected device; the test plays both, the matching one
        // offering deviceService() and the other only OTHER_SERVICE.
        ble.scan(2000);
        BluetoothGatt matchingGatt = acceptConnection();
        BluetoothGatt otherGatt = lastGatt(other);
        ((ShadowBluetoothGatt) shadowOf(otherGatt)).addDiscoverableService(new BluetoothGattService(OTHER_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY));
        ((ShadowBluetoothGatt) shadowOf(otherGatt)).notifyConnection(other.getAddress());

        // Only the matching device is found, with RSSI -1.
        assertEquals(List.of("found " + ADDRESS + " -1 [" + SERVICE.toString().toLowerCase() + "]"),
                listener.events.stream().filter(event -> event.startsWith("found")).toList());
        // Both GATTs the scan opened are closed afterwards, whether they matched or not.
        assertTrue(((ShadowBluetoothGatt) shadowOf(matchingGatt)).isClosed());
        assertTrue(((ShadowBluetoothGatt) shadowOf(otherGatt)).isClosed());
    }

    @Test
    public void backgroundScanResultsComeThroughThePendingIntent() throws Exception {
        // The same two filters as the foreground scan, to check the background scan builds them
        // alike.
        ble.setScanFilters(new ScanFilter[] {new ScanFilter(null, null, SERVICE.toString(), null), new ScanFilter("B", null, null, null)});
        // A background scan carries a PendingIntent, which deliverBackgroundScanResult sends.
        ble.scanInBackground(1);
        ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        ShadowBluetoothLeScanner.ScanParams scan = scanner.getActiveScans().get(0);
        assertEquals("B", scan.scanFilters().get(1).getDeviceName());
        assertNull(scan.scanFilters().get(1).getServiceUuid());

        // B advertises SERVICE here, so it passes both filters; it is still reported once, at -50.
        deliverBackgroundScanResult(scanResult(ADDRESS, "B", SERVICE, -50));
        assertEquals(List.of("found " + ADDRESS + " -50 [" + SERVICE.toString().toLowerCase() + "]"), listener.events);

        // Stopping leaves no platform scan active.
        ble.stopBackgroundScan();
        assertTrue(scanner.getActiveScans().isEmpty());
        // Scanning for one device filters on its address, in the first filter.
        ble.scanInBackgroundForDevice(ADDRESS, 1);
        assertEquals(ADDRESS, scanner.getActiveScans().get(0).scanFilters().get(0).getDeviceAddress());
        ble.stopBackgroundScan();
        assertTrue(scanner.getActiveScans().isEmpty());
    }

    @Test
    public void connectionCarriesServicesWritesReadsNotificationsAndMtu() {
        // Connecting reports CONNECTING at once and CONNECTED when the device side accepts.
        BluetoothGatt gatt = connect();
        assertEquals(List.of("state " + ADDRESS + " CONNECTING", "state " + ADDRESS + " CONNECTED"), listener.events);

        // Services arrive through onServicesDiscovered; only SERVICE is offered, and its
        // characteristics are BleCharacteristic JSON that fromJson reads back.
        ble.getServicesFromDevice(adapter.getRemoteDevice(ADDRESS));
        BluetoothService service = listener.lastServices[0];
        assertEquals(1, listener.lastServices.length);
        assertEquals(SERVICE.toString(), service.getServiceUUID());
        BleCharacteristic write = BleCharacteristic.Companion.fromJson(service.getCharacteristics()[0]);
        assertEquals(WRITE.toString(), write.getUuid());
        // WRITE and NOTIFY, WRITE first as deviceService() added it.
        assertEquals(2, service.getCharacteristics().length);

        // Only WRITE is active, so writes and reads go to it.
        service.setActiveCharacteristics(new String[] {service.getCharacteristics()[0]});
        // RecordingGatt records each write as characteristic UUID and hex data; with callbacks not
        // held, each write is confirmed at once and the next goes out.
        ble.write(ADDRESS, service, new byte[] {1, 2});
        ble.write(ADDRESS, service, new byte[] {3});
        assertEquals(List.of(WRITE + " 0102", WRITE + " 03"), RecordingGatt.writes);
        // One write in flight: the next waits until the device confirms the current one.
        RecordingGatt.holdWriteCallbacks = true;
        // With callbacks held, 04 is written and awaits its confirmation, so 05 stays queued and
        // 04 is the last write recorded.
        ble.write(ADDRESS, service, new byte[] {4});
        ble.write(ADDRESS, service, new byte[] {5});
        assertEquals(WRITE + " 04", RecordingGatt.writes.get(RecordingGatt.writes.size() - 1));
        // Reset so later writes are confirmed at once; the manual onCharacteristicWrite with
        // status 0 then confirms 04 and releases 05.
        RecordingGatt.holdWriteCallbacks = false;
        ((ShadowBluetoothGatt) shadowOf(gatt)).getGattCallback().onCharacteristicWrite(gatt, gatt.getService(SERVICE).getCharacteristic(WRITE), 0);
        assertEquals(List.of(WRITE + " 0102", WRITE + " 03", WRITE + " 04", WRITE + " 05"), RecordingGatt.writes);

        listener.events.clear();
        // The value is set on the GATT's own characteristic, so the read reports 07 as a data
        // event.
        gatt.getService(SERVICE).getCharacteristic(WRITE).setValue(new byte[] {7});
        ble.read(ADDRESS, service);
        assertEquals(List.of("data " + SERVICE + " " + WRITE + " 07"), listener.events);

        // Enabling notification writes ENABLE_NOTIFICATION_VALUE to NOTIFY's CCCD descriptor.
        ble.enableNotification(ADDRESS, SERVICE.toString(), NOTIFY.toString(), null);
        BluetoothGattCharacteristic notify = gatt.getService(SERVICE).getCharacteristic(NOTIFY);
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, notify.getDescriptor(CCCD).getValue());
        notify.setValue(new byte[] {9, 9});
        ((ShadowBluetoothGatt) shadowOf(gatt)).getGattCallback().onCharacteristicChanged(gatt, notify, new byte[] {9, 9});
        // The notification arrives through onCharacteristicChanged; it is event 1 because the
        // read's event is 0 and enabling added none.
        assertEquals("data " + SERVICE + " " + NOTIFY + " 0909", listener.events.get(1));

        // changeMTU returns true and the MTU of 92 is reported with status 0 as the next event.
        assertTrue(ble.changeMTU(ADDRESS, 92));
        assertEquals("mtu 92 0", listener.events.get(2));

        listener.events.clear();
        // Disconnecting reports DISCONNECTING then DISCONNECTED and leaves the device not
        // connected.
        ble.disconnect(ADDRESS);
        assertEquals(List.of("state " + ADDRESS + " DISCONNECTING", "state " + ADDRESS + " DISCONNECTED"), listener.events);
        assertTrue(!ble.isDeviceConnected(ADDRESS));
    }

    @Test
    public void bondBroadcastsAndAdapterOff() {
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        // All three broadcasts are sent before one idle, and their events still arrive in order,
        // BOND_NONE as NOT_BONDED.
        int[] states = {BluetoothDevice.BOND_BONDING, BluetoothDevice.BOND_BONDED, BluetoothDevice.BOND_NONE};
        for (int state : states) {
            application.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                    .putExtra(BluetoothDevice.EXTRA_DEVICE, device).putExtra(BluetoothDevice.EXTRA_BOND_STATE, state));
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("bond " + ADDRESS + " BONDING", "bond " + ADDRESS + " BONDED", "bond " + ADDRESS + " NOT_BONDED"), listener.events);

        // A connected device shows what turning the adapter off does to a connection.
        connect();
        listener.events.clear();
        // Adapter STATE_OFF starts disconnecting the connected device; only the first event is
        // asserted.
        application.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("state " + ADDRESS + " DISCONNECTING", listener.events.get(0));
        assertTrue(!ble.isDeviceConnected(ADDRESS));
    }

    @Test
    public void gattErrorStatusesReachTheListeners() {
        BluetoothGatt gatt = connect();
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        android.bluetooth.BluetoothGattCallback callback = ((ShadowBluetoothGatt) shadowOf(gatt)).getGattCallback();
        // The characteristic handed to the callback is a separate copy with WRITE's UUID, not the
        // GATT's own object.
        BluetoothGattCharacteristic characteristic = deviceService().getCharacteristic(WRITE);
        listener.events.clear();

        // Each failing status yields a false writeConfirm and then an error: 5 and 137 map to
        // PENDING_LE_PAIRING, 8 to PENDING_CLASSIC_PAIRING, 13 to INVALID_VALUE_LENGTH, and none
        // ends the connection.
        for (int status : new int[] {5, 137, 8, 13}) {
            callback.onCharacteristicWrite(gatt, characteristic, status);
        }
        assertEquals(List.of("writeConfirm false", "error PENDING_LE_PAIRING 5", "writeConfirm false", "error PENDING_LE_PAIRING 137",
                "writeConfirm false", "error PENDING_CLASSIC_PAIRING 8", "writeConfirm false", "error INVALID_VALUE_LENGTH 13"), listener.events);
        assertTrue(ble.isDeviceConnected(ADDRESS));

        listener.events.clear();
        // 0x3A, 58, is none of those: it is reported as UNKNOWN and the device is disconnected.
        callback.onCharacteristicWrite(gatt, characteristic, 0x3A);
        assertEquals(List.of("writeConfirm false", "error UNKNOWN 58", "state " + ADDRESS + " DISCONNECTING",
                "state " + ADDRESS + " DISCONNECTED"), listener.events);

        // Status 133: two reconnects, then the error is reported.
        connect();
        // GATTs opened so far, so the reconnect attempts can be counted.
        int gatts = shadowOf(device).getBluetoothGatts().size();
        listener.events.clear();
        // Each failure goes to the newest GATT, since every reconnect opens another one.
        for (int attempt = 0; attempt < 3; attempt++) {
            BluetoothGatt current = lastGatt(device);
            ((ShadowBluetoothGatt) shadowOf(current)).getGattCallback()
                    .onConnectionStateChange(current, 133, BluetoothProfile.STATE_DISCONNECTED);
        }
        // Three failures with 133 open two more GATTs: the first two are retried with CONNECTING
        // each, the third reports UNKNOWN_ERROR.
        assertEquals(gatts + 2, shadowOf(device).getBluetoothGatts().size());
        assertEquals(List.of("state " + ADDRESS + " CONNECTING", "state " + ADDRESS + " CONNECTING",
                "state " + ADDRESS + " UNKNOWN_ERROR"), listener.events);
    }
}
