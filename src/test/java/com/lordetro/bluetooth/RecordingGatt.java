package com.lordetro.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Robolectric's GATT, which also keeps every characteristic write the device gets, with the time
 * it came. With holdWriteCallbacks set, a write stays unconfirmed until the test delivers
 * onCharacteristicWrite, as on a phone, where the confirmation comes later.
 */
@Implements(BluetoothGatt.class)
public class RecordingGatt extends ShadowBluetoothGatt {
    /**
     * Writes come from BluetoothLE's handler thread while the test reads these lists, hence the
     * synchronized lists.
     */
    public static final List<String> writes = Collections.synchronizedList(new ArrayList<>());
    public static final List<Long> writeTimes = Collections.synchronizedList(new ArrayList<>());
    public static boolean holdWriteCallbacks;

    @Implementation
    @Override
    protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        writes.add(characteristic.getUuid() + " " + RecordingListener.hex(characteristic.getValue()));
        writeTimes.add(System.currentTimeMillis());
        // Returning true without calling super accepts the write but never calls
        // onCharacteristicWrite.
        if (holdWriteCallbacks) return true;
        return super.writeCharacteristic(characteristic);
    }
}
