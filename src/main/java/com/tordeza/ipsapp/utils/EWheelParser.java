package com.tordeza.ipsapp.utils;

import android.bluetooth.BluetoothGattCharacteristic;

public class EWheelParser {

    public static String getSpeedValue(BluetoothGattCharacteristic characteistics) {
        int msgR = characteistics.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
        int msgL = characteistics.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 1);
        int rpmR = characteistics.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 2);
        int rpmL = characteistics.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 3);
        return String.valueOf(msgR + "," + msgL + "," + rpmR + "," + rpmL);
    }
}
