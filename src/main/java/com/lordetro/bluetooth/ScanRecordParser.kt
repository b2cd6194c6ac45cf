package com.lordetro.bluetooth

import android.bluetooth.le.ScanRecord

object ScanRecordParser {
    /**
     * Splits the raw advertising data into its structures (length, AD type, data) and maps each
     * AD type to its data. Parsing stops at a zero length or a structure that runs past the end.
     */
    @JvmStatic
    fun parseScanRecord(scanRecord: ScanRecord?): Map<Int, ByteArray>? {
        val bytes = scanRecord?.bytes ?: return null
        val structures = HashMap<Int, ByteArray>()
        var index = 0
        while (index < bytes.size) {
            val length = bytes[index].toInt() and 0xFF
            // length counts the type byte plus the data, so a structure ends at index + length.
            // For example, length 3 at index 0 covers bytes 1..3.
            if (length == 0 || index + length >= bytes.size) break
            val type = bytes[index + 1].toInt() and 0xFF
            // If an AD type repeats, only the data of its last structure is kept.
            structures[type] = bytes.copyOfRange(index + 2, index + 1 + length)
            index += length + 1
        }
        return structures
    }
}
