/*
 * Shows a dialog of radio options for paying a tab without cash and reports the chosen option to a
 * listener. The constructor injects ClientProducts. It then shows each of four options only when
 * its client feature is on and the tag or stored-value data supports it, and it disables options
 * that cannot cover the tab. Checking any option enables OK; OK dispatches on the checked option
 * id and Cancel calls the cancel callback. The dialog never dismisses itself; each callback
 * receives it.
 */
package com.garbevia.bestring.userinterface;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.garbevia.bestring.R;
import com.garbevia.bestring.app.BestRingApp;
import com.garbevia.bestring.datamodel.ClientProducts;
import com.garbevia.bestring.datamodel.NFCTag;
import com.garbevia.bestring.datamodel.BestRingTab;
import com.garbevia.bestring.datamodel.responses.StoredValueTagInfo;
import com.garbevia.bestring.utilities.DisplayPriceFormatter;

import javax.inject.Inject;

public class SelectCashlessMethodDialog extends Dialog implements Button.OnClickListener {
	
    /**
     * Client feature switches that decide which payment options are offered.
     */
    @Inject ClientProducts mClientProducts;
    
	// Interface
	public interface SelectCashlessMethodDialogListener {
		public void onCreditCardChargeSelected (Dialog dialog);
		public void onSVCurrencySelected (Dialog dialog);
		public void onSVItemTokenSelected (Dialog dialog);
		public void onSVCashTokenSelected (Dialog dialog);
		public void onSelectCashlessMethodCancelled (Dialog dialog);
	}
	
	private SelectCashlessMethodDialogListener mListener;
	private RadioGroup cashlessOptions;
	
	// Constructors
    public SelectCashlessMethodDialog (Context context, NFCTag nfcTag, StoredValueTagInfo storedValueTagInfo, BestRingTab tab, SelectCashlessMethodDialogListener listener) {
        super(context);
        ((BestRingApp) getContext().getApplicationContext()).inject(this);
        mListener = listener;
        
        setContentView(R.layout.dialog_select_cashless_method);
        setTitle (R.string.dlg_title_select_cashless_method);
        
        cashlessOptions = (RadioGroup) findViewById(R.id.cashless_options);
        
        final Button okButton = (Button) findViewById(R.id.btn_ok);
        Button cancelButton = (Button) findViewById(R.id.btn_cancel);
        
        RadioButton optionCCCharge = (RadioButton) findViewById(R.id.option_credit_card_charge);
        // Card charge needs RFID enabled plus a tag that is present, has a non-zero status and is
        // not declined; a null tag hides the option.
        if (mClientProducts.isRFIDEnabled() && nfcTag != null && nfcTag.getStatus() != 0 && !nfcTag.isDeclined()) {
        	optionCCCharge.setVisibility(View.VISIBLE);
        } else {
        	optionCCCharge.setVisibility(View.GONE);
        }
        
        RadioButton optionSVCurrency = (RadioButton) findViewById(R.id.option_sv_currency);
        // storedValueTagInfo is dereferenced whether or not any feature is enabled, so callers
        // must pass a non-null object even when the tag holds no stored value.
        if (mClientProducts.isStoredValueCurrencyEnabled() && storedValueTagInfo.svCurrency != null) {
        	optionSVCurrency.setVisibility(View.VISIBLE);
        	optionSVCurrency.setText(getContext().getString(R.string.option_stored_value_credits_double_with_amount, 
        			DisplayPriceFormatter.format(storedValueTagInfo.svCurrency.amountLeft)));
        	// The option stays visible but is disabled when the balance cannot cover the whole
        	// tab, e.g. 5.00 left against an 8.00 grand total.
        	if (storedValueTagInfo.svCurrency.amountLeft < tab.getGrandTotal()) {
        		optionSVCurrency.setEnabled(false);
        	}
        } else {
        	optionSVCurrency.setVisibility(View.GONE);
        }
        
        RadioButton optionSVTokenItem = (RadioButton) findViewById(R.id.option_sv_token_item);
        if (mClientProducts.isItemTokenEnabled() && storedValueTagInfo.svItemTokens != null && storedValueTagInfo.svItemTokens.count > 0) {
        	optionSVTokenItem.setVisibility(View.VISIBLE);
        	
        	optionSVTokenItem.setText(getContext().getString(R.string.option_sv_token_item, 
        			storedValueTagInfo.svItemTokens.count));
        	
        	// Tokens cover count times value products: with 3 tokens of value 2, a tab of 7
        	// products exceeds 6 and the option is disabled, while 6 or fewer keep it enabled.
        	if (tab.getProductsCounter() > storedValueTagInfo.svItemTokens.count * storedValueTagInfo.svItemTokens.value) {
        		optionSVTokenItem.setEnabled(false);
        	}
        	
        	
        } else {
        	optionSVTokenItem.setVisibility(View.GONE);
        }
        
        RadioButton optionSVTokenCash = (RadioButton) findViewById(R.id.option_sv_token_cash);
        // Cash tokens are hidden once the tab already holds a token.
        if (mClientProducts.isCashTokenEnabled() && storedValueTagInfo.svCashTokens != null && storedValueTagInfo.svCashTokens.count > 0
        		&& tab.getToken() == null) {
         	optionSVTokenCash.setVisibility(View.VISIBLE);
	    	// Unlike the item token label, this label shows the single token value rather than the
	    	// count.
	    	optionSVTokenCash.setText(getContext().getString(R.string.option_sv_token_cash, 
	    			DisplayPriceFormatter.format(storedValueTagInfo.svCashTokens.value)));
	    } else {
	    	optionSVTokenCash.setVisibility(View.GONE);
	    }
	    
	    // OK becomes usable as soon as any option is checked.
	    cashlessOptions.setOnCheckedChangeListener (new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged (RadioGroup radioGroup, int checkedId) {
				okButton.setEnabled (true);
			}
	    });
	    
	    okButton.setOnClickListener(this);
	    cancelButton.setOnClickListener(this);
	}
	
	@Override
	public void onClick (View view) {
		if (view.getId() == R.id.btn_ok) {
			// A checked id that matches none of the four cases, including -1 when nothing is
			// checked, does nothing and leaves the dialog open.
			switch (cashlessOptions.getCheckedRadioButtonId()) {
				case R.id.option_credit_card_charge:
					mListener.onCreditCardChargeSelected(this);
					break;
				case R.id.option_sv_currency:
					mListener.onSVCurrencySelected(this);
					break;
				case R.id.option_sv_token_item:
					mListener.onSVItemTokenSelected(this);
					break;
				case R.id.option_sv_token_cash:
					mListener.onSVCashTokenSelected(this);
					break;
				default:
					break;
			}
		} else {
			// Every click that is not OK is treated as cancel; only the OK and Cancel buttons
			// register this listener.
			mListener.onSelectCashlessMethodCancelled(this);
		}
	}
}
