package com.garbevia.bestring.utilities.starprinter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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

        // compressed: a white line is cut to one byte; wider images are scaled to the 576 dots
        byte[] rows = new StarBitmap(bmp, false, 576).getImageRasterDataForPrinting(true);
        assertArrayEquals(new byte[]{'b', 2, 0, (byte) 0x80, 0x40, 'b', 1, 0, 0}, rows);
        byte[] wide = new StarBitmap(Bitmap.createBitmap(1000, 10, Bitmap.Config.ARGB_8888), false, 576)
                .getImageRasterDataForPrinting(false);
        assertTrue(wide[0] == 'b' && wide[1] == 72 && wide[2] == 0 && wide.length == 5 * 75);
    }
}
