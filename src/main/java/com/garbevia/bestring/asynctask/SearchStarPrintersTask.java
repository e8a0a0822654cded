/*
 * Searches for Star receipt printers in the background and hands the results to a listener on the
 * UI thread. doInBackground fills printerList from the ports that StarIOPort reports, and
 * onPostExecute then passes that list to the listener set through setListener, so the listener
 * must be set before the task finishes.
 */
package com.garbevia.bestring.asynctask;

import android.content.Context;
import android.os.AsyncTask;

import com.garbevia.bestring.datamodel.ReceiptPrinter;
import com.garbevia.bestring.enums.PrinterModel;
import com.garbevia.bestring.interfaces.SearchStarPrintersTaskListener;
import com.garbevia.bestring.utilities.FCSLogger;
import com.garbevia.bestring.utilities.starprinter.StarPrinterUtilities;
import com.starmicronics.stario.PortInfo;
import com.starmicronics.stario.StarIOPort;

import java.util.ArrayList;
import java.util.List;

/**
 * The Class SearchStarPrintersTask. This class asynchronously searches for Star Receipt Printers on the given search target.
 */
public class SearchStarPrintersTask extends AsyncTask<String, Integer, Long> {

	/**
	 * Created afresh at the start of each run. If the search throws, it still holds whatever
	 * entries were built before the failure, which is an empty list when the search call itself
	 * fails.
	 */
	private ArrayList<ReceiptPrinter> printerList=null;
	/**
	 * The listener.
	 */
	private SearchStarPrintersTaskListener	listener = null;

	private Context context=null;

	private FCSLogger logger=null;
	/**
	 * @param context
	 * context
	 */
	public SearchStarPrintersTask(Context context){
		this.context=context;
		logger = FCSLogger.getInstance();
		logger.method_entry_trace();


	}

	/**
	 * @param listener
	 * listener
	 */
	public void setListener(SearchStarPrintersTaskListener listener) {
		this.listener = listener;
	}
	/**
	 * Checks the status of the printer.
	 * 
	 * @param ipAddress
	 * ipAddress
	 * @return the printer status
	 */
	public String getStatus(String ipAddress) {
	      // Asks the printer at the given port name for its status text. doInBackground calls this
	      // once for each discovered port that reports a MAC address.
	      return StarPrinterUtilities.CheckStatus(context, ipAddress, "", true);
	}

	@Override
	protected Long doInBackground(String... params) {
		// Only the first argument is read. It is passed unchanged to StarIOPort.searchPrinter as
		// the search target.
		String searchString=params[0];
		ArrayList<PortInfo> arrayDiscovery = new ArrayList<PortInfo>();
		List<PortInfo> TCPPortList;
		ReceiptPrinter printer=null;
		printerList = new ArrayList<ReceiptPrinter>();
		try {
			logger.method_entry_trace();

			TCPPortList = StarIOPort.searchPrinter(searchString);

			for(PortInfo portInfo : TCPPortList)
			{
				arrayDiscovery.add(portInfo);
			}
			printerList=new ArrayList<ReceiptPrinter>();
			for(PortInfo discovery : arrayDiscovery) {
				printer=new ReceiptPrinter();
				// A port with an empty MAC address is still added to the list, but as a
				// ReceiptPrinter with no address, model or status set.
				if(discovery.getMacAddress().equals("") == false){
					printer.setPrinterMacAddress(discovery.getMacAddress());
					printer.setIpAddress(discovery.getPortName());
					// The model is set to STAR only when the port reports a model name. Otherwise
					// it is left at the ReceiptPrinter default.
					if (discovery.getModelName().equals("")==false) {
						printer.setPrinterModel(PrinterModel.STAR);

					}
					printer.setPrinterStatus(getStatus(discovery.getPortName()));
				}
				printerList.add(printer);
			}

		}
		catch (Exception e) {
			logger.exception(null, e);
		}
		// The Long result is unused. The found printers reach the listener through printerList.
		return null;
	}



	@Override
	protected void onPostExecute(Long result) {
		try{
			logger.method_entry_trace();
			if (listener != null) {
				listener.addStarPrintersToList(printerList);
			}
		}catch (Exception e) {
			logger.exception(null, e);
		}
	}
}
