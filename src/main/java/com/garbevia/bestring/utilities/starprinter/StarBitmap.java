package com.garbevia.bestring.utilities.starprinter;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;

/**
 * A bitmap as Star raster lines (b n1 n2 d1...dk), one per pixel row, each byte holding 8 pixels
 * with the leftmost in the highest bit. The lines must be sent inside raster mode (see
 * RasterDocument).
 */
public class StarBitmap {
    private int mHeight, mWidth;
    // Brightness 0 (black) to 255 (white) of each pixel
    private int[] pixels;

    public StarBitmap(Bitmap image, boolean dither, int maxPixelWidth) {
        // Narrower images keep their size; wider ones are scaled down keeping the aspect ratio
        if (image.getWidth() > maxPixelWidth)
            image = Bitmap.createScaledBitmap(image, maxPixelWidth,
                    (maxPixelWidth * image.getHeight()) / image.getWidth(), false);

        mHeight = image.getHeight();
        mWidth = image.getWidth();
        pixels = new int[mWidth * mHeight];
        for (int y = 0; y < mHeight; y++) {
            for (int x = 0; x < mWidth; x++) {
                int m = image.getPixel(x, y);
                int brightness = (Color.red(m) + Color.green(m) + Color.blue(m)) / 3;
                // Transparent parts show the white paper
                pixels[y * mWidth + x] = 255 - Color.alpha(m) * (255 - brightness) / 255;
            }
        }

        if (dither)
            dither();
    }

    // Floyd-Steinberg: each pixel is set black or white and its error is spread to its neighbours
    private void dither() {
        for (int y = 0; y < mHeight; y++) {
            for (int x = 0; x < mWidth; x++) {
                int i = y * mWidth + x;
                int value = pixels[i] < 128 ? 0 : 255;
                int error = pixels[i] - value;
                pixels[i] = value;

                if (x + 1 < mWidth)
                    pixels[i + 1] += error * 7 / 16;
                if (y + 1 < mHeight) {
                    if (x > 0)
                        pixels[i + mWidth - 1] += error * 3 / 16;
                    pixels[i + mWidth] += error * 5 / 16;
                    if (x + 1 < mWidth)
                        pixels[i + mWidth + 1] += error / 16;
                }
            }
        }
    }

    /**
     * With compress, each line stops after its last black byte (at least one byte is sent): the
     * printer leaves the rest of a short line white.
     */
    public byte[] getImageRasterDataForPrinting(boolean compress) {
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        // For example, a width of 100 gives 13 bytes, the last 4 bits left white
        int bytesInRow = (mWidth + 7) / 8;
        byte[] row = new byte[bytesInRow];

        for (int y = 0; y < mHeight; y++) {
            for (int z = 0; z < bytesInRow; z++) {
                int s = 0;
                for (int b = 0; b < 8; b++) {
                    int x = z * 8 + b;
                    s <<= 1;
                    if (x < mWidth && pixels[y * mWidth + x] < 128)
                        s |= 1;
                }
                row[z] = (byte) s;
            }

            int length = bytesInRow;
            if (compress) {
                while (length > 1 && row[length - 1] == 0)
                    length--;
            }

            // Line length is two bytes, low byte first
            result.write('b');
            result.write(length % 256);
            result.write(length / 256);
            result.write(row, 0, length);
        }

        return result.toByteArray();
    }
}
