/*
 * Implementations are added and removed through BluetoothInterface's register and unregister
 * calls, and scan, connection, bonding, data, MTU and error events reach them as these calls, most
 * naming the BluetoothDevice they concern.
 */
package com.lordetro.bluetooth

import android.bluetooth.BluetoothDevice
import android.util.SparseArray

/**
 * Callbacks of BluetoothLE and BluetoothSPP.
 */
interface BluetoothListener {
    /**
     * A null device with an empty list signals a failed scan.
     */
    fun onDeviceFound(
        device: BluetoothDevice?,
        rssi: Int,
        serviceUuidList: ArrayList<String>,
        manufacturerSpecificData: SparseArray<ByteArray>?,
        serviceData: Map<String, ByteArray>?,
        advertisingSetId: Int?,
        advertisingDataMap: Map<Int, ByteArray>?
    )

    fun onClassicDevicesConnected(devices: Array<BluetoothDevice>)

    fun onScanComplete()

    /**
     * status is passed on as the stack gave it; the LE tests expect 5 and 137 both as
     * PENDING_LE_PAIRING.
     */
    fun onBluetoothError(device: BluetoothDevice, error: BluetoothError, status: Int)

    fun onConnectionStateChange(device: BluetoothDevice, state: ConnectionState)

    /**
     * characteristicUUID and characteristicInstanceId are null for Bluetooth Classic.
     */
    fun onDataReceived(device: BluetoothDevice, serviceUUID: String, characteristicUUID: String?, characteristicInstanceId: Int?, data: ByteArray)

    /**
     * Names no device; in the LE tests a false confirmation comes just before each reported write
     * error.
     */
    fun onWriteConfirm(success: Boolean)

    fun onServicesDiscovered(device: BluetoothDevice, service: Array<BluetoothService>)

    fun onMtuChanged(device: BluetoothDevice, mtuSize: Int, status: Int)

    fun onBluetoothBondChanged(device: BluetoothDevice, bondingStatus: BluetoothBonding)
}
