package com.garbevia.bestring.interfaces;

import android.graphics.Bitmap;

/**
 * Receives the captured signature, or its cancellation.
 */
public interface SignatureListener {
	void signatureCaptureComplete(Bitmap image);

	void signatureCaptureCancelled();
}
