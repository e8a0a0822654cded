/*
 * Shows the finished payment in one pass in the constructor, using the BestRingTransaction. The
 * items go through PaymentCompleteItemAdapter. Summary rows for subtotal, coupon, token, tip, tax
 * and service fee are made visible only when they apply, and the grand total is always filled in,
 * all as dollar amounts. Branding images are added left and right when BrandingImagesUtils returns
 * a resource for the event name. Back does not close the dialog.
 */
package com.garbevia.bestring.userinterface;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garbevia.bestring.R;
import com.garbevia.bestring.adapters.PaymentCompleteItemAdapter;
import com.garbevia.bestring.datamodel.Coupon;
import com.garbevia.bestring.datamodel.Token;
import com.garbevia.bestring.transaction.BestRingTransaction;
import com.garbevia.bestring.utilities.BrandingImagesUtils;
import com.garbevia.bestring.utilities.GeneralUtilities;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class PaymentCompleteDialog extends Dialog{

	public PaymentCompleteDialog(Context context, BestRingTransaction brt) {
		super(context);
		// Positive amounts print as $12.50, and negatives as $-12.50.
		NumberFormat dollarFormatter = new DecimalFormat("$###0.00;$-###0.00");
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Coupon coupon = brt.getCoupon();
		Token token = brt.getToken();
		setContentView(R.layout.dialog_payment_complete);
		ListView list = (ListView) findViewById(R.id.listViewPaymentComplete);
		TextView orderTotalTV = (TextView) findViewById(R.id.orderTotalTV);
		TextView couponDiscountTV = (TextView) findViewById(R.id.couponDiscountTV);
		TextView tokenTV = (TextView) findViewById(R.id.tokenTV);
		TextView tokenValue = (TextView) findViewById(R.id.tokenValue);
		TextView orderTotalValue = (TextView) findViewById(R.id.orderTotalValue);
		TextView couponDiscountValue = (TextView) findViewById(R.id.couponValue);
		TextView grandTotalValue = (TextView) findViewById(R.id.grandTotalValue);
		// The window is sized from 700 by 500 through GeneralUtilities.getWidgetDimension.
		getWindow().setLayout(GeneralUtilities.getWidgetDimension(context, 700), GeneralUtilities.getWidgetDimension(context, 500));
		PaymentCompleteItemAdapter adapter = new PaymentCompleteItemAdapter(context, brt.getItems());
		list.setAdapter(adapter);
		// The subtotal row appears only when something can set it apart from the grand total: a
		// token, a coupon, or positive tax, tips or service fee percentage.
		if (token != null ||
			coupon != null ||
			brt.getTax() > 0 ||
			brt.getTips() > 0 ||
			brt.getServiceFeePercentage() > 0) {
			orderTotalTV.setVisibility(View.VISIBLE);
			orderTotalValue.setVisibility(View.VISIBLE);
			orderTotalValue.setText(dollarFormatter.format(brt.getSubTotal()));
		}
		if (coupon != null) {
			couponDiscountTV.setVisibility(View.VISIBLE);
			couponDiscountValue.setVisibility(View.VISIBLE);
			couponDiscountValue.setText(dollarFormatter.format(coupon.getAmount()));
		}
		if (token != null) {
			tokenTV.setVisibility(View.VISIBLE);
			tokenValue.setVisibility(View.VISIBLE);
			tokenValue.setText(dollarFormatter.format(token.getTotal()));
			// The token label is replaced only for one named event, compared after lowercasing,
			// and only when the token amount equals ACL_2019_AMEX_TOKEN_AMOUNT.
			if (brt.getEventName().toLowerCase().equals("austin city limits 2019") && token.getAmount() == BrandingImagesUtils.ACL_2019_AMEX_TOKEN_AMOUNT) {
				tokenTV.setText(R.string.label_amex_token);
			}
		}
		if (brt.getTips() > 0) {
			TextView tipTV = (TextView) findViewById(R.id.tipTV);
			tipTV.setVisibility(View.VISIBLE);
			TextView tipValue = (TextView) findViewById(R.id.tipValue);
			tipValue.setVisibility(View.VISIBLE);
			tipValue.setText(dollarFormatter.format(brt.getTips()));
		}
		if (brt.getTax() > 0) {
			TextView taxTV = (TextView) findViewById(R.id.taxesTV);
			taxTV.setVisibility(View.VISIBLE);
			TextView taxValue = (TextView) findViewById(R.id.taxesValue);
			taxValue.setVisibility(View.VISIBLE);
			taxValue.setText(dollarFormatter.format(brt.getTax()));
		}
		// The percentage decides whether the row shows, but the row displays the computed amount
		// from getServiceFee.
		if (brt.getServiceFeePercentage() > 0) {
			TextView serviceFeeTV = (TextView) findViewById(R.id.serviceFeeTV);
			serviceFeeTV.setVisibility(View.VISIBLE);
			TextView serviceFeeValue = (TextView) findViewById(R.id.serviceFeeValue);
			serviceFeeValue.setVisibility(View.VISIBLE);
			serviceFeeValue.setText(dollarFormatter.format(brt.getServiceFee()));
		}
		grandTotalValue.setText(dollarFormatter.format(brt.getTotal()));
		// A result of 0 or less means no image, so the view is left as laid out.
		int leftImage = BrandingImagesUtils.getLeftImage(brt.getEventName());
		if (leftImage > 0) {
			ImageView leftIcon = (ImageView) findViewById(R.id.left_icon);
			leftIcon.setVisibility(View.VISIBLE);
			leftIcon.setImageDrawable(getContext().getResources().getDrawable(leftImage));
		}
		int rightImage = BrandingImagesUtils.getRightImage(brt.getEventName());
		if (rightImage > 0) {
			ImageView rightIcon = (ImageView) findViewById(R.id.right_icon);
			rightIcon.setVisibility(View.VISIBLE);
			rightIcon.setImageDrawable(getContext().getResources().getDrawable(rightImage));
		}
	}

	@Override
	public void onBackPressed() {
		// Back is ignored while the payment summary is shown
	}
}
