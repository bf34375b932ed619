package com.alnolia.tv.player.caption;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public final class FileHeaderReader {
    /**
     * Returns a 104-byte buffer even when the file is missing or short; unread bytes stay zero.
     */
    public static byte[] readHeader(String file) {
        FileInputStream localFileInputStream = null;
        byte[] buffer = new byte[104];
        try {
            localFileInputStream = new FileInputStream(file);
            DataInputStream localDataInputStream = new DataInputStream(localFileInputStream);
            // A single read may fill fewer bytes than the buffer holds; the rest is left as zero.
            localDataInputStream.read(buffer);
            localDataInputStream.close();
        } catch (FileNotFoundException localFileNotFoundException) {
            localFileNotFoundException.printStackTrace();
        }
        catch (IOException localIOException) {
            localIOException.printStackTrace();
        }finally {
            // Closes the underlying stream again; this is harmless after the DataInputStream has
            // already closed it.
            if (localFileInputStream != null) {
                try {
                    localFileInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return buffer;
    }
}
