package com.alnolia.tv.player.caption;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public final class FileHeaderReader {
    /**
     * Returns the whole file followed by four zero bytes (so a check of a multibyte sequence at the
     * end stays inside the buffer); a missing file gives the four zeros.
     */
    public static byte[] readHeader(String file) {
        FileInputStream localFileInputStream = null;
        byte[] buffer = new byte[(int) new File(file).length() + 4];
        try {
            localFileInputStream = new FileInputStream(file);
            DataInputStream localDataInputStream = new DataInputStream(localFileInputStream);
            localDataInputStream.readFully(buffer, 0, buffer.length - 4);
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
