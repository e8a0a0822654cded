/*
 * Shows a message with an optional cancel button while work runs elsewhere. Cancel and Back both
 * hand this dialog to the ProgressIndicatorDialogListener, and the dialog never closes itself, so
 * the listener decides what cancelling does.
 */
package com.garbevia.bestring.userinterface;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.garbevia.bestring.R;
import com.garbevia.bestring.interfaces.ProgressIndicatorDialogListener;

public class ProgressIndicatorDialog extends Dialog implements View.OnClickListener {

	private Button cancelButton = null;
	private ProgressIndicatorDialogListener spdListener = null;
	private TextView dialogLabel = null;
	
	public ProgressIndicatorDialog(Context context) {
		super(context);
		super.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.setContentView(R.layout.progress_dialog);
		super.setCanceledOnTouchOutside(false);
		cancelButton = (Button) this.findViewById(R.id.progressIndicatorCancelButton);
		cancelButton.setOnClickListener(this);
		dialogLabel = (TextView) this.findViewById(R.id.progressIndicatorDescript);
	}

	@Override
	public void onClick(View view) {
		Button b = (Button) view;
		if (b == cancelButton){
			if (spdListener != null) {
				spdListener.pidCancelButtonClicked(this);
			}
		}
	}

	/**
	 * Back acts like Cancel and does nothing without a listener.
	 */
	@Override
	public void onBackPressed() {
		if (spdListener != null) {
			spdListener.pidCancelButtonClicked(this);
		}
	}

	public void setProgressIndicatorDialogListener(ProgressIndicatorDialogListener listener) {
		spdListener = listener;
	}
	
	public void setMessage(String msg) {
		dialogLabel.setText(msg);
	}

	/**
	 * Hiding the button also makes the dialog non-cancelable; showing it again leaves that setting
	 * unchanged.
	 */
	public void displayCancelButton(boolean display) {
		if (!display) {
			cancelButton.setVisibility(View.GONE);
			setCancelable(false);
		}
		else {
			cancelButton.setVisibility(View.VISIBLE);
		}
	}
	
}
