package com.garbevia.bestring.utilities.starprinter;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

/**
 * A bitmap as a whole Star raster job, for printers reached without StarIO (CUPS): raster mode is
 * entered, the lines follow and raster mode is left. The paper is not cut; the caller sends that.
 */
public class StarPrinterRasterBitmap extends StarBitmap {

    public StarPrinterRasterBitmap(Bitmap image, boolean dither, int maxPixelWidth) {
        super(image, dither, maxPixelWidth);
    }

    @Override
    public byte[] getImageRasterDataForPrinting(boolean compress) {
        RasterDocument rasterDoc = new RasterDocument(RasterDocument.RasSpeed.Medium, RasterDocument.RasPageEndMode.None,
                RasterDocument.RasPageEndMode.None, RasterDocument.RasTopMargin.Standard, 0, 0, 0);

        ByteArrayOutputStream result = new ByteArrayOutputStream();
        byte[] begin = rasterDoc.BeginDocumentCommandData();
        byte[] lines = super.getImageRasterDataForPrinting(compress);
        byte[] end = rasterDoc.EndDocumentCommandData();
        result.write(begin, 0, begin.length);
        result.write(lines, 0, lines.length);
        result.write(end, 0, end.length);
        return result.toByteArray();
    }
}
