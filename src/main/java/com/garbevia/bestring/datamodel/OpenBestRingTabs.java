/*
 * Holds the in-memory list of open tabs and fills it from the encrypted tab files in a per-client
 * folder under the app's internal storage. The list is null until it is read from storage or a tab
 * is added. getTabs reloads it when it is null or when the caller asks, and sorts it by tab ID.
 * Other callers look tabs up by card data or name, add and remove them, or merge several into one.
 * Merging and the lookup by card both depend on the list that the last load or add left behind.
 */
package com.garbevia.bestring.datamodel;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.garbevia.bestring.enums.ProductStatus;
import com.garbevia.bestring.interfaces.BestRingTabSyncTaskListener;
import com.garbevia.bestring.userinterface.ProgressIndicatorDialog;
import com.garbevia.bestring.utilities.EncryptionUtilities;
import com.garbevia.bestring.utilities.GeneralUtilities;
import com.garbevia.bestring.utilities.Logger;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

/*
* This is to manage the open tabs in memory
*/
public class OpenBestRingTabs implements BestRingTabSyncTaskListener {

    /**
     * Null means no tabs have been loaded or added yet; readTabsFromDisc and removeAll reset it to
     * null before any reload.
     */
    private ArrayList<BestRingTab> openTabs = null;
    /**
     * Dismissed when the tab sync callback fires, but only if a dialog has been set.
     */
    private ProgressIndicatorDialog pid = null;
    private ClientProducts clientProducts = null;

    public OpenBestRingTabs(Application context, ClientProducts clientProducts) {
        this.clientProducts = clientProducts;
    }

    /**
     * Returns 0 both when the list was never loaded and when it is empty.
     */
    public int getOpenTabCount() {
        int numTabs = 0;

        if (openTabs != null) {
            numTabs = openTabs.size();
        }

        return numTabs;
    }

    /**
     * Reads storage only when nothing is loaded yet or fromStorage is true; otherwise it returns
     * the cached list as it is. Tabs added later through addToTabs are not re-sorted.
     */
    public ArrayList<BestRingTab> getTabs(boolean fromStorage, Context context) {
        if ((openTabs == null) || (fromStorage)) {
            readTabsFromDisc(context);
            if ((openTabs != null) && (openTabs.size() > 0)) {
                Collections.sort(openTabs, new CustomComparatorTabAsc());
            }
        }

        return openTabs;
    }

    /**
     * Returns the first tab whose card matches epd on number, expiration month, expiration year
     * and card type, or null. Matching on the number alone is not enough.
     */
    public BestRingTab getTab(EncryptedPaymentData epd) {
        BestRingTab tab = null;

        if ((epd != null) && (openTabs != null) && (openTabs.size() > 0)) {

            int i = 0;
            boolean done = false;
            while (!(done)) {

                BestRingTab ct = openTabs.get(i);

                if (ct != null) {
                    // Check for more than just the EPD number
                    // when determining if it is the same tab or not
                    EncryptedPaymentData tabEpd = ct.getEpd();
                    if (tabEpd != null) {
                        String tabNumber = "";
                        String ccNumber = "";
                        String tabExpMonth = "";
                        String ccExpMonth = "";
                        // If decoding throws, any of these four values not yet read stays an empty
                        // string, and the comparison below uses it as is.
                        try {
                            tabNumber = tabEpd.getNumber();
                            ccNumber = epd.getNumber();
                            tabExpMonth = tabEpd.getExpirationMonth();
                            ccExpMonth = epd.getExpirationMonth();
                        } catch (UnsupportedEncodingException ue) {
                            Logger.errorNotify(ue);
                        }
                        if (tabNumber.equals(ccNumber)) {
                            if ((tabExpMonth.equals(ccExpMonth)) &&
                                    (tabEpd.getExpirationYear().equals(epd.getExpirationYear())) &&
                                    (tabEpd.getCardType().equals(epd.getCardType()))) {
                                // all is well
                                tab = ct;
                                // all done
                                done = true;
                            }
                        }
                    }
                }
                i++;
                // The check comes after the increment, so the last index is still examined before
                // the loop ends.
                if (i >= openTabs.size()) {
                    // no more records to read so break out of the loop
                    done = true;
                }
            }

        }
        return tab;
    }

    /**
     * Returns the first tab whose name equals name exactly; tabs with no name never match.
     */
    public BestRingTab getTab(String name) {
        BestRingTab brTab = null;

        if (openTabs != null) {

            for (BestRingTab tab : openTabs) {

                if ((tab.getTabName() != null) && (tab.getTabName().equals(name))) {
                    brTab = tab;
                    break;
                }
            }
        }

        return brTab;
    }

    public void addToTabs(BestRingTab ct) {

        if (openTabs == null) {
            openTabs = new ArrayList<BestRingTab>();
        }
        openTabs.add(ct);

    }

    /**
     * Removes only the first tab with the same tab ID, compared as strings, and then stops. Null
     * or an unknown ID leaves the list unchanged.
     */
    public void removeFromTabs(BestRingTab ct) {

        if (ct != null) {

            if ((openTabs != null) && (openTabs.size() > 0)) {
                Boolean done = false;
                int i = 0;
                while (!(done)) {

                    BestRingTab cTab = openTabs.get(i);

                    if ((cTab != null) && (cTab.getTabID().compareTo(ct.getTabID()) == 0)) {
                        // done
                        openTabs.remove(i);
                        done = true;
                    }
                    i++;
                    if (i >= openTabs.size()) {
                        // no more records to read so break out of the loop
                        done = true;
                    }
                }
            }
        }

    }

    public void removeAll() {
        if (openTabs != null) {
            synchronized (openTabs) {
                openTabs = null;
            }
        }
    }

    @Override
    public void bestRingTabsSynced() {

        if (pid != null) {
            pid.dismiss();
        }
    }

    /**
     * mergingTabs holds one flag per position in openTabs. For example, flags [true,false,true]
     * with destTabIndex 0 merge only the tab at index 2 into the tab at index 0. If the
     * destination is also flagged, it is skipped.
     */
    public void mergeTabs(Context context, ArrayList<Boolean> mergingTabs, int destTabIndex) {
        // get merged tab
        BestRingTab destTab = openTabs.get(destTabIndex);
        if (destTab != null) {
            Logger.debug("DEST TAB:" + destTab.getTabID());
            // put tabs to merge in new list
            int i = 0;
            // The selected tabs are collected before any are removed, because removeFromTabs
            // shifts the later indices, and the flag positions would then point at the wrong tabs.
            ArrayList<BestRingTab> brtList = new ArrayList<BestRingTab>();
            for (Boolean selectedTab : mergingTabs) {
                if (selectedTab == true) {
                    BestRingTab mergingTab = openTabs.get(i);
                    brtList.add(mergingTab);
                }
                i++;
            }
            // merge and remove tabs from merge list
            for (BestRingTab mergingTab : brtList) {
                Logger.debug("MERGE TAB:" + mergingTab.getTabID());
                if (destTab.getTabID().compareTo(mergingTab.getTabID()) == 0) {
                    Logger.debug("Skipping Merging Dest tab with Dest Tab.");
                } else {
                    // Add items from this tab to other tab.
                    destTab.addTab(mergingTab, context);
                    // take merged tab out of Open Tabs list
                    removeFromTabs(mergingTab);
                    // wipe out the merged tab
                    mergingTab.wipeOut(context);
                }
            }
        }
    }

    /**
     * Replaces the in-memory list with every readable tab file found in the client's folder.
     * Legacy XML tabs and JSON tabs with old discount fields are rewritten to disk in the current
     * form.
     */
    private void readTabsFromDisc(Context context) {
        EncryptionUtilities eu = new EncryptionUtilities();

        // empty out tabs from memory
        this.removeAll();

        // get filenames from the internal storage area
        String clientSubdir = LoginInfo.getClientName(context).toLowerCase().replaceAll(" ", "_");
        // The folder name is the client name in lower case with spaces turned into underscores, so
        // "Main Bar" becomes "main_bar". If the folder is missing, the list stays null.
        File clientFolder = context.getFileStreamPath(clientSubdir);
        if (clientFolder.exists()) {
            String[] files = clientFolder.list();
            for (String filename : files) {

                // Only names containing "_tab" are treated as tab files; any other file in the
                // folder is ignored.
                if (filename.contains("_tab")) {

                    Logger.debug(filename);
                    // read file
                    StringBuilder sb = new StringBuilder();
                    try {
                        // If the read fails, the file is logged and skipped, and the remaining
                        // files still load.
                        sb = readFile(clientFolder, filename);
                    } catch (IOException ioe) {
                        Logger.errorNotify(ioe);
                        continue;
                    }

                    // get file as string
                    String fileString = sb.toString();
                    // get file as byte array
                    byte[] encryptedFileBytes = GeneralUtilities.stringToByteArray(fileString);
                    // decrypt file
                    byte[] rawFileData = eu.decrypt(encryptedFileBytes, 3);

                    // create string from byte array
                    String tabXmlString = "";
                    try {
                        // If decoding fails, the text stays empty and goes to the JSON branch.
                        tabXmlString = new String(rawFileData, "UTF8");
                    } catch (UnsupportedEncodingException uee) {

                        Logger.errorNotify(uee);
                    }

                    // A leading "<" marks the older XML format. Such a tab is written back as
                    // JSON, so the next load takes the JSON path.
                    if (tabXmlString.startsWith("<")) {
                        // XML
                        BestRingTab bt = new BestRingTab(tabXmlString);
                        // put file back to disc as JSON
                        bt.writeTabToDisk(context);
                        // add tab to open tabs list
                        this.addToTabs(bt);
                    } else {
                        // JSON
                        Gson gson = new Gson();
                        try {
                            BestRingTab bt = gson.fromJson(tabXmlString, BestRingTab.class);

                            // prevent loading the same cc card
                            if (getTab(bt.getEpd()) == null) {

                                boolean changed = false;
                                for (ShoppingCartItem item : bt.getItems()) {

                                    // A positive general discount on an employee-discount item is
                                    // moved into the employee discount field and cleared. The unit
                                    // price is then set to price minus price times that
                                    // percentage, used as a fraction: price 10 with 0.25 gives
                                    // 7.5.
                                    if (item.getStatus() == ProductStatus.EMPLOYEE_DISCOUNT &&
                                            item.getDiscountPercentage() > 0.0) {
                                        item.setEmployeeDiscountPercentage(item.getDiscountPercentage());
                                        item.setDiscountPercentage(0.0);
                                        // recompute unit price from the employee discount
                                        item.setUnitPrice(
                                                new BigDecimal(item.getProduct().getPrice())
                                                        .subtract(new BigDecimal(item.getProduct().getPrice())
                                                                .multiply(new BigDecimal(item.getEmployeeDiscountPercentage()))));
                                        changed = true;
                                    } else if (item.getStatus() == ProductStatus.TAB_DISCOUNT &&
                                            item.getDiscountPercentage() > 0.0) {
                                        item.setTabDiscountPercentage(item.getDiscountPercentage());
                                        item.setDiscountPercentage(0.0);
                                        changed = true;
                                    }
                                }

                                // The file is rewritten at most once per tab, and only when at
                                // least one item was converted.
                                if (changed) {
                                    // put file back to disc as JSON
                                    bt.writeTabToDisk(context);
                                }

                                this.addToTabs(bt);
                            }
                        } catch (JsonSyntaxException jse) {
                            // A file that fails to parse as JSON is logged and skipped; the
                            // remaining files still load.
                            Log.e("TABS", "Cannot parse tab " + filename, jse);
                        }
                    }
                }
            }
        }
    }

    /**
     * Joins the lines with no separators, so the line breaks in the file are dropped. For example,
     * "ab" and "cd" on two lines become "abcd". The reader is closed even when a read throws.
     */
    private StringBuilder readFile(File clientFolder, String filename) throws IOException {
        BufferedReader br = new BufferedReader(new FileReader(clientFolder + File.separator + filename));
        StringBuilder sb = new StringBuilder();
        try {
            String line = br.readLine();
            while (line != null) {
                sb.append(line);
                line = br.readLine();
            }
        } finally {
            br.close();
        }

        return sb;
    }

    /**
     * Sorts by tab ID in ascending order, ignoring case, so "a2" comes before "B1".
     */
    public class CustomComparatorTabAsc implements Comparator<BestRingTab> {
        @Override
        public int compare(BestRingTab o1, BestRingTab o2) {
            // ascending
            return o1.getTabID().compareToIgnoreCase(o2.getTabID());
        }
    }
}
