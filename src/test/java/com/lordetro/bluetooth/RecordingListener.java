/*
 * Collects every BluetoothListener callback as one text line in a synchronized list, so a test can
 * compare the sequence or wait on a line with await, whatever thread the callback runs on. The
 * latest services, service data and advertising data are also kept in volatile fields for tests
 * that need more than the text. The static hex helper also formats the values RecordingGatt
 * records, so written and received bytes read alike in assertions.
 */
package com.lordetro.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Records each callback as one line of text, in order, from whichever thread it comes.
 */
public class RecordingListener implements BluetoothListener {
    /**
     * Synchronized because callbacks come on threads other than the test's; add and contains both
     * lock the list, so await sees each added line.
     */
    public final List<String> events = Collections.synchronizedList(new ArrayList<>());
    public volatile BluetoothService[] lastServices;
    public volatile Map<String, byte[]> lastServiceData;
    public volatile Map<Integer, byte[]> lastAdvertisingData;

    /**
     * Lowercase, two digits per byte, no separator: {0x0A, (byte) 0x86} gives "0a86", as %x prints
     * a negative byte as its unsigned value. An empty array gives "", and a null array throws in
     * the loop.
     */
    public static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) text.append(String.format("%02x", b));
        return text.toString();
    }

    /** Waits up to timeoutMs for the event and fails if it does not come. */
    public void await(String event, long timeoutMs) throws InterruptedException {
        // Polls every 10 ms, and the deadline is checked only after a miss, so an event already
        // recorded returns at once even with timeoutMs 0. The failure message lists every recorded
        // event.
        long end = System.currentTimeMillis() + timeoutMs;
        while (!events.contains(event)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("no " + event + " in " + events);
            Thread.sleep(10);
        }
    }

    @Override
    public void onDeviceFound(BluetoothDevice device, int rssi, ArrayList<String> serviceUuidList, SparseArray<byte[]> manufacturerSpecificData,
                              Map<String, byte[]> serviceData, Integer advertisingSetId, Map<Integer, byte[]> advertisingDataMap) {
        lastServiceData = serviceData;
        lastAdvertisingData = advertisingDataMap;
        // A null device is written as "found null ..." rather than failing; the other callbacks
        // call getAddress directly. The UUID list is printed with its toString, in brackets.
        events.add("found " + (device == null ? null : device.getAddress()) + " " + rssi + " " + serviceUuidList);
    }

    @Override
    public void onClassicDevicesConnected(BluetoothDevice[] devices) {
        events.add("classic " + devices.length);
    }

    @Override
    public void onScanComplete() {
        events.add("scanComplete");
    }

    @Override
    public void onBluetoothError(BluetoothDevice device, BluetoothError error, int status) {
        events.add("error " + error + " " + status);
    }

    @Override
    public void onConnectionStateChange(BluetoothDevice device, ConnectionState state) {
        events.add("state " + device.getAddress() + " " + state);
    }

    @Override
    public void onDataReceived(BluetoothDevice device, String serviceUUID, String characteristicUUID, Integer characteristicInstanceId, byte[] data) {
        events.add("data " + serviceUUID + " " + characteristicUUID + " " + hex(data));
    }

    @Override
    public void onWriteConfirm(boolean success) {
        events.add("writeConfirm " + success);
    }

    @Override
    public void onServicesDiscovered(BluetoothDevice device, BluetoothService[] services) {
        lastServices = services;
        events.add("services " + device.getAddress() + " " + services.length);
    }

    @Override
    public void onMtuChanged(BluetoothDevice device, int mtuSize, int status) {
        events.add("mtu " + mtuSize + " " + status);
    }

    @Override
    public void onBluetoothBondChanged(BluetoothDevice device, BluetoothBonding bondingStatus) {
        events.add("bond " + device.getAddress() + " " + bondingStatus);
    }
}
