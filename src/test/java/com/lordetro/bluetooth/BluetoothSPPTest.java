/*
 * Tests BluetoothSPP against Robolectric's adapter, device and socket shadows, with
 * RecordingListener collecting events as strings. Work BluetoothSPP does on its own threads is
 * waited for with listener.await and a time limit, while each broadcast is followed by idling the
 * main looper so its receivers have run. The tests cover paired devices, the RFCOMM data path in
 * both directions and its teardown, discovery with name filters, and bond changes.
 */
package com.lordetro.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;
import android.os.ParcelUuid;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class BluetoothSPPTest {
    private static final String ADDRESS = "00:11:22:33:44:55";
    /**
     * The UUID the devices here offer; event strings print it in this lower-case form.
     */
    private static final ParcelUuid SPP = ParcelUuid.fromString("00001101-0000-1000-8000-00805f9b34fb");

    private Application application;
    private BluetoothAdapter adapter;
    private BluetoothSPP spp;
    private final RecordingListener listener = new RecordingListener();

    @Before
    public void setUp() {
        // Clears the static singleton so each test's BluetoothSPP starts without listeners or
        // connections from earlier tests.
        ReflectionHelpers.setStaticField(BluetoothSPP.class, "instance", null);
        application = RuntimeEnvironment.getApplication();
        adapter = BluetoothLETest.adapter();
        shadowOf(adapter).setEnabled(true);
        spp = BluetoothSPP.getInstance(application);
        // Runs whatever creating BluetoothSPP posted to the main looper before the listener is
        // registered, so none of it is recorded.
        shadowOf(Looper.getMainLooper()).idle();
        spp.registerBluetoothListener(listener);
    }

    private BluetoothDevice device(String address, String name, int deviceClass, ParcelUuid... uuids) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        // No UUIDs given leaves the device with null UUIDs rather than an empty array.
        shadowOf(device).setUuids(uuids.length == 0 ? null : uuids);
        // BluetoothClass is built by reflection from the int class value; 0 is used for plain
        // devices.
        shadowOf(device).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class, ClassParameter.from(int.class, deviceClass)));
        return device;
    }

    private void broadcast(Intent intent) {
        // Sending only queues the broadcast; idling the main looper delivers it before the next
        // step.
        application.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pairedDevicesAndLookupByAddress() throws Exception {
        BluetoothDevice headset = device(ADDRESS, "Headset", 0, SPP);
        BluetoothDevice other = device("00:11:22:33:44:66", "Other", 0);
        shadowOf(adapter).setBondedDevices(Set.of(headset, other));

        // Paired devices are the adapter's bonded devices, compared as a set since their order is
        // not fixed.
        assertEquals(Set.of(headset, other), Set.of(spp.getPairedDevices()));
        // Lookup by address ignores letter case, and for a paired device it also reports the
        // device's services later, hence the await.
        assertEquals(headset, spp.getDeviceForAddress(ADDRESS.toLowerCase()));
        listener.await("services " + ADDRESS + " 1", 2000);
        assertEquals(SPP.toString(), listener.lastServices[0].getServiceUUID());
        // An address that is not paired gives null.
        assertNull(spp.getDeviceForAddress("00:11:22:33:44:77"));
    }

    /** A paired headset whose SPP service has been looked up; its socket, the device's end. */
    private BluetoothSocket pairedHeadsetSocket() throws Exception {
        BluetoothDevice headset = device(ADDRESS, "Headset", 0, SPP);
        shadowOf(adapter).setBondedDevices(Set.of(headset));
        spp.getDeviceForAddress(ADDRESS);
        // Waits for the service report so the caller can take the service from
        // listener.lastServices.
        listener.await("services " + ADDRESS + " 1", 2000);
        return headset.createRfcommSocketToServiceRecord(SPP.getUuid());
    }

    @Test
    public void rfcommConnectionCarriesDataBothWays() throws Exception {
        BluetoothSocket socket = pairedHeadsetSocket();
        BluetoothService service = listener.lastServices[0];

        // A connect without a service comes first; its events are cleared so only the second
        // connect's are awaited.
        spp.connect(ADDRESS, null, false);
        listener.events.clear();
        spp.connect(ADDRESS, service, false);
        listener.await("state " + ADDRESS + " CONNECTED", 2000);
        shadowOf(socket).getInputStreamFeeder().write(new byte[] {1, 2, 3});
        // Bytes fed into the device's end arrive as one data event for the service.
        listener.await("data " + SPP + " null 010203", 2000);

        spp.write(ADDRESS, service, new byte[] {4, 5});
        spp.write(ADDRESS, service, new byte[] {6});
        byte[] written = new byte[3];
        // A single read may return fewer bytes, so the loop reads until all three are in; the two
        // writes arrive as one stream 4, 5, 6.
        for (int read = 0; read < 3; ) read += shadowOf(socket).getOutputStreamSink().read(written, read, 3 - read);
        assertArrayEquals(new byte[] {4, 5, 6}, written);

        listener.events.clear();
        spp.disconnect(ADDRESS);
        // The reader thread, ended by the close, tears the address down once more.
        Thread.sleep(200);
        // Only the first and last events are fixed; the events between them are left unchecked.
        assertEquals("state " + ADDRESS + " DISCONNECTING", listener.events.get(0));
        assertEquals("state " + ADDRESS + " DISCONNECTED", listener.events.get(listener.events.size() - 1));

        // Robolectric hands out one socket per device, now closed: its connect() fails.
        listener.events.clear();
        spp.connect(ADDRESS, service, false);
        listener.await("state " + ADDRESS + " DISCONNECTED", 2000);
        // A failed connect reports CONNECTING and then tears down with DISCONNECTING and
        // DISCONNECTED.
        assertEquals(List.of("state " + ADDRESS + " CONNECTING", "state " + ADDRESS + " DISCONNECTING", "state " + ADDRESS + " DISCONNECTED"),
                listener.events);
    }

    @Test
    public void theDeviceClosingItsEndEndsTheConnection() throws Exception {
        BluetoothSocket socket = pairedHeadsetSocket();
        spp.connect(ADDRESS, listener.lastServices[0], false);
        listener.await("state " + ADDRESS + " CONNECTED", 2000);
        listener.events.clear();

        // Closing the feeder ends the stream BluetoothSPP reads from, and the connection ends with
        // the same two events as a disconnect.
        shadowOf(socket).getInputStreamFeeder().close();
        listener.await("state " + ADDRESS + " DISCONNECTED", 2000);
        assertEquals(List.of("state " + ADDRESS + " DISCONNECTING", "state " + ADDRESS + " DISCONNECTED"), listener.events);
    }

    @Test
    public void discoveryReportsFilteredDevicesAndAsksHeadsetsWithoutUuidsForTheirServices() throws Exception {
        // Two name-only filters; a device passes if its name matches either.
        spp.setScanFilters(new ScanFilter[] {new ScanFilter("Headset X"), new ScanFilter("Headset Y")});
        BluetoothDevice found = device(ADDRESS, "Headset X", 0, SPP);
        BluetoothDevice dropped = device("00:11:22:33:44:66", "Other", 0, SPP);
        // The headphones have no UUIDs yet but a headphones device class, and their SDP fetch is
        // set to succeed.
        BluetoothDevice headphones = device("00:11:22:33:44:77", "Headset Y", BluetoothClass.Device.AUDIO_VIDEO_HEADPHONES);
        shadowOf(headphones).setFetchUuidsWithSdpResult(true);

        broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        broadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        broadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, dropped));
        broadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, headphones));
        broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        // At discovery's end the matching headset is found with RSSI -1 and its one service
        // reported, Other is dropped by name, and scanComplete has not come yet.
        assertEquals(List.of("found " + ADDRESS + " -1 [" + SPP + "]", "services " + ADDRESS + " 1"), listener.events);
        // Instead, exactly one SDP fetch was started for the headphones.
        assertEquals(1, shadowOf(headphones).getFetchUuidsWithSdpCount());

        // The headphones answer the service discovery.
        shadowOf(headphones).setUuids(new ParcelUuid[] {SPP});
        // The answer arrives as ACTION_UUID; only then are the headphones found, and scanComplete
        // comes last.
        broadcast(new Intent(BluetoothDevice.ACTION_UUID).putExtra(BluetoothDevice.EXTRA_DEVICE, headphones)
                .putExtra(BluetoothDevice.EXTRA_UUID, new ParcelUuid[] {SPP}));
        String address = headphones.getAddress();
        // subList skips the two events already checked; the headphones' services are reported on
        // both sides of their found event.
        assertEquals(List.of("services " + address + " 1", "found " + address + " -1 [" + SPP + "]", "services " + address + " 1", "scanComplete"),
                listener.events.subList(2, listener.events.size()));

        listener.events.clear();
        // With nothing found and nothing pending, finishing discovery reports only scanComplete.
        broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        assertEquals(List.of("scanComplete"), listener.events);
    }

    @Test
    public void bondBroadcasts() {
        BluetoothDevice headset = device(ADDRESS, "Headset", 0);
        for (int state : new int[] {BluetoothDevice.BOND_BONDING, BluetoothDevice.BOND_BONDED, BluetoothDevice.BOND_NONE}) {
            broadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                    .putExtra(BluetoothDevice.EXTRA_DEVICE, headset).putExtra(BluetoothDevice.EXTRA_BOND_STATE, state));
        }
        // The same bond mapping as BluetoothLE's: BOND_NONE reads NOT_BONDED.
        assertEquals(List.of("bond " + ADDRESS + " BONDING", "bond " + ADDRESS + " BONDED", "bond " + ADDRESS + " NOT_BONDED"), listener.events);
    }
}
