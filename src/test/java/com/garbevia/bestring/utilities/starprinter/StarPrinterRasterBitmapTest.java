package com.garbevia.bestring.utilities.starprinter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class StarPrinterRasterBitmapTest {

    @Test
    public void jobIsWrappedInRasterModeWithLineWidthsThePrinterReads() {
        // 10 px wide: one black pixel at x=0 and x=9, a transparent row below
        Bitmap bmp = Bitmap.createBitmap(10, 2, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.WHITE);
        bmp.setPixel(0, 0, Color.BLACK);
        bmp.setPixel(9, 0, Color.BLACK);
        for (int x = 0; x < 10; x++) bmp.setPixel(x, 1, Color.TRANSPARENT);

        byte[] job = new StarPrinterRasterBitmap(bmp, false, 576).getImageRasterDataForPrinting(false);
        assertEquals("\u001b*rR\u001b*rA", new String(job, 0, 8));
        assertArrayEquals(new byte[]{0x1b, '*', 'r', 'B'}, Arrays.copyOfRange(job, job.length - 4, job.length));
        byte[] lines = Arrays.copyOfRange(job, job.length - 14, job.length - 4);
        assertArrayEquals(new byte[]{'b', 2, 0, (byte) 0x80, 0x40, 'b', 2, 0, 0, 0}, lines);

        // the logo (through StarPrinterUtilities) sends shortened lines and must not cut the receipt
        ArrayList<Byte> logo = StarPrinterUtilities.printBitmapImage(new ArrayList<Byte>(), bmp, true);
        byte[] doc = new byte[logo.size()];
        for (int i = 0; i < doc.length; i++) doc[i] = logo.get(i);
        String docText = new String(doc, StandardCharsets.ISO_8859_1);
        assertTrue(docText.contains("\u001b*rE0\0"));
        assertTrue(docText.endsWith("b\u0002\0\u0080@b\u0001\0\0\u001b*rB\r\n\r\n"));
        // wider images are scaled to the 576 dots (72 bytes a line)
        byte[] wide = new StarBitmap(Bitmap.createBitmap(1000, 10, Bitmap.Config.ARGB_8888), false, 576)
                .getImageRasterDataForPrinting(false);
        assertTrue(wide[0] == 'b' && wide[1] == 72 && wide[2] == 0 && wide.length == 5 * 75);
    }
}
