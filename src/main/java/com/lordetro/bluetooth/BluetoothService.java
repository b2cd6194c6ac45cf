package com.lordetro.bluetooth;

/**
 * A service of a device. For Bluetooth LE its characteristics are BleCharacteristic JSON, and
 * reads and writes go to the active ones.
 */
public interface BluetoothService {
    String getServiceUUID();

    String[] getCharacteristics();

    /**
     * Reads and writes use these entries rather than every entry of getCharacteristics.
     */
    String[] getActiveCharacteristics();

    /**
     * Entries are BleCharacteristic JSON or bare characteristic UUIDs.
     */
    void setActiveCharacteristics(String[] activeCharacteristics);
}
