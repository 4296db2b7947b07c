/*
 * Decodes one hex-text row after skipping its first character: 2 digits of array id, 4 of row
 * number, 4 of data length, then that many byte pairs and a closing 2-digit checksum.
 */
package com.tordeza.ipsapp.firmware;

public class CyadRow {

    int ArrayId;
    int RowNumber;
    int DataLength;
    byte[] Bytes;
    int ChecksumData;

    public CyadRow(String input) {
        this.ArrayId = Integer.parseInt(input.substring(1,3),16);

        this.RowNumber = Integer.parseInt(input.substring(3,7),16);
        this.DataLength = Integer.parseInt(input.substring(7,11),16);
        String data = input.substring(11,input.length()-2);
        this.Bytes = new byte[this.DataLength];
        // E.g. ":0000120002ABCD5F" gives row 18, length 2, bytes 0xAB 0xCD and checksum 0x5F.
        for (int i=0,j=0; i<this.DataLength; i++,j+=2) {
            this.Bytes[i] = (byte)Integer.parseInt(data.substring(j,j+2),16);
        }
        this.ChecksumData =  Integer.parseInt(input.substring(input.length()-2),16);
    }
}
