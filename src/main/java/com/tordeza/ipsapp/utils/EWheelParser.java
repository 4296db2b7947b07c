/*
 * Turns the first four bytes of a speed characteristic into a comma-separated string of unsigned
 * values.
 */
package com.tordeza.ipsapp.utils;

import android.bluetooth.BluetoothGattCharacteristic;

public class EWheelParser {

    public static String getSpeedValue(BluetoothGattCharacteristic characteristic) {
        int msgR = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
        int msgL = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 1);
        int rpmR = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 2);
        int rpmL = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 3);
        // For example, bytes 1, 2, 200, 10 give "1,2,200,10"; a value shorter than four bytes
        // makes getIntValue return null, and unboxing it throws.
        return msgR + "," + msgL + "," + rpmR + "," + rpmL;
    }
}
