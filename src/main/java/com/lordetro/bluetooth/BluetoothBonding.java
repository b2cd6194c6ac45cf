/*
 * Names three bonding states: not bonded, bonding, and bonded.
 */
package com.lordetro.bluetooth;

public enum BluetoothBonding {
    NOT_BONDED,
    BONDING,
    BONDED
}
