/*
 * Bluetooth operations mostly keyed by a device address string: scanning with filters, connecting,
 * changing the MTU, service discovery, enabling notifications, reads and writes. connect, write
 * and read also take a BluetoothService, and BluetoothListener objects can be registered and
 * unregistered.
 */
package com.lordetro.bluetooth;

import android.bluetooth.BluetoothDevice;

public interface SimpleBluetooth {

	public abstract void scan();


	public abstract void registerBluetoothListener(BluetoothListener listener);

	public abstract void unregisterBluetoothListener(BluetoothListener listener);

	public abstract void disconnect(String address);

	public abstract void connect(String address, BluetoothService service);

	public abstract boolean changeMTU(String address, int maxMTU);

	public abstract void getServicesFromDevice(BluetoothDevice device);

	public abstract void enableNotification(String address, String serviceUUID, String characteristicUUID);

	public abstract void write(String address, BluetoothService service, byte[] data);

	public abstract void read(String address, BluetoothService service);

	public abstract BluetoothDevice getDeviceForAddress(String adress);

	public abstract void setScanFilters(ScanFilter[] filters);


}
