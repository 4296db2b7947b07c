/*
 * Loads a text firmware image from a string or a file: the first line is a header cut into silicon
 * id, revision and checksum type, and each later line becomes one CyadRow.
 */
package com.tordeza.ipsapp.firmware;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

public class CyadParser {

    String SiliconId;
    String SiliconRev;
    String ChecksumType;

    ArrayList<CyadRow> Rows;

    public CyadParser(String cyad){
        this.parse(cyad);
    }

    public CyadParser(File file) throws IOException {
        StringBuilder text = new StringBuilder();

        try (BufferedReader br = new BufferedReader(new FileReader(file))) {
            String line;
           while ((line = br.readLine()) != null) {
                text.append(line+"\n");
            }
        }
        this.parse(text.toString());
    }

    void parse(String input){

        // The header line needs at least 12 characters or substring throws; split drops trailing
        // empty strings, so a final newline adds no empty row.
        String[] lines = input.split("\n");

        String header = lines[0];
        SiliconId = header.substring(0,8);
        SiliconRev = header.substring(8,10);
        ChecksumType = header.substring(10,12);

        Rows = new ArrayList<CyadRow>();

        for (int i=1; i<lines.length; i++)
        {
            Rows.add(new CyadRow(lines[i]));
        }
    }
}
