package com.brilavik.sdk.thermalprinter.util;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.brilavik.sdk.thermalprinter.PrinterException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.util.Locale;

/**
 * The class includes methods that is related to file operations and image operations.<br>
 * This class is used for internal processing.
 */
public class FileUtil {

    /** Character sets to be converted (UTF-8). */
    public static final String ENCODE_UTF8 = "UTF8";

    /** Bitmap file header. */
    private static final byte[] FILE_HEADER_BMP = {0x42, 0x4D};

    /** JPEG file header. */
    private static final byte[] FILE_HEADER_JPEG = {(byte)0xFF, (byte)0xD8};

    /** HTML file header. */
    private static final String[] FILE_HEADER_HTML = {"<!DOCTYPE", "<HTML"};

    /** Public constructor */
    public FileUtil() {
    }

    /**
     * Checks if the specified bitmap file has a valid file code.
     *
     * @param paramFile Bitmap file
     * @return true: Valid / false: Invalid
     * @throws PrinterException When fails to open or read the bitmap file
     */
    public static boolean checkBmpFile(File paramFile) throws PrinterException {
        FileInputStream file = null;
        try {
            file = new FileInputStream(paramFile);
        } catch (FileNotFoundException e) {
            // Every open or read failure is reported as -302 with this same message, whatever the
            // real cause.
            throw new PrinterException(-302, "The specified file is being used by another process.");
        }

        boolean res = true;
        byte[] buf = new byte[FILE_HEADER_BMP.length];
        int size = 0;
        try {
            size = file.read(buf);
        } catch (IOException e) {
            throw new PrinterException(-302, "The specified file is being used by another process.");
        } finally {
            // The stream is closed before the header is compared. read returns -1 for an empty
            // file and fewer bytes for a shorter one, and both fail the size check below.
            closeStream(file);
        }
        if (size != FILE_HEADER_BMP.length) {
            res = false;
        } else {
            for (int i = 0; i < FILE_HEADER_BMP.length; i++) {
                if (buf[i] != FILE_HEADER_BMP[i]) {
                    res = false;
                    break;
                }
            }
        }
        return res;
    }

    /**
     * Checks if the specified JPEG file has a valid file code.
     *
     * @param paramFile JPEG file
     * @return true: Valid / false: Invalid
     * @throws PrinterException When fails to open or read the JPEG file
     */
    public static boolean checkJpegFile(File paramFile) throws PrinterException {
        FileInputStream file = null;
        try {
            file = new FileInputStream(paramFile);
        } catch (FileNotFoundException e) {
            throw new PrinterException(-302, "The specified file is being used by another process.");
        }

        boolean res = true;
        byte[] buf = new byte[FILE_HEADER_JPEG.length];
        int size = 0;
        try {
            size = file.read(buf);
        } catch (IOException e) {
            throw new PrinterException(-302, "The specified file is being used by another process.");
        } finally {
            closeStream(file);
        }
        if (size != FILE_HEADER_JPEG.length) {
            res = false;
        } else {
            for (int i = 0; i < FILE_HEADER_JPEG.length; i++) {
                if (buf[i] != FILE_HEADER_JPEG[i]) {
                    res = false;
                    break;
                }
            }
        }
        return res;
    }

    /**
     * Checks if the specified HTML file has a valid file code.
     *
     * @param paramFile HTML file
     * @return true: Valid / false: Invalid
     * @throws PrinterException When fails to open or read the HTML file
     */
    public static boolean checkHtmlFile(File paramFile) throws PrinterException {
        boolean res = false;
        FileInputStream fis = null;
        InputStreamReader isr = null;
        BufferedReader buff = null;
        try {
            try {
                fis = new FileInputStream(paramFile);
            } catch (FileNotFoundException e) {
                throw new PrinterException(-302, "The specified file is being used by another process.");
            }

            try {
                isr = new InputStreamReader(fis, ENCODE_UTF8);
                buff = new BufferedReader(isr);

                // Only the first line is checked, after uppercasing with a fixed locale so the
                // device's default locale cannot change the result. "<!doctype html>" and "<html>"
                // pass, but anything before the tag, even a space, makes the check fail.
                String line = buff.readLine();
                if (line != null) {
                    // Change all letters in a string to uppercase letters.
                    line = line.toUpperCase(Locale.ENGLISH);
                    // Compare the first line of the file and the file header.
                    for (int i = 0; i < FILE_HEADER_HTML.length; i++) {
                        if (line.startsWith(FILE_HEADER_HTML[i])) {
                            res = true;
                            break;
                        }
                    }
                }
            } catch (IOException e) {
                throw new PrinterException(-302, "The specified file is being used by another process.");
            }

        } finally {
            // The close helpers skip nulls, so a failure while building any of the three still
            // closes whatever was opened. Closing an already closed stream again has no effect.
            closeReader(buff);
            closeReader(isr);
            closeStream(fis);
        }

        return res;
    }

    /**
     * Returns the number of '{' in the file, or -1 when '{' and '}' are not enclosed by pairs.<br>
     * A '}' that appears before its matching '{' also makes this method return -1.
     *
     * @param file Target file to be checked.
     * @return -1: File is invalid. / 0 or more: Number of styles (number of '{' input)
     * @throws PrinterException When fails to open or read the specified file.
     */
    public static int countStyleNum(File file) throws PrinterException {
        int result = -1;
        FileInputStream fis = null;
        InputStreamReader isr = null;
        BufferedReader buff = null;
        try {
            try {
                fis = new FileInputStream(file);
            } catch (FileNotFoundException e) {
                throw new PrinterException(-302, "The specified file is being used by another process.");
            }

            int charCode = 0;
            int openCount = 0; // Counter for '{'
            int depth = 0;  // Nesting depth of '{' and '}'
            try {
                isr = new InputStreamReader(fis, ENCODE_UTF8);
                buff = new BufferedReader(isr);

                // For example, "a{b}{c}" and "{{}}" both return 2, "}{" returns -1 and an empty
                // file returns 0.
                while ((charCode = buff.read()) != -1) {
                    if (charCode == '{') {
                        openCount++;
                        depth++;
                        continue;
                    }
                    if (charCode == '}') {
                        depth--;
                        // Returning here still runs the finally block, so the readers and the
                        // stream are closed.
                        if (depth < 0) {
                            // The '}' appears prior to '{'.
                            return result;
                        }
                    }
                }

                if (depth != 0) {
                    // '{' and '}' don't make a pair.
                    return result;
                }
                result = openCount;

            } catch (IOException e) {
                throw new PrinterException(-302, "The specified file is being used by another process.");
            }

        } finally {
            closeReader(buff);
            closeReader(isr);
            closeStream(fis);
        }

        return result;
    }

    /**
     * Closes an InputStream instance and stops receiving data.
     *
     * @param stream InputStream instance
     */
    public static void closeStream(InputStream stream) {
        // Close errors are ignored so that cleanup never replaces the caller's result or
        // exception.
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Closes an OutputStream instance and stops sending data.
     *
     * @param stream OutputStream instance
     */
    public static void closeStream(OutputStream stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Closes a Reader instance.
     *
     * @param reader Reader instance
     */
    public static void closeReader(Reader reader) {
        if (reader != null) {
            try {
                reader.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Returns a bitmap image that is monochromed from the specified Bitmap instance.
     *
     * @param paramBitmap Bitmap instance used for monochroming the image.
     * @return Bitmap instance for the monochromed image
     * @throws PrinterException When fails to monochrome the image
     */
    public static Bitmap getMonoChromeImage(Bitmap paramBitmap) throws PrinterException {

        if (paramBitmap == null) {
            throw new PrinterException(-303, "File is invalid.");
        }

        // An immutable bitmap is copied into a mutable RGB_565 one. A mutable bitmap is changed in
        // place and the same instance is returned.
        Bitmap image = paramBitmap;
        if (!image.isMutable()) {
            image = image.copy(Bitmap.Config.RGB_565, true);
        }

        try {
            int imgWidth = image.getWidth();
            int imgHeight = image.getHeight();

            int[] imgData = new int[imgWidth * imgHeight];
            image.getPixels(imgData, 0, imgWidth, 0, 0, imgWidth, imgHeight);

            for (int x = 0; x < imgWidth; x++) {
                for (int y = 0; y < imgHeight; y++) {
                    int oldPixel = imgData[x + (y * imgWidth)];

                    int red = Color.red(oldPixel);
                    int green = Color.green(oldPixel);
                    int blue = Color.blue(oldPixel);
                    // This is a plain average of the three channels with a threshold of 128, so
                    // (200, 100, 50) averages 116 and turns black. Alpha is not read, and
                    // Color.rgb makes every pixel opaque.
                    int brightness = (red + green + blue) / 3;

                    if (brightness < 128) {
                        red = green = blue = 0;
                    } else {
                        red = green = blue = 255;
                    }
                    imgData[x + (y * imgWidth)] = Color.rgb(red, green, blue);
                }
            }

            image.setPixels(imgData, 0, imgWidth, 0, 0, imgWidth, imgHeight);

        } catch (IllegalStateException e) {
            throw new PrinterException(-303,
                    "File is invalid.");
        } catch (IllegalArgumentException e) {
            throw new PrinterException(-303,
                    "File is invalid.");
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new PrinterException(-303,
                    "File is invalid.");
        }

        return image;
    }

    /**
     * Converts the specified Bitmap instance to an array of bytes (raster image).
     *
     * @param paramBitmap Bitmap instance of the image.
     * @return The byte array that is converted from the specified Bitmap instance.
     * @throws PrinterException When the image is invalid
     */
    public static byte[] getRasterBitImage(Bitmap paramBitmap) throws PrinterException {
        if (paramBitmap == null) {
            throw new PrinterException(-303, "File is invalid.");
        }

        int width = paramBitmap.getWidth();
        int height = paramBitmap.getHeight();
        int[] bitmapData = new int[width * height];
        try {
            paramBitmap.getPixels(bitmapData, 0, width, 0, 0, width, height);
        } catch (IllegalArgumentException e) {
            throw new PrinterException(-303, "File is invalid.");
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new PrinterException(-303, "File is invalid.");
        }

        // Each row takes width / 8 bytes rounded up, and rows are stored one after another, so a
        // 10 x 3 image gives 2 * 3 = 6 bytes.
        int rasterWidth = width / 8;
        if (width % 8 != 0) {
            rasterWidth += 1;
        }
        byte[] rasterData = new byte[rasterWidth * height];

        int startIndex = 0;
        for (int i = 0; i < height; i++) {
            byte[] bitData = createRowBitData(bitmapData, width, i);
            System.arraycopy(bitData, 0, rasterData, startIndex, bitData.length);
            startIndex += bitData.length;
        }

        return rasterData;
    }

    /**
     * Converts only the pixel data of the specified line in the Bitmap instance to an array of bytes (raster image).
     *
     * @param bitmapData Data of the bitmap image.
     * @param width Width of the bitmap image.
     * @param rowNum Row number of the bitmap to be converted.
     * @return An array of bytes(raster image)
     */
    private static byte[] createRowBitData(int[] bitmapData, int width, int rowNum) {
        int rasterWidth = width / 8;
        int rest = width % 8;
        if (rest != 0) {
            rasterWidth += 1;
        }
        byte[] bit = new byte[rasterWidth];
        int index = 0;
        int end = 0;
        // When bitmapData is shorter than this row needs, the row is cut at the array length.
        if (bitmapData.length >= width * (rowNum + 1)) {
            end = width * (rowNum + 1);
        } else {
            end = bitmapData.length;
        }
        end -= 7;

        int offset = 0;
        if (rest != 0) {
            offset = 8 - rest;
        }

        int num = 8;
        byte temp = 0x00;
        // end was cut by 7 so that index + 7 stays inside the row. Each pass packs eight pixels
        // with the leftmost in bit 0x80, and num starts at 8, so num - 8 is the output byte index.
        for (index = width * rowNum; index < end; index += 8) {
            // Check if a dot code is equal to 000000.
            temp = 0x00;
            // A pixel sets its bit only when its RGB is exactly 0, whatever its alpha.
            if ((bitmapData[index] & 0xFFFFFF) == 0) {
                temp = (byte)0x80;
            }
            if ((bitmapData[index + 1] & 0xFFFFFF) == 0) {
                temp += 0x40;
            }
            if ((bitmapData[index + 2] & 0xFFFFFF) == 0) {
                temp += 0x20;
            }
            if ((bitmapData[index + 3] & 0xFFFFFF) == 0) {
                temp += 0x10;
            }
            if ((bitmapData[index + 4] & 0xFFFFFF) == 0) {
                temp += 0x08;
            }
            if ((bitmapData[index + 5] & 0xFFFFFF) == 0) {
                temp += 0x04;
            }
            if ((bitmapData[index + 6] & 0xFFFFFF) == 0) {
                temp += 0x02;
            }
            if ((bitmapData[index+ 7] & 0xFFFFFF) == 0) {
                temp += 0x01;
            }
            bit[num - 8] = temp;
            num++;
        }

        // Pixels left over when the width is not a multiple of 8 are packed in order, then shifted
        // left by offset so they sit in the high bits and the unused low bits stay 0. For width
        // 10, rest is 2 and offset is 6, and pixels 8 and 9 land in bits 0x80 and 0x40 of the
        // second byte.
        if (offset > 0) {
            end += 7;
            temp = 0x00;
            for (; index < end; index++) {
                if ((bitmapData[index] & 0xFFFFFF) == 0) {
                    temp = (byte) ((temp << 1) + 0x01);
                    continue;
                }
                temp = (byte) (temp << 1);
            }
            temp = (byte) ((temp << offset) & 0xFF);
            bit[num - 8] = temp;
        }
        return bit;
    }
}
