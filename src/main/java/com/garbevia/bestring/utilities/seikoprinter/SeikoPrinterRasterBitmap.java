/*
 * Converts an Android bitmap into a one-bit raster byte block for a printer. The constructor
 * copies the image's pixels, scaled down first when it is wider than the given limit, into a
 * row-major array sized by mWidth and mHeight. getImageRasterDataForCUPS then reads that array: it
 * turns each pixel black or white, packs eight pixels per byte, and puts an 8-byte command header
 * before the rows and a paper-cut command after them.
 */
package com.garbevia.bestring.utilities.seikoprinter;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;

import com.garbevia.bestring.exceptions.RasterIOException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class SeikoPrinterRasterBitmap {
    /**
     * Dimensions of the stored pixel array, after any scaling.
     */
    private int mHeight, mWidth;
    /**
     * Colour ints in row-major order, indexed through pixelIndex.
     */
    private int[] pixels;

    private static final int RASTER_COMMAND_HEADER = 8;
    private static final byte[] CUT_PAPER_COMMAND = {0x1D, 0x56, 0x42, 0x00};

    private static final String TAG = SeikoPrinterRasterBitmap.class.getName();

    /**
     * Images no wider than maxPixelWidth are copied at their own size; wider ones go through
     * scaleImage.
     */
    public SeikoPrinterRasterBitmap(Bitmap image, int maxPixelWidth) {
        if (image.getWidth() > maxPixelWidth)
            scaleImage(image, maxPixelWidth);
        else {
            mHeight = image.getHeight();
            mWidth = image.getWidth();
            pixels = new int[mWidth * mHeight];
            for (int y = 0; y < mHeight; y++) {
                for (int x = 0; x < mWidth; x++) {
                    pixels[pixelIndex(x, y)] = image.getPixel(x, y);
                }
            }
        }
    }

    /**
     * Plain average of the three channels, giving 0 to 255; alpha is ignored.
     */
    private int pixelBrightness(int r, int g, int b) {
        return (r + g + b) / 3;
    }

    private int pixelIndex(int x, int y) {
        return y * mWidth + x;
    }

    private void scaleImage(Bitmap image, int newWidth) {
        int width = image.getWidth();
        int height = image.getHeight();

        // Keeps the aspect ratio using integer division, e.g. 1000x500 scaled to width 576 gives
        // height 576*500/1000 = 288.
        int newHeight = (newWidth * height) / width;

        // The false argument turns off filtering during scaling.
        Bitmap scaledImage = Bitmap.createScaledBitmap(image, newWidth,
                newHeight, false);

        mHeight = scaledImage.getHeight();
        mWidth = scaledImage.getWidth();

        pixels = new int[mWidth * mHeight];
        for (int y = 0; y < mHeight; y++) {
            for (int x = 0; x < mWidth; x++) {
                pixels[pixelIndex(x, y)] = scaledImage.getPixel(x, y);
            }
        }
    }

    public byte[] getImageRasterDataForCUPS() throws RasterIOException {
        byte[] data = null;
        // Rounds the width up to whole bytes, e.g. a width of 100 gives 12 bytes plus 1 for the
        // remaining 4 pixels, so 13 bytes.
        int bytesInRow = mWidth / 8;

        if (mWidth % 8 != 0) // if the width is not a multiple of 8
            bytesInRow++;

        ByteArrayOutputStream result = new ByteArrayOutputStream();
        byte[] row = new byte[bytesInRow];
        byte[] header = new byte[RASTER_COMMAND_HEADER];

        header[0] = 0x1D;
        header[1] = 0x76;
        header[2] = 0x30;
        header[3] = 0x00;

        // Row length in bytes goes in little-endian order, e.g. 300 gives 44 then 1.
        header[4] = (byte) (bytesInRow % 256);
        header[5] = (byte) (bytesInRow / 256);

        for (int y = 0; y < mHeight; y++) {
            // Reset the bit
            int b = 0;

            // Start from the first pixel of each line
            int i = 0;

            for (int z = 0; z < bytesInRow; z++) {
                // Pack 8 pixels together
                byte s = 0;

                // Shifting before setting the bit puts the leftmost pixel in the most significant
                // bit.
                for (b = 0; b < 8; b++) {
                    s = (byte) (s << 1);

                    if (i < mWidth) {
                        // Check if it is a black pixel or a white one (based on the threshold value 127)
                        int index = pixelIndex(i, y);
                        int m = pixels[index];

                        // A pixel is black only when its average is below 127, e.g. (120,120,130)
                        // averages 123 and prints, while 128 gray stays white.
                        if (pixelBrightness(Color.red(m), Color.green(m), Color.blue(m)) < 127)
                            // Set a bit (byte) in the buffer
                            s |= 1;
                    }

                    // i still advances past mWidth, so the padding bits in a row's last byte stay
                    // 0 (white).
                    i++;
                }

                row[z] = s;
            }

            try {
                // row is reused for every line, so each line is written as a copy.
                result.write(row.clone());
            } catch (IOException exc) {
                Log.e(TAG, "Unable to write to stream", exc);
                throw new RasterIOException(exc);
            } finally {
                try {
                    result.flush();
                    result.close();
                } catch (IOException exc) {
                    Log.e(TAG, "Unable to close stream", exc);
                }
            }
        }

        // With zero rows nothing is written and the method returns null.
        if (result.size() > 0) {
            ByteArrayOutputStream resultWithHeader = new ByteArrayOutputStream();

            // Number of raster lines
            bytesInRow = result.size() / row.length;

            header[6] = (byte) (bytesInRow % 256);
            header[7] = (byte) (bytesInRow / 256);

            try {
                resultWithHeader.write(header);
                resultWithHeader.write(result.toByteArray());
                // The cut command follows the raster data, so the paper is cut after the image.
                resultWithHeader.write(CUT_PAPER_COMMAND);
                data = resultWithHeader.toByteArray();
                resultWithHeader.reset();
            } catch (IOException exc) {
                Log.e(TAG, "Unable to write to stream", exc);
                throw new RasterIOException(exc);
            } finally {
                try {
                    resultWithHeader.flush();
                    resultWithHeader.close();
                } catch (IOException exc) {
                    Log.e(TAG, "Unable to close stream", exc);
                }
            }
        }

        return data;
    }
}
