/*
 * Encodes text into a QR bit matrix with ZXing and paints it into an ARGB bitmap, one pixel per
 * matrix cell.
 */
package com.alnolia.tv.util;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

/**
 * QR code images.
 */
public final class QrCodeGenerator {

    /** A black-on-white QR code of {@code text}, {@code size} pixels square. */
    public static Bitmap generate(String text, int size) throws WriterException {
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
        // The bitmap's size comes from the matrix the writer returns, not directly from size.
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Row-major: cell (x, y) goes to index y * width + x. With width 200, cell (3, 2)
                // is pixel 403.
                pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }
}
