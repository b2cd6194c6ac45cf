package com.lordetro.bluetooth

import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanResult
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import java.util.Locale

/**
 * Receives the results of BluetoothLE's background scan, sent by the Bluetooth stack through the
 * scan's PendingIntent, and hands each one to BluetoothLE's listeners.
 */
class BackgroundScanBroadcastReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A broadcast without a result list is ignored, as is one that arrives while getInstance
        // gives null.
        val results = intent.getParcelableArrayListExtra<ScanResult>(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT) ?: return
        val bluetooth = BluetoothLE.getInstance(context.applicationContext) ?: return
        results.forEach { result ->
            val uuids = ArrayList<String>()
            // Lowercased with the root locale, so the strings listeners compare against do not
            // depend on the device language.
            result.scanRecord?.serviceUuids?.forEach { uuids.add(it.toString().lowercase(Locale.ROOT)) }
            bluetooth.fireOnDeviceFound(result.device, result.rssi, uuids, result.scanRecord?.manufacturerSpecificData)
        }
    }
}
