/*
 * Decodes a 40-byte vehicle-info packet into type, serial number, version, battery capacity and
 * cell count.
 */
package com.tordeza.ipsapp.utils;

import java.io.Serializable;

public class VehicleInfo implements Serializable{

    public static final int PACKAGE_LENGTH = 40;
    public String VehicleType;
    public String SN;
    public String BLEVersion;
    public short BattaryWH;
    public byte BattaryCells;

    public VehicleInfo() {
    }

    public VehicleInfo(byte[] data) {
        // A shorter array leaves every field null or zero; the reads below end at byte 39, the
        // last of the 40.
        if (data.length >= PACKAGE_LENGTH) {
            char[] chars = Utils.getChars(data);
            // The type occupies the first 20 characters with padding trimmed; the serial number
            // takes the next 13 untrimmed.
            VehicleType = String.copyValueOf(chars, 0, 20).trim();
            SN = String.copyValueOf(chars, 20, 13);
            BLEVersion = Utils.getVersion(data, 33, 4);
            BattaryWH = Utils.getShort(data, 37);
            BattaryCells = data[39];
        }
    }
}
