/*
 * Shows one text row per printer in the list it is given and maps a tapped row back to the printer
 * at the same position. The listener set by setListener receives that printer.
 */
package com.garbevia.bestring.userinterface;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.garbevia.bestring.R;
import com.garbevia.bestring.datamodel.ReceiptPrinter;
import com.garbevia.bestring.interfaces.StarPrinterSelectionDialogListener;

import java.util.ArrayList;

/**
 * Lists the receipt printers found by a search, one row each with name, IP address, model and
 * status. Tapping a row closes the dialog and hands that printer to the listener; Cancel only
 * closes it.
 */
public class PrinterSelectionDialog extends Dialog implements AdapterView.OnItemClickListener, View.OnClickListener {

	private StarPrinterSelectionDialogListener listener;
	/**
	 * Kept in the same order as the list rows, so a row's position indexes this list directly.
	 */
	private ArrayList<ReceiptPrinter> printers;

	public PrinterSelectionDialog(Context context, ArrayList<ReceiptPrinter> printers) {
		super(context);

		this.printers = printers;

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_printer_selection);
		// Touches outside the window no longer close it, but Back still cancels the dialog as
		// usual.
		setCanceledOnTouchOutside(false);

		ArrayList<String> rows = new ArrayList<String>();
		for (ReceiptPrinter printer : printers) {
			// The fields are joined with three spaces: name, IP address, model and status on one
			// line.
			rows.add(printer.getPrinterName() + "   " + printer.getIpAddress() + "   "
					+ printer.getPrinterModel() + "   " + printer.getPrinterStatus());
		}
		ListView printerList = (ListView) findViewById(R.id.printerList);
		printerList.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, rows));
		printerList.setOnItemClickListener(this);

		findViewById(R.id.printerSelectionCancelButton).setOnClickListener(this);
	}

	public void setListener(StarPrinterSelectionDialogListener listener) {
		this.listener = listener;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		dismiss();
		// setListener must have been called by now, as the listener is used here without a check.
		listener.printerSelectionComplete(printers.get(position));
	}

	@Override
	public void onClick(View v) {
		dismiss();
	}
}
