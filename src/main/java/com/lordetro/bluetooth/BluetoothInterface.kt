package com.lordetro.bluetooth

import android.bluetooth.BluetoothDevice

/**
 * What BluetoothLE and BluetoothSPP both offer. Devices are addressed by their MAC address.
 */
interface BluetoothInterface {
    fun isBluetoothAvailable(): Boolean

    fun getPairedDevices(): Array<out BluetoothDevice>?

    /**
     * Filters apply to subsequent scans.
     */
    fun setScanFilters(scanFilters: Array<ScanFilter>)

    /**
     * Scans for timeout ms, then reports onScanComplete; 0 or less scans until stopped.
     */
    fun scan(timeout: Int = DEFAULT_SCAN_TIMEOUT)

    /**
     * For BluetoothLE, results arrive as broadcasts that BackgroundScanBroadcastReceiver passes on
     * to the listeners' onDeviceFound.
     */
    fun scanInBackground(scanMode: Int)

    fun stopBackgroundScan()

    fun connect(macAddress: String, service: BluetoothService?, withTimeout: Boolean)

    fun disconnect(macAddress: String)

    fun getDeviceForAddress(macAddress: String): BluetoothDevice?

    fun getServicesFromDevice(device: BluetoothDevice)

    /**
     * Returns whether the MTU change request was issued.
     */
    fun changeMTU(macAddress: String, mtu: Int): Boolean

    /**
     * A non-null instanceId picks the characteristic, otherwise its UUID does.
     */
    fun enableNotification(macAddress: String, service: String, characteristic: String, instanceId: Int?)

    fun clearGattCache(macAddress: String)

    /**
     * Reads and writes go to the service's active characteristics (see BluetoothService).
     */
    fun read(macAddress: String, service: BluetoothService)

    fun write(macAddress: String, service: BluetoothService, data: ByteArray)

    fun registerBluetoothListener(bluetoothListener: BluetoothListener)

    fun unregisterBluetoothListener(bluetoothListener: BluetoothListener)

    /**
     * Java callers get no default argument for scan and must pass the timeout. 10000 ms is 10 s.
     */
    companion object {
        /** Default scan duration in ms. */
        const val DEFAULT_SCAN_TIMEOUT = 10000
    }
}
