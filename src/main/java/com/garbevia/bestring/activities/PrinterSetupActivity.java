/*
 * Lets the user find and choose a network receipt printer, clear a Seiko printer's graphics
 * memory, and set the URL and model for kitchen and bar printers, which are kept in shared
 * preferences. A search runs two discoveries at once. PrinterManager discovery reports through
 * finishEvent, and SearchStarPrintersTask reports through addStarPrintersToList. Both add to
 * receiptPrinterList and call searchEnded, which shows the combined result once searchesRunning
 * drops to zero. A chosen printer is saved through StarPrinterUtilities and shown in the info
 * panel, which onCreate also fills from the saved printer. Memory clearing runs on a worker thread
 * that prepares its own Looper, so it can show dialogs.
 */
package com.garbevia.bestring.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garbevia.bestring.R;
import com.garbevia.bestring.app.BestRingApp;
import com.garbevia.bestring.asynctask.SearchStarPrintersTask;
import com.garbevia.bestring.datamodel.ReceiptPrinter;
import com.garbevia.bestring.enums.PrinterModel;
import com.garbevia.bestring.interfaces.CheckStarPrinterStatusListener;
import com.garbevia.bestring.interfaces.ProgressIndicatorDialogListener;
import com.garbevia.bestring.interfaces.SearchStarPrintersTaskListener;
import com.garbevia.bestring.interfaces.StarPrinterSelectionDialogListener;
import com.garbevia.bestring.userinterface.CUPSPrinterSetupDetailsDialog;
import com.garbevia.bestring.userinterface.PrinterSelectionDialog;
import com.garbevia.bestring.userinterface.ProgressIndicatorDialog;
import com.garbevia.bestring.utilities.seikoprinter.SeikoPrinterUtilities;
import com.garbevia.bestring.utilities.starprinter.StarPrinterUtilities;
import com.brilavik.sdk.thermalprinter.PrinterEvent;
import com.brilavik.sdk.thermalprinter.PrinterException;
import com.brilavik.sdk.thermalprinter.PrinterInfo;
import com.brilavik.sdk.thermalprinter.PrinterListener;
import com.brilavik.sdk.thermalprinter.PrinterManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PrinterSetupActivity extends BestRingActivity implements View.OnClickListener, SearchStarPrintersTaskListener,
        StarPrinterSelectionDialogListener, CheckStarPrinterStatusListener, ProgressIndicatorDialogListener, PrinterListener {

    /**
     * Bound to the Looper of the thread that constructs the activity. finishEvent posts through
     * it, so Seiko results are added to the list on that thread rather than on the thread the SDK
     * calls back on.
     */
    private Handler mHandler = new Handler();
    /**
     * Passed with PRINTER_DISCOVERY_RETRY to startDiscoveryPrinter, as the timeout and retry count
     * of each Seiko discovery.
     */
    private static final int PRINTER_DISCOVERY_TIMEOUT = 3000;
    private static final int PRINTER_DISCOVERY_RETRY = 1;
    /**
     * Replaced on every search. pidCancelButtonClicked and finishEvent read it, so it must refer
     * to the discovery currently running.
     */
    private PrinterManager printerManager;
    /**
     * Synchronized because the Star task and the posted Seiko runnable both add to it. It is
     * cleared at the start of each search.
     */
    private List<ReceiptPrinter> receiptPrinterList;
    private TextView printerName = null;
    private TextView printerIPAddress = null;
    private TextView printerStatus = null;
    private RelativeLayout printerInfoRL = null;
    private SearchStarPrintersTask searchPrintersTask = null;
    private ProgressIndicatorDialog pid = null;
    /**
     * Number of discoveries in the current search that have not reported yet. Each search sets it
     * to 2, and each discovery must call searchEnded exactly once for the result to appear.
     */
    private int searchesRunning = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Injection follows super.onCreate, so the injected fields are filled before anything
        // below can use them.
        super.onCreate(savedInstanceState);
        ((BestRingApp) getApplication()).inject(this);
        setContentView(R.layout.activity_printer_setup);

        // Created here so it already exists when the first search click clears it.
        receiptPrinterList = Collections.synchronizedList(new ArrayList<ReceiptPrinter>());
        printerInfoRL = (RelativeLayout) findViewById(R.id.printerInfoRL);

        Button searchPrinterButton = (Button) findViewById(R.id.searchPrintersButton);
        searchPrinterButton.setOnClickListener(this);

        Button clearPrinterImageMemory = (Button) findViewById(R.id.clearPrinterImageMemory);
        clearPrinterImageMemory.setOnClickListener(this);

        Button setupKitchenPrinterButton = (Button) findViewById(R.id.setupKitchenPrinter);
        setupKitchenPrinterButton.setOnClickListener(this);

        Button setupBarPrinterButton = (Button) findViewById(R.id.setupBarPrinter);
        setupBarPrinterButton.setOnClickListener(this);

        Button settingsButton = (Button) findViewById(R.id.settingsButton);
        settingsButton.setOnClickListener(this);

        printerName = (TextView) findViewById(R.id.printerNameValue);
        printerIPAddress = (TextView) findViewById(R.id.printerIPAddressValue);
        printerStatus = (TextView) findViewById(R.id.printerStatusValue);

        // Shows the printer saved by an earlier selection. The status field stays empty until a
        // selection or checkStatusComplete sets it.
        ReceiptPrinter printer = StarPrinterUtilities.getPrinterInfo(this);
        if (printer != null) {
            // The info panel is visible only when a printer has been saved.
            if (printerInfoRL.getVisibility() == View.INVISIBLE) {
                printerInfoRL.setVisibility(View.VISIBLE);
            }

            if (printerIPAddress != null) {
                printerIPAddress.setText(printer.getIpAddress());
            }

            if (printerName != null) {
                printerName.setText(printer.getPrinterName());
            }

        } else {
            printerInfoRL.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    protected void onStop() {
        super.onStop();

    }

    @Override
    public void checkStatusComplete(String status) {
        if (printerStatus != null) {
            printerStatus.setText(status);
        }
    }

    @Override
    public void pidCancelButtonClicked(ProgressIndicatorDialog pid) {
        if (this.pid != null) {
            this.pid.dismiss();
        }

        if (searchPrintersTask != null) {
            searchPrintersTask.cancel(true);
        }

        if (printerManager != null) {
            printerManager.cancelDiscoveryPrinter();
        }
    }

    /**
     * Called only from searchEnded once both discoveries have reported. An empty list gives an
     * alert. Otherwise the list is copied first, so later additions do not change the list the
     * dialog shows.
     */
    public void searchPrintersComplete() {
        if (pid != null) {
            pid.dismiss();
        }

        // The same list holds Star and Seiko results, so one dialog offers printers of both kinds.
        if (receiptPrinterList.size() == 0) {
            AlertDialog.Builder noPrinterDialog = new AlertDialog.Builder(this);
            noPrinterDialog.setMessage("No Printers Were Found Online");
            noPrinterDialog.setTitle("NO PRINTERS");
            noPrinterDialog.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            noPrinterDialog.show();

        } else {
            //Open the printer list dialog and allow user to select one
            ArrayList<ReceiptPrinter> displayPrinters = new ArrayList(receiptPrinterList);
            PrinterSelectionDialog printerSelectionDialog = new PrinterSelectionDialog(this, displayPrinters);
            printerSelectionDialog.setListener(this);
            printerSelectionDialog.show();
        }
    }

    @Override
    public void printerSelectionComplete(ReceiptPrinter printer) {
        StarPrinterUtilities.savePrinterInfo(this, printer);

        if (printerName != null) {
            printerName.setText(printer.getPrinterName());
        }

        if (printerStatus != null) {
            printerStatus.setText(printer.getPrinterStatus());
        }

        if (printerIPAddress != null) {
            printerIPAddress.setText(printer.getIpAddress());
        }

        printerInfoRL.setVisibility(View.VISIBLE);
    }

    @Override
    public void addStarPrintersToList(ArrayList<ReceiptPrinter> printers) {
        if (printers.size() > 0) {
            receiptPrinterList.addAll(printers);
        }
        searchEnded();
    }

    /**
     * The result is shown once both the Seiko discovery and the Star task have ended.
     */
    private void searchEnded() {
        // The counter is decremented before the comparison. For example, with 2 running the first
        // report leaves 1 and shows nothing, and the second leaves 0 and shows the result.
        if (--searchesRunning == 0) {
            searchPrintersComplete();
        }
    }

    /**
     * Discovery is asynchronous, and its results arrive through finishEvent with event type 1. If
     * starting it throws, the discovery is counted as ended at once, so the Star result can still
     * be shown.
     */
    public void searchSeikoPrinters() {
        printerManager = new PrinterManager();
        try {
            printerManager.startDiscoveryPrinter(this, PRINTER_DISCOVERY_RETRY, PRINTER_DISCOVERY_TIMEOUT);
        } catch (PrinterException e) {
            //ignore error
            searchEnded();
        }
    }

    @Override
    public void onClick(View v) {
        // Switches on view ids, so each button registered in onCreate needs a case here.
        switch (v.getId()) {
            case R.id.settingsButton:
                finish();
                break;

            case R.id.searchPrintersButton:
                // Clears the previous results, so a new search shows only printers found this
                // time.
                receiptPrinterList.clear();
                pid = new ProgressIndicatorDialog(this);
                TextView progressDescriptTx = (TextView) pid.findViewById(R.id.progressIndicatorDescript);
                progressDescriptTx.setText("Searching Printers");
                pid.setProgressIndicatorDialogListener(this);
                pid.show();
                // Set before either discovery starts. A failing Seiko start calls searchEnded at
                // once, and a counter still at 0 would then go negative and the result would never
                // be shown.
                searchesRunning = 2;
                searchSeikoPrinters();
                searchPrintersTask = new SearchStarPrintersTask(this);
                searchPrintersTask.setListener(this);
                //Search for TCP/IP only printers, don't search for bluetooth.
                searchPrintersTask.execute("TCP:");
                break;

            case R.id.clearPrinterImageMemory:
                clearPrinterMemory();
                break;

            // The model is stored as an enum ordinal, with the constant at index 2 as the default.
            // Reordering PrinterModel would change which model a saved value means. The URL
            // defaults to an empty string.
            case R.id.setupKitchenPrinter: {
                SharedPreferences prefs = getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
                String kitchenURL = prefs.getString("kitchen_printer_url", "");
                PrinterModel kitchenPrinterModel = PrinterModel.values()[prefs.getInt("kitchen_printer_model", 2)];
                CUPSPrinterSetupDetailsDialog dialog = new CUPSPrinterSetupDetailsDialog(PrinterSetupActivity.this, kitchenURL, kitchenPrinterModel, new CUPSPrinterSetupDetailsDialog.CUPSPrinterSetupDetailsDialogListener() {
                    @Override
                    public void onPrinterDetailsEntered(String newPrinterURL, PrinterModel model) {
                        SharedPreferences prefs = getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = prefs.edit();
                        // Enabling stores the flag, URL and ordinal together in one apply.
                        editor.putBoolean("kitchen_printer_enabled", true);
                        editor.putString("kitchen_printer_url", newPrinterURL);
                        editor.putInt("kitchen_printer_model", model.ordinal());
                        editor.apply();
                    }

                    @Override
                    public void onCupsPrinterDisableClick() {
                        SharedPreferences prefs = getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("kitchen_printer_enabled", false);
                        // Disabling removes the URL and model, so reopening the dialog falls back
                        // to the defaults.
                        editor.remove("kitchen_printer_url");
                        editor.remove("kitchen_printer_model");
                        editor.apply();
                    }
                });
                dialog.show();
                break;
            }
            // Same flow as the kitchen printer, using the bar_ preference keys.
            case R.id.setupBarPrinter: {
                SharedPreferences prefs = getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
                String barURL = prefs.getString("bar_printer_url", "");
                PrinterModel barPrinterModel = PrinterModel.values()[prefs.getInt("bar_printer_model", 2)];
                CUPSPrinterSetupDetailsDialog dialog = new CUPSPrinterSetupDetailsDialog(PrinterSetupActivity.this, barURL, barPrinterModel, new CUPSPrinterSetupDetailsDialog.CUPSPrinterSetupDetailsDialogListener() {
                    @Override
                    public void onPrinterDetailsEntered(String newPrinterURL, PrinterModel model) {
                        SharedPreferences prefs = getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("bar_printer_enabled", true);
                        editor.putString("bar_printer_url", newPrinterURL);
                        editor.putInt("bar_printer_model", model.ordinal());
                        editor.apply();
                    }

                    @Override
                    public void onCupsPrinterDisableClick() {
                        SharedPreferences prefs = getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("bar_printer_enabled", false);
                        editor.remove("bar_printer_url");
                        editor.remove("bar_printer_model");
                        editor.apply();
                    }
                });
                dialog.show();
                break;
            }
        }
    }

    /**
     * Works on the saved printer, not on a search result. It uses its own PrinterManager, separate
     * from the discovery field.
     */
    private void clearPrinterMemory() {

        final PrinterManager printerManager = new PrinterManager();
        final ReceiptPrinter printer = StarPrinterUtilities.getPrinterInfo(this);

        if (printer == null) {
            showDialog("No printer selected");
            return;
        }

        // Only the SIID and SIIE models get past this check. Any other saved model gets a message
        // instead.
        if (!printer.getPrinterModel().equals(PrinterModel.SIID) && !printer.getPrinterModel().equals(PrinterModel.SIIE)) {
            showDialog("This option is only available for the Seiko printers");
            return;
        }

        // An indeterminate progress dialog stays up until the worker thread finishes.
        final ProgressDialog progressDialog = ProgressDialog.show(this, "Printing", "Clearing printer memory " + printer.getPrinterName(), true);

        new Thread(new Runnable() {

            @Override
            public void run() {

                // Gives this thread a Looper, so showDialog can build AlertDialogs here.
                Looper.prepare();

                SeikoPrinterUtilities utils = new SeikoPrinterUtilities(PrinterSetupActivity.this, printer.getIpAddress(), null);
                try {

                    // Set before connecting, so the receive timeout also applies to the clear
                    // command.
                    printerManager.setReceiveTimeout(20000);

                    utils.connectPrinter(printer.getPrinterModel(), printerManager);
                    // If connectPrinter throws, control goes straight to the catch without a
                    // disconnect. Once connected, the finally disconnects even if clearing fails.
                    try {
                        utils.clearAndDefragmentGraphicsMemory(printerManager);
                    } finally {
                        utils.disconnectPrinter(printerManager);
                    }

                    showDialog("Process successful");

                } catch (PrinterException e) {
                    e.printStackTrace();
                    // The error dialog shows the exception message followed by its error code.
                    showDialog(e.getMessage() + " " + e.getErrorCode());
                }

                progressDialog.dismiss();
                // Keeps the thread processing messages, so the result dialog can run. The loop
                // ends when showDialog's dismiss listener quits this Looper.
                Looper.loop();

            }
        }).start();
    }

    /**
     * Builds and shows the alert on the calling thread. When it is dismissed, it quits that
     * thread's Looper unless it is the main Looper. That ends the loop started in
     * clearPrinterMemory and leaves main-thread calls unaffected.
     */
    private void showDialog(String message) {
        android.app.AlertDialog.Builder ab = new android.app.AlertDialog.Builder(this);
        ab.setMessage(message);
        ab.setTitle("Message");
        ab.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog shown = ab.show();
        shown.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                Looper looper = Looper.myLooper();
                if (looper != null && looper != Looper.getMainLooper()) {
                    looper.quit();
                }
            }
        });

    }

    @Override
    public void finishEvent(PrinterEvent printerEvent) {
        int eventType = printerEvent.getEventType();
        // Only the end of a discovery (1) is handled; a cancelled one (2) and every other event
        // are ignored.
        switch (eventType) {
            // Printer discovery events
            case 1: {

                mHandler.post(new Runnable() {
                    @Override
                    public void run() {

                        ArrayList<PrinterInfo> foundPrinters = printerManager.getFoundPrinter();
                        if (foundPrinters.size() > 0) {
                            for (PrinterInfo foundPrinter : foundPrinters) {
                                ReceiptPrinter rp = new ReceiptPrinter();
                                rp.setIpAddress(foundPrinter.getIpAddress());
                                // A model name of "RP-D10" maps to SIID, and every other name maps
                                // to SIIE. So clearPrinterMemory accepts any printer found by this
                                // discovery.
                                if (foundPrinter.getPrinterModelName().equals("RP-D10")) {
                                    rp.setPrinterModel(PrinterModel.SIID);
                                } else {
                                    rp.setPrinterModel(PrinterModel.SIIE);
                                }
                                // The status is set to "Online" for each printer found, and the
                                // MAC address comes from the discovery result.
                                rp.setPrinterStatus("Online");
                                rp.setPrinterMacAddress(foundPrinter.getMacAddress());
                                receiptPrinterList.add(rp);
                            }
                        }
                        // Counted even when Seiko discovery found nothing, so the combined result
                        // is always shown.
                        searchEnded();
                    }
                });
                break;
            }
        }
    }
}
