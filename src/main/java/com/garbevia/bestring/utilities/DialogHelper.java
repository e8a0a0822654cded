/*
 * Keeps the progress dialog setup in one method, which showProgressDialog reuses before showing
 * the dialog.
 */
package com.garbevia.bestring.utilities;

import android.app.ProgressDialog;
import android.content.Context;

public class DialogHelper {

	/**
	 * Builds an indeterminate, non-cancelable progress dialog without showing it.
	 */
	public static ProgressDialog getProgressDialog(Context context, String message) {
		ProgressDialog progressDialog = new ProgressDialog(context);
		progressDialog.setMessage(message);
		progressDialog.setIndeterminate(true);
		// Back does not close it, so the caller must dismiss it when its work ends.
		progressDialog.setCancelable(false);
		return progressDialog;
	}

	/**
	 * As getProgressDialog, shown.
	 */
	public static ProgressDialog showProgressDialog(Context context, String message) {
		ProgressDialog progressDialog = getProgressDialog(context, message);
		progressDialog.show();
		return progressDialog;
	}
}
