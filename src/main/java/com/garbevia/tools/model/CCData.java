package com.garbevia.tools.model;

/**
 * Splits the card reader's USB HID input report into its three tracks. The report comes as a
 * String with one char per byte (every byte is below 0x80):
 * [0..2] decode status of tracks 1-3 (bit 0 set = read error), [3..5] track lengths,
 * [6] card encode type, then 110 bytes of ASCII data per track from byte 7, sentinels included.
 */
public class CCData {

    private static final int STATUS_OFFSET = 0;
    private static final int LENGTH_OFFSET = 3;
    private static final int DATA_OFFSET = 7;
    private static final int TRACK_DATA_SIZE = 110;

    // What a track with a read error gives, as the keyboard-mode readers send it; all three
    // together ("%E?;E?+E?") are the "nothing could be read" case of EncryptedPaymentData.
    private static final String[] ERROR_TRACKS = {"%E?", ";E?", "+E?"};

    private String[] tracks = new String[3];

    public CCData(String payload) {
        for (int i = 0; i < tracks.length; i++) {
            int length = payload.charAt(LENGTH_OFFSET + i);
            if ((payload.charAt(STATUS_OFFSET + i) & 0x01) != 0)
                tracks[i] = ERROR_TRACKS[i];
            else if (length > 0) {
                int start = DATA_OFFSET + i * TRACK_DATA_SIZE;
                tracks[i] = payload.substring(start, start + length);
            } else
                tracks[i] = "";
        }
    }

    // Tracks 1, 2 and 3 in order; an unread track is empty
    public String[] getTracks() {
        return tracks;
    }
}
