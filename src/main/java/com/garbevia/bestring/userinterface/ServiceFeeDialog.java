/*
 * Lets the user pick a service fee of 18, 20 or 22 percent, or clear it, and hands the choice to a
 * listener on OK. The constructor wires every button to onClick and preloads any earlier choice.
 * onClick either updates the held percentage and its label or calls the listener, which gets this
 * dialog and must close it itself.
 */
package com.garbevia.bestring.userinterface;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.garbevia.bestring.R;

public class ServiceFeeDialog extends Dialog implements android.view.View.OnClickListener {
	
	// Interface
	public interface ServiceFeeDialogListener {
		public void processServiceFee(Dialog dialog, int percentage);
		public void cancelServiceFee(Dialog dialog);
	}
	
	// Private data
	private Button okButton;
	private ServiceFeeDialogListener listener;
	/**
	 * Stays 0 until an option or a positive previous value sets it; clear puts it back to 0.
	 */
	private int percentage;
	private TextView percentageText;
	
    public ServiceFeeDialog (Context context, int prevSelectedPercentage, ServiceFeeDialogListener listener) {
        super(context);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_service_fee);
        setCanceledOnTouchOutside(false);
        
        this.listener = listener;
        
        okButton = (Button) findViewById(R.id.btn_ok);
        okButton.setOnClickListener(this);
        // OK starts disabled so that a fee must be chosen first, unless a previous choice
        // re-enables it below.
        okButton.setEnabled(false);
        
        Button cancelButton = (Button) findViewById(R.id.btn_cancel);
        cancelButton.setOnClickListener(this);
        
        Button clearButton = (Button) findViewById(R.id.option_clear);
        clearButton.setOnClickListener(this);
        
        Button percentage_18 = (Button) findViewById(R.id.option_18);
        percentage_18.setOnClickListener(this);
        Button percentage_20 = (Button) findViewById(R.id.option_20);
        percentage_20.setOnClickListener(this);
        Button percentage_22 = (Button) findViewById(R.id.option_22);
        percentage_22.setOnClickListener(this);
        
        percentageText = (TextView) findViewById(R.id.percentage);
        
        // A previous value of 0 or less keeps the fresh state. Any positive value is kept and
        // enables OK, but only 18, 20 and 22 update the label; e.g. 15 would be sent on OK while
        // the label keeps the layout text.
        if (prevSelectedPercentage > 0) {
        	percentage = prevSelectedPercentage;
            okButton.setEnabled(true);
            switch (prevSelectedPercentage) {
            case 18:
            	percentageText.setText("18%");
            	break;
            case 20:
                percentageText.setText("20%");
                break;
            case 22:
                percentageText.setText("22%");
                break;
            default:
                break;
            }
        }
    }

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_ok:
			listener.processServiceFee(this, percentage);
			break;
		case R.id.btn_cancel:
			listener.cancelServiceFee(this);
			break;
        case R.id.option_clear:
            // Clearing resets the value and label but leaves OK's enabled state as it was.
            percentage = 0;
            percentageText.setText ("No percentage selected");
            break;
		case R.id.option_18:
			percentage = 18;
            percentageText.setText ("18%");
			okButton.setEnabled(true);
			break;
        case R.id.option_20:
            percentage = 20;
            percentageText.setText ("20%");
            okButton.setEnabled(true);
            break;
		case R.id.option_22:
	        percentage = 22;
            percentageText.setText ("22%");
	        okButton.setEnabled(true);
			break;
		default:
			break;
		}
	}
}
