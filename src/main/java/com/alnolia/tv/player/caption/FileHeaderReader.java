/*
 * Reads the first bytes of a file for the UTF-8 check in CaptionManager.loadFileToDB.
 */
package com.alnolia.tv.player.caption;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public final class FileHeaderReader {
    public static byte[] readHeader(String file) {
        FileInputStream input = null;
        // Always 104 bytes long whatever the file size; bytes not read stay 0, which the UTF-8
        // scan treats as ASCII.
        byte[] buffer = new byte[104];
        try {
            input = new FileInputStream(file);
            DataInputStream data = new DataInputStream(input);
            // A single read may fill less than the buffer; errors are printed and the buffer is
            // returned as it is.
            data.read(buffer);
            data.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return buffer;
    }
}
