/*
 * Holds a signature as Base64 text, with static helpers converting between a Bitmap and that text.
 */
package com.garbevia.bestring.datamodel;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

/**
 * A captured signature, kept as a Base64 PNG image.
 */
public class Signature {

    private String imageEncodedBase64;

    public Signature(String imageEncodedBase64) {
        this.imageEncodedBase64 = imageEncodedBase64;
    }

    public String getImageEncodedBase64() {
        return imageEncodedBase64;
    }

    public static String encodeTobase64(Bitmap image) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value of 100 is ignored.
        image.compress(Bitmap.CompressFormat.PNG, 100, out);
        // DEFAULT inserts line breaks, which decoding with DEFAULT accepts.
        return Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
    }

    /** Returns null when the text is not an image. */
    public static Bitmap decodeBase64(String input) {
        // Text that is not valid Base64 throws IllegalArgumentException here rather than returning
        // null.
        byte[] decoded = Base64.decode(input, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(decoded, 0, decoded.length);
    }
}
