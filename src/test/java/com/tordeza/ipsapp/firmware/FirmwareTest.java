/*
 * Checks, with no Android or device involved, how CyadParser splits a .cyacd text into header
 * fields and CyadRows, and how BootLoaderCommands frames a command packet.
 */
package com.tordeza.ipsapp.firmware;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FirmwareTest {

    @Test
    public void cyacdTextGivesTheHeaderAndEachRow() {
        // The header "1E9602AA0100" splits into an 8-character silicon id, "01" and "00". The line
        // ":000102000301FF7F7B" gives array id 00, row 0102, length 0003, data 01FF7F and checksum
        // 7B.
        CyadParser cyad = new CyadParser("1E9602AA0100\n:000102000301FF7F7B\n:010000000100FE");
        assertEquals("1E9602AA", cyad.SiliconId);
        assertEquals("01", cyad.SiliconRev);
        assertEquals("00", cyad.ChecksumType);
        assertEquals(2, cyad.Rows.size());
        CyadRow row = cyad.Rows.get(0);
        assertEquals(0, row.ArrayId);
        assertEquals(0x0102, row.RowNumber);
        assertEquals(3, row.DataLength);
        assertArrayEquals(new byte[]{1, (byte) 0xff, 0x7f}, row.Bytes);
        assertEquals(0x7b, row.ChecksumData);
        assertEquals(1, cyad.Rows.get(1).ArrayId);
    }

    @Test
    public void bootloaderPacketsCarryTheirDataChecksumAndEnd() {
        CyadRow row = new CyadRow(":000102000301FF7F7B");
        // start, command, length, array id, row (little-endian), data, checksum (little-endian), end
        int sum = 1 + 0x39 + 6 + 0 + 0x02 + 0x01 + 1 + 0xff + 0x7f;
        assertArrayEquals(new byte[]{1, 0x39, 6, 0, 0, 2, 1, 1, (byte) 0xff, 0x7f, (byte) -sum, (byte) (-sum >> 8), 0x17},
                BootLoaderCommands.createCommandPacket(0x39, 6, 0, row));
        // Length 3 sends only the array id 5 and the row. The sum 1 + 0x3a + 3 + 5 + 2 + 1 = 70
        // gives the checksum -70 = 0xffba, sent as bytes ba ff.
        assertArrayEquals(new byte[]{1, 0x3a, 3, 0, 5, 2, 1, (byte) 0xba, (byte) 0xff, 0x17},
                BootLoaderCommands.createCommandPacket(0x3a, 3, 5, row));
        assertArrayEquals(new byte[]{1, 0x38, 0, 0, (byte) 0xc7, (byte) 0xff, 0x17},
                BootLoaderCommands.createCommandPacket(0x38, 0, 0, null));
    }
}
