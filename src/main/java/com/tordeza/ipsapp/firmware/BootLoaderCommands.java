package com.tordeza.ipsapp.firmware;

/**
 * Builds the bootloader's command packets: start byte, command, data length (2 bytes,
 * little-endian), the data, a 2-byte little-endian checksum and the end byte.
 */
public class BootLoaderCommands {

    static final byte PACKET_START = 0x01;
    static final byte PACKET_END = 0x17;

    /**
     * The data are the first dataLength bytes of: arrayId, the row's number (2 bytes,
     * little-endian), the row's bytes. The checksum is the 16-bit two's complement of the sum of
     * every byte from the start byte to the last data byte.
     */
    public static byte[] createCommandPacket(int command, int dataLength, int arrayId, CyadRow row) {
        byte[] packet = new byte[dataLength + 7];
        packet[0] = PACKET_START;
        packet[1] = (byte) command;
        packet[2] = (byte) dataLength;
        packet[3] = (byte) (dataLength >> 8);
        for (int i = 0; i < dataLength; i++) {
            if (i == 0) {
                packet[4] = (byte) arrayId;
            } else if (i == 1) {
                packet[5] = (byte) row.RowNumber;
            } else if (i == 2) {
                packet[6] = (byte) (row.RowNumber >> 8);
            } else {
                packet[4 + i] = row.Bytes[i - 3];
            }
        }
        int sum = 0;
        for (int i = 0; i < dataLength + 4; i++) {
            sum += packet[i] & 0xff;
        }
        int checksum = (-sum) & 0xffff;
        packet[dataLength + 4] = (byte) checksum;
        packet[dataLength + 5] = (byte) (checksum >> 8);
        packet[dataLength + 6] = PACKET_END;
        return packet;
    }
}
