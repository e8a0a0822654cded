/*
 * Collects a manually keyed card: last name, card number, and two-digit expiry month and year.
 * afterTextChanged watches all four fields and enables OK only when they look complete and the
 * expiry is not in the past. OK wraps the raw text in EncryptedPaymentData for the
 * ManualCardEntryListener; Cancel and Back report a negative result instead. The dialog never
 * dismisses itself, so the listener has to close it, and clicks made before a listener is set do
 * nothing.
 */
package com.garbevia.bestring.userinterface;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.garbevia.bestring.R;
import com.garbevia.bestring.datamodel.EncryptedPaymentData;
import com.garbevia.bestring.interfaces.ManualCardEntryListener;

import java.util.Calendar;

public class ManualCardEntryDialog extends Dialog implements View.OnClickListener, View.OnKeyListener, TextWatcher {

	private Button okButton = null;
	private Button cancelButton = null;
	private EditText etLastName = null;
	private EditText etCardNumber = null;
	private EditText etExpiryMonth = null;
	private EditText etExpiryYear = null;
	
	private ManualCardEntryListener mceListener = null;
	
	
	/**
	 * One watcher, this dialog, serves all four fields, so any edit re-checks the whole form.
	 */
	public ManualCardEntryDialog(Context context) {
		super(context);
		super.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.setContentView(R.layout.manual_credit_entry);
		super.setCanceledOnTouchOutside(false);
		okButton = (Button) this.findViewById(R.id.mceCompletionButton);
		okButton.setOnClickListener(this);
		cancelButton = (Button) this.findViewById(R.id.mceCancelButton);
		cancelButton.setOnClickListener(this);
		etLastName = (EditText) findViewById(R.id.mceLastName);
		etLastName.addTextChangedListener(this);
		etCardNumber = (EditText) findViewById(R.id.mceCardNumber);
		etCardNumber.addTextChangedListener(this);
		etExpiryYear = (EditText) findViewById(R.id.mceExpiryYear);
		etExpiryYear.addTextChangedListener(this);
		etExpiryMonth = (EditText) findViewById(R.id.mceExpiryMonth);
		etExpiryMonth.addTextChangedListener(this);
		etLastName.setEnabled(true);
		etCardNumber.setEnabled(true);
		etExpiryYear.setEnabled(true);
		etExpiryMonth.setEnabled(true);
	}

	@Override
	public void onClick(View view) {
		// Only OK and Cancel register this listener, so the cast to Button holds.
		Button b = (Button) view;
		if (b == okButton){
			String name = etLastName.getText().toString();
			String number = etCardNumber.getText().toString();
			String month = etExpiryMonth.getText().toString();
			String year = etExpiryYear.getText().toString();
			// Values are passed exactly as typed; no trimming or further checks happen here.
			EncryptedPaymentData epd = new EncryptedPaymentData(number, name, month, year);
			if (mceListener != null) {
				mceListener.mcePositiveButtonClicked(epd);
			}
		}
		else if (b == cancelButton) {
			hideSoftKeyboard();
			if (mceListener != null) {
				mceListener.mceNegativeButtonClicked();
			}
		}
	}

	/**
	 * Replaces the default dismissal: Back only notifies the listener, and does nothing without
	 * one.
	 */
	@Override
	public void onBackPressed() {
		if (mceListener != null){
			mceListener.mceNegativeButtonClicked();
		}
	}
	
	private void hideSoftKeyboard() {
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if(imm.isActive()  && getCurrentFocus() != null) {
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		}
	}

	/**
	 * Returning false leaves every key to the field's normal handling.
	 */
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		return false;
	}

	public void setManualCardEntryListener(ManualCardEntryListener listener) {
		mceListener = listener;
	}

	@Override
	public void afterTextChanged(Editable s) {
		
		// OK can only be enabled when the name is non-empty, the card number has at least 12
		// characters, and month and year have exactly two characters each.
		if (etLastName.getText().length() > 0 &&
			etCardNumber.getText().length() >= 12 &&
			etExpiryYear.getText().length() == 2 &&
			etExpiryMonth.getText().length() == 2) {
			Calendar cal = Calendar.getInstance();
			// Calendar.MONTH counts from zero, hence the +1 to compare with the typed month.
			int month = (cal.get(Calendar.MONTH) + 1);
			int year = cal.get(Calendar.YEAR);
			// The two typed year digits are read as a year from 2000 onward by adding 2000.
			int etYear = (Integer.valueOf(etExpiryYear.getText().toString()).intValue()) + 2000;
			int etMonth = Integer.valueOf(etExpiryMonth.getText().toString());
			// A month outside 1..12 disables OK without an alert, a later year enables it, and the
			// current year needs a month no earlier than the current one; e.g. if the current
			// month is 5, then 05 passes and 04 is expired.
			if (etMonth < 1 || etMonth > 12) {
				okButton.setEnabled(false);
			}
			else if (etYear > year) {
				okButton.setEnabled(true);
			}
			else if (etYear == year) {
				if (etMonth >= month) {
					okButton.setEnabled(true);
				}
				else {
					okButton.setEnabled(false);
					// The expired alert appears again on every edit while the date stays expired.
					new AlertDialog.Builder(getContext())
					.setTitle("CARD HAS EXPIRED")
					.setMessage("This Credit Card Has Expired !")
					.setPositiveButton(android.R.string.ok, null)
					.create()
					.show();
				}
			}
			else {
				okButton.setEnabled(false);
				new AlertDialog.Builder(getContext())
				.setTitle("CARD HAS EXPIRED")
				.setMessage("This Credit Card Has Expired !")
				.setPositiveButton(android.R.string.ok, null)
				.create()
				.show();
			}
		}
		else {
			okButton.setEnabled(false);
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,	int after) {
		//Unused Function
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		//Unused Function
	}
}
