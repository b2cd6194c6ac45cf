/*
 * Enumerates Bluetooth failure kinds, from pending pairing to failed discovery.
 */
package com.lordetro.bluetooth;

public enum BluetoothError {
    UNKNOWN,
    PENDING_LE_PAIRING,
    PENDING_CLASSIC_PAIRING,
    INVALID_VALUE_LENGTH,
    DISCOVERY_FAILED
}
