/*
 * Enumerates connection states: progress, error, timeout, pairing, disconnect causes and disabled
 * Bluetooth. Listeners compare them by identity.
 */
package com.lordetro.bluetooth;

public enum ConnectionState {
    CONNECTED,
    CONNECTING,
    DISCONNECTING,
    DISCONNECTED,
    CONNECTION_ERROR,
    CONNECTION_TIMEOUT,
    PENDING_LE_PAIRING,
    PENDING_CLASSIC_PAIRING,
    REMOTE_DISCONNECT,
    LOST_CONNECTION,
    CHECK_CONNECTION,
    BLUETOOTH_DISABLED,
    UNKNOWN_ERROR
}
