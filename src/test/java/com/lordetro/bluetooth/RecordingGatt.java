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
 * it came.
 */
@Implements(BluetoothGatt.class)
public class RecordingGatt extends ShadowBluetoothGatt {
    public static final List<String> writes = Collections.synchronizedList(new ArrayList<>());
    public static final List<Long> writeTimes = Collections.synchronizedList(new ArrayList<>());

    @Implementation
    @Override
    protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        writes.add(characteristic.getUuid() + " " + RecordingListener.hex(characteristic.getValue()));
        writeTimes.add(System.currentTimeMillis());
        return super.writeCharacteristic(characteristic);
    }
}
