/*
 * Unit checks for the helpers that decode wheel data, run under Robolectric for the Android
 * characteristic and application classes. They cover a characteristic value as text; little-endian
 * numbers, versions, padding and a one-byte sum in Utils; and VehicleInfo's fixed-length packet.
 */
package com.tordeza.ipsapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothGattCharacteristic;

import com.tordeza.ipsapp.utils.EWheelParser;
import com.tordeza.ipsapp.utils.Utils;
import com.tordeza.ipsapp.utils.VehicleInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

    @Test
    public void speedValueAndApplicationStores() {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(UUID.randomUUID(), 0, 0);
        c.setValue(new byte[]{1, 2, (byte) 200, 4});
        // Bytes print as unsigned values, so (byte) 200, held as -56, shows as 200.
        assertEquals("1,2,200,4", EWheelParser.getSpeedValue(c));

        IPSApplication app = (IPSApplication) RuntimeEnvironment.getApplication();
        assertTrue(app.getGattServiceData().isEmpty() && app.getGattServiceMasterData().isEmpty());
        assertNull(app.getGattCharacteristics());
    }

    @Test
    public void utilsDecodeLittleEndianValuesVersionsAndSums() {
        // A leading 9 shifts the float to offset 1, so the offset form is checked against the
        // copied four bytes.
        byte[] data = ByteBuffer.allocate(5).order(ByteOrder.LITTLE_ENDIAN).put((byte) 9).putFloat(3.25f).array();
        assertEquals(3.25f, Utils.getFloat(data, 1), 0);
        assertEquals(3.25f, Utils.getFloat(Arrays.copyOfRange(data, 1, 5)), 0);
        // From offset 1 the bytes 2, 1 read little-endian as 0x0102.
        assertEquals(0x0102, Utils.getShort(new byte[]{0, 2, 1}, 1));
        assertEquals("1.2.0.255", Utils.getVersion(new byte[]{9, 1, 2, 0, (byte) 255}, 1, 4));
        assertArrayEquals(new byte[]{1, 2, 0}, Utils.fillBytes(new byte[]{1, 2}, 3));
        assertArrayEquals(new byte[]{1, 2}, Utils.fillBytes(new byte[]{1, 2, 3}, 2));
        // 200 + 100 = 300, and 300 mod 256 = 44.
        assertEquals(44, Utils.checkSum(new byte[]{(byte) 200, 100}));
        Locale locale = Locale.getDefault();
        // German formatting uses a decimal comma, yet the string must keep a dot and two decimals;
        // the finally block restores the locale for later tests.
        Locale.setDefault(Locale.GERMANY);
        try {
            assertEquals("66.40", Utils.getFloatString(66.4f));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void vehicleInfoReadsAFullPacketAndLeavesAShortOneEmpty() {
        // The packet holds the type padded to 20 characters, a 13-character serial and four
        // version bytes, then the battery watt-hours as a little-endian short and the cell count.
        byte[] packet = ByteBuffer.allocate(VehicleInfo.PACKAGE_LENGTH).order(ByteOrder.LITTLE_ENDIAN)
                .put(String.format("%-20s%s", "Type X", "SN0000000001Z").getBytes())
                .put(new byte[]{1, 0, 3, (byte) 200}).putShort((short) 680).put((byte) 20).array();
        VehicleInfo info = new VehicleInfo(packet);
        assertEquals("Type X", info.VehicleType);
        assertEquals("SN0000000001Z", info.SN);
        assertEquals("1.0.3.200", info.BLEVersion);
        assertEquals(680, info.BattaryWH);
        assertEquals(20, info.BattaryCells);

        // One byte short, the packet is not read, so its fields keep null and 0.
        VehicleInfo shortInfo = new VehicleInfo(Arrays.copyOf(packet, VehicleInfo.PACKAGE_LENGTH - 1));
        assertNull(shortInfo.VehicleType);
        assertEquals(0, shortInfo.BattaryCells);
    }
}
