/*
 * Shows a printer's URL and model. Save stays enabled only while the trimmed URL text parses as a
 * java.net.URL. On Save, the dialog reports the trimmed URL and the model of the checked radio
 * button. MODEL_BUTTONS maps radio buttons to PrinterModel by position, both when preselecting and
 * when reading back. onClick dismisses first, then calls the listener for Save or Disable; Cancel
 * only closes.
 */
package com.garbevia.bestring.userinterface;

import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.garbevia.bestring.R;
import com.garbevia.bestring.enums.PrinterModel;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Sets up a kitchen or bar printer reached by IPP: its URL and model. Save is enabled only while
 * the URL parses; Disable turns the printer off. Every button closes the dialog.
 */
public class CUPSPrinterSetupDetailsDialog extends Dialog implements View.OnClickListener, TextWatcher {

	public interface CUPSPrinterSetupDetailsDialogListener {
		void onPrinterDetailsEntered(String newPrinterURL, PrinterModel model);

		void onCupsPrinterDisableClick();
	}

	/**
	 * Radio button of each PrinterModel, in the enum's order.
	 */
	private static final int[] MODEL_BUTTONS = {R.id.cupsModelSIIE, R.id.cupsModelSIID, R.id.cupsModelSTAR};

	private CUPSPrinterSetupDetailsDialogListener listener;
	private EditText urlEntry;
	private RadioGroup modelGroup;
	private Button saveButton;

	public CUPSPrinterSetupDetailsDialog(Context context, String currentUrl, PrinterModel currentModel,
			CUPSPrinterSetupDetailsDialogListener listener) {
		super(context);

		this.listener = listener;

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_cups_printer_setup);
		setCanceledOnTouchOutside(false);

		saveButton = (Button) findViewById(R.id.cupsSaveButton);
		saveButton.setOnClickListener(this);
		findViewById(R.id.cupsDisableButton).setOnClickListener(this);
		findViewById(R.id.cupsCancelButton).setOnClickListener(this);

		modelGroup = (RadioGroup) findViewById(R.id.cupsPrinterModelRG);
		// currentModel must not be null, and its ordinal must fall within MODEL_BUTTONS, or this
		// line throws.
		modelGroup.check(MODEL_BUTTONS[currentModel.ordinal()]);

		urlEntry = (EditText) findViewById(R.id.cupsPrinterUrl);
		urlEntry.addTextChangedListener(this);
		urlEntry.setText(currentUrl);
		// Sets Save's starting state from the filled-in URL, so an empty or unparseable saved URL
		// opens with Save disabled.
		afterTextChanged(urlEntry.getText());
	}

	@Override
	public void onClick(View v) {
		dismiss();
		int id = v.getId();
		if (id == R.id.cupsSaveButton) {
			// If no button is checked, getCheckedRadioButtonId returns -1, nothing matches, and
			// the first model is used.
			PrinterModel model = PrinterModel.values()[0];
			for (int i = 0; i < MODEL_BUTTONS.length; i++) {
				if (MODEL_BUTTONS[i] == modelGroup.getCheckedRadioButtonId()) {
					model = PrinterModel.values()[i];
				}
			}
			// Trimmed the same way as in afterTextChanged, so the reported text is the text that
			// passed the check.
			listener.onPrinterDetailsEntered(urlEntry.getText().toString().trim(), model);
		} else if (id == R.id.cupsDisableButton) {
			listener.onCupsPrinterDisableClick();
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
		boolean valid;
		try {
			// Only the syntax is checked and the printer is not contacted. An empty entry fails
			// because it has no protocol.
			new URL(s.toString().trim());
			valid = true;
		} catch (MalformedURLException e) {
			valid = false;
		}
		saveButton.setEnabled(valid);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
}
