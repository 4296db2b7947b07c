package com.tordeza.ipsapp.backgroundservices;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

/**
 * Receives what BLEService hears from the wheel: reads and notifications, finished writes,
 * descriptor reads and writes, and the loss of the connection.
 */
public interface CharacteristicManagerListener {
    void didUpdateValueForCharacteristic(BluetoothGattCharacteristic characteristic);

    void didWriteValueForCharacteristic(BluetoothGattCharacteristic characteristic);

    void didUpdateValueForDescriptor(BluetoothGattDescriptor descriptor);

    void didWriteValueForDescriptor(BluetoothGattDescriptor descriptor);

    void disconnectPeripheral();
}
