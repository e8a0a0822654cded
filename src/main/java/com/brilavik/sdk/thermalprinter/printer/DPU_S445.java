package com.brilavik.sdk.thermalprinter.printer;

/**
 * This is a class to control DPU-S445 printer.
 */
public class DPU_S445 extends MobilePrinter {

    /** Maximum print width in dots. */
    private static final int MAX_PRINT_SPAN = 832;
    private static final int RASTER_BIT_IMAGE_MAX_WIDTH = 832;
    private static final int RASTER_BIT_IMAGE_MAX_HEIGHT = 2047;
    /** Lowest CPU ID whose firmware has the code page fonts. */
    private static final int MINIMUM_CODE_PAGE_CPU_ID = 0x00;

    public DPU_S445(int sendTimeout, int receiveTimeout, int socketKeepingTime,
                    int internationalCharacter, int defaultInternationalCharacter,
                    int codePage, int defaultCodePage) {
        super(sendTimeout, receiveTimeout, socketKeepingTime, internationalCharacter, defaultInternationalCharacter,
                codePage, defaultCodePage);
        setRasterBitImageMaxWidth(RASTER_BIT_IMAGE_MAX_WIDTH);
        setRasterBitImageMaxHeight(RASTER_BIT_IMAGE_MAX_HEIGHT);
        setMaxPrintSpan(MAX_PRINT_SPAN);
        setMinimumCodePageCpuId(MINIMUM_CODE_PAGE_CPU_ID);
    }
}
