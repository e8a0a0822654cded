package com.garbevia.bestring.utilities.starprinter;

import java.io.ByteArrayOutputStream;

/**
 * Star raster mode settings for one document: the commands that open it (with quality, page
 * length, top margin, left/right margins and what the printer does at FF and at the end) and the
 * command that closes it. Numbers go out as ASCII digits ended by NUL, as raster mode reads them.
 */
public class RasterDocument {

    // ESC * r Q: print quality, traded against speed
    public enum RasSpeed {
        Medium(1);

        private final int value;

        RasSpeed(int value) {
            this.value = value;
        }
    }

    // ESC * r F / ESC * r E: what the printer does at a form feed and at the end of the document
    public enum RasPageEndMode {
        None(0),
        FeedAndFullCut(9);

        private final int value;

        RasPageEndMode(int value) {
            this.value = value;
        }
    }

    // ESC * r T: top margin
    public enum RasTopMargin {
        Standard(0);

        private final int value;

        RasTopMargin(int value) {
            this.value = value;
        }
    }

    private RasSpeed mSpeed;
    private RasPageEndMode mFFMode, mEOTMode;
    private RasTopMargin mTopMargin;
    private int mPageLength, mLeftMargin, mRightMargin;

    /**
     * A page length of 0 prints continuously, as receipts need.
     */
    public RasterDocument(RasSpeed speed, RasPageEndMode ffMode, RasPageEndMode eotMode, RasTopMargin topMargin,
                          int pageLength, int leftMargin, int rightMargin) {
        mSpeed = speed;
        mFFMode = ffMode;
        mEOTMode = eotMode;
        mTopMargin = topMargin;
        mPageLength = pageLength;
        mLeftMargin = leftMargin;
        mRightMargin = rightMargin;
    }

    public byte[] BeginDocumentCommandData() {
        ByteArrayOutputStream command = new ByteArrayOutputStream();

        // Initialize raster mode, then enter it
        write(command, "R");
        write(command, "A");

        write(command, "Q" + mSpeed.value + "\0");
        write(command, "P" + mPageLength + "\0");
        write(command, "T" + mTopMargin.value + "\0");
        write(command, "ml" + mLeftMargin + "\0");
        write(command, "mr" + mRightMargin + "\0");
        write(command, "F" + mFFMode.value + "\0");
        write(command, "E" + mEOTMode.value + "\0");

        return command.toByteArray();
    }

    // Quit raster mode; the printer prints what is left and then runs the EOT mode
    public byte[] EndDocumentCommandData() {
        ByteArrayOutputStream command = new ByteArrayOutputStream();
        write(command, "B");
        return command.toByteArray();
    }

    // Writes ESC * r followed by the command letters
    private static void write(ByteArrayOutputStream command, String letters) {
        byte[] data = ("\u001b*r" + letters).getBytes();
        command.write(data, 0, data.length);
    }
}
