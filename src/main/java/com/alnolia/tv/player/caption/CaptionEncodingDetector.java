/*
 * Guesses a text file's charset from its first three bytes, returning GBK unless the bytes match
 * the marks the code maps to UTF-16LE, UTF-16BE or UTF-8.
 */
package com.alnolia.tv.player.caption;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;

public final class CaptionEncodingDetector {

    public static String detectEncoding(File file) {
        String encoding = "GBK";

        byte[] data = new byte[3];
        try {
            BufferedInputStream in = new BufferedInputStream(new FileInputStream(file));
            in.mark(0);
            int bytesRead = in.read(data, 0, 3);
            if (bytesRead != -1) {
                // Java bytes are signed, so the mark values appear as negatives.
                if ((data[0] == -1) && (data[1] == -2)) {
                    encoding = "UTF-16LE";
                } else if ((data[0] == -2) && (data[1] == -1)) {
                    encoding = "UTF-16BE";
                } else if ((data[0] == -17) && (data[1] == -69) && (data[2] == -65)) {
                    encoding = "UTF-8";
                }
                in.reset();
                in.close();
            }
        } catch (Exception ex) {
            // Any exception is printed and the encoding chosen so far is returned; an empty file
            // also yields GBK.
            ex.printStackTrace();
        }
        return encoding;
    }
}
