package com.garbevia.bestring.userinterface;

import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.garbevia.bestring.R;
import com.garbevia.bestring.interfaces.AddCouponListener;

/**
 * Takes a coupon's name and amount. OK is enabled only while the admin (modify) code matches
 * exactly and the amount is above 0 and at most the order's grand total. Either button closes the
 * dialog before the listener is told.
 */
public class ApplyCouponDialog extends Dialog implements View.OnClickListener, TextWatcher {

	private AddCouponListener listener;
	private double grandTotal;
	private String modifyCode;
	private Button okButton;
	private Button cancelButton;
	private EditText nameEntry;
	private EditText amountEntry;
	private EditText adminCodeEntry;

	public ApplyCouponDialog(Context context, double grandTotal, String modifyCode) {
		super(context);

		this.grandTotal = grandTotal;
		this.modifyCode = modifyCode;

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_apply_coupon);
		setCanceledOnTouchOutside(false);

		okButton = (Button) findViewById(R.id.couponOKButton);
		okButton.setOnClickListener(this);
		cancelButton = (Button) findViewById(R.id.couponCancelButton);
		cancelButton.setOnClickListener(this);

		nameEntry = (EditText) findViewById(R.id.couponName);
		amountEntry = (EditText) findViewById(R.id.couponAmount);
		adminCodeEntry = (EditText) findViewById(R.id.couponAdminCode);
		nameEntry.addTextChangedListener(this);
		amountEntry.addTextChangedListener(this);
		adminCodeEntry.addTextChangedListener(this);
	}

	public void setListener(AddCouponListener listener) {
		this.listener = listener;
	}

	@Override
	public void onClick(View v) {
		hideSoftKeyboard();
		dismiss();
		if (v == okButton) {
			listener.addCoupon(nameEntry.getText().toString().trim(), getAmount());
		} else if (v == cancelButton) {
			listener.cancelAddCoupon();
		}
	}

	/**
	 * Back works as Cancel, so the caller turns its card readers back on.
	 */
	@Override
	public void onBackPressed() {
		onClick(cancelButton);
	}

	/**
	 * The typed amount, or 0 when the field is not a number.
	 */
	private double getAmount() {
		try {
			return Double.parseDouble(amountEntry.getText().toString());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
		double amount = getAmount();
		okButton.setEnabled(nameEntry.getText().toString().trim().length() > 0
				&& amount > 0 && amount <= grandTotal
				&& modifyCode != null && adminCodeEntry.getText().toString().compareTo(modifyCode) == 0);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	private void hideSoftKeyboard() {
		InputMethodManager inputMgr = (InputMethodManager) getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (inputMgr != null) {
			inputMgr.hideSoftInputFromWindow(amountEntry.getWindowToken(), 0);
		}
	}
}
