/*
 * Lets the cashier step a token count with minus and plus buttons, shows the count and its money
 * value, and reports the chosen count or a cancel to the listener given at construction. The
 * constructor works out the cap from the wristband's tokens and the order total, clamps the
 * starting count to that cap, and draws it. Each step redraws through showCount. OK and Cancel
 * both close the dialog before calling the listener.
 */
package com.garbevia.bestring.userinterface;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.garbevia.bestring.R;
import com.garbevia.bestring.datamodel.responses.CashTokenInfo;
import com.garbevia.bestring.utilities.DisplayPriceFormatter;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Picks how many of a wristband's cash tokens go toward the order. The count runs from 0 up to the
 * tokens left on the wristband or the tokens that cover the total, whichever is fewer. 0 approved
 * means no token is used.
 */
public class ApplyTokensDialog extends Dialog implements View.OnClickListener {

	public interface ApplyTokensDialogListener {
		void onTokensApproved(int tokensUsed);

		void onTokensCancelled();
	}

	private ApplyTokensDialogListener listener;
	private CashTokenInfo tokens;
	private int tokensUsed;
	private int maxTokens;
	private TextView countText;
	private TextView valueText;

	public ApplyTokensDialog(Context context, CashTokenInfo tokens, int tokensUsed, double totalWithoutTokens,
			ApplyTokensDialogListener listener) {
		super(context);

		this.tokens = tokens;
		this.listener = listener;

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_apply_tokens);
		setCanceledOnTouchOutside(false);
		// Back and outside taps don't close the dialog, so it ends through OK or Cancel and the
		// listener hears which one.
		setCancelable(false);

		// Tokens that cover the total, the last one possibly in part, e.g. $12.00 with $5 tokens
		// takes 3.
		maxTokens = tokens.count;
		// A token value of 0 or less skips the total check, so the cap stays at the wristband's
		// count and there is no division by zero.
		if (tokens.value > 0) {
			// A negative total counts as 0, which needs no tokens and makes the cap 0.
			int needed = BigDecimal.valueOf(Math.max(totalWithoutTokens, 0))
					.divide(BigDecimal.valueOf(tokens.value), 0, RoundingMode.CEILING).intValue();
			maxTokens = Math.min(maxTokens, needed);
		}
		// A count carried in from before is pulled into range. For example, 5 with a cap of 3
		// starts at 3, and -1 starts at 0.
		this.tokensUsed = Math.max(0, Math.min(tokensUsed, maxTokens));

		((TextView) findViewById(R.id.tokensDescript)).setText(context.getString(R.string.dlg_msg_cash_tokens,
				tokens.count, DisplayPriceFormatter.format(tokens.value)));
		countText = (TextView) findViewById(R.id.tokensCount);
		valueText = (TextView) findViewById(R.id.tokensValue);
		findViewById(R.id.decTokenButton).setOnClickListener(this);
		findViewById(R.id.incTokenButton).setOnClickListener(this);
		findViewById(R.id.tokensOKButton).setOnClickListener(this);
		findViewById(R.id.tokensCancelButton).setOnClickListener(this);
		showCount();
	}

	private void showCount() {
		countText.setText(String.valueOf(tokensUsed));
		// BigDecimal keeps the product exact. For example, 3 tokens of 0.1 give 0.3, not a binary
		// double remainder.
		valueText.setText(DisplayPriceFormatter.format(BigDecimal.valueOf(tokens.value).multiply(BigDecimal.valueOf(tokensUsed))));
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.decTokenButton) {
			if (tokensUsed > 0) {
				tokensUsed--;
				showCount();
			}
		} else if (id == R.id.incTokenButton) {
			if (tokensUsed < maxTokens) {
				tokensUsed++;
				showCount();
			}
		} else if (id == R.id.tokensOKButton) {
			// The dialog is dismissed first, so a listener that opens another dialog does so after
			// this one is gone.
			dismiss();
			listener.onTokensApproved(tokensUsed);
		} else if (id == R.id.tokensCancelButton) {
			dismiss();
			listener.onTokensCancelled();
		}
	}
}
