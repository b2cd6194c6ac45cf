package com.lordetro.bluetooth

/**
 * One queued characteristic write.
 */
class Message(val data: ByteArray, val characteristicUUID: String, val serviceUUID: String, val macAddress: String)
