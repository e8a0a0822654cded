/*
 * Lets the user pick or create an open tab to hold the current shopping cart, and manage tabs:
 * pay, merge, comp, spill, void, discount, delete and walked. Card data arrives three ways, all of
 * which end in validateCreditCard: keystrokes in onKey, magnetic-track broadcasts, and EMV swipe
 * broadcasts. validateCreditCard then adds the cart to the card's existing tab or creates a new
 * one. displayedTabs maps list rows to tab indexes, selectedTabs keeps one flag per tab index, and
 * the count of set flags decides which buttons are enabled. Entry-dialog callbacks compare the
 * dialog object to choose the action. Adding a cart ends with kitchen/bar printing, an optional
 * item print, and exitTabHome.
 */
package com.garbevia.bestring.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bbpos.bbdevice.BBDeviceController;
import com.garbevia.bestring.R;
import com.garbevia.bestring.adapters.OpenBestRingTabsListItemAdapter;
import com.garbevia.bestring.app.BestRingApp;
import com.garbevia.bestring.datamodel.BatchedTransaction;
import com.garbevia.bestring.datamodel.BestRingTab;
import com.garbevia.bestring.datamodel.ClientProducts;
import com.garbevia.bestring.datamodel.DeclinedCardList;
import com.garbevia.bestring.datamodel.DeviceInfo;
import com.garbevia.bestring.datamodel.EmvSwipeData;
import com.garbevia.bestring.datamodel.EncryptedPaymentData;
import com.garbevia.bestring.datamodel.LoginInfo;
import com.garbevia.bestring.datamodel.OpenBestRingTabs;
import com.garbevia.bestring.datamodel.ShoppingCart;
import com.garbevia.bestring.datamodel.ShoppingCartItem;
import com.garbevia.bestring.enums.DateValidation;
import com.garbevia.bestring.interfaces.DuelFieldEntryDialogListener;
import com.garbevia.bestring.interfaces.PrintStarPrinterReceiptTaskListener;
import com.garbevia.bestring.interfaces.ProgressIndicatorDialogListener;
import com.garbevia.bestring.interfaces.SingleFieldEntryDialogListener;
import com.garbevia.bestring.interfaces.TabMergeDestinationDialogListener;
import com.garbevia.bestring.transaction.BestRingTransaction;
import com.garbevia.bestring.transaction.TransactionManager;
import com.garbevia.bestring.userinterface.DuelFieldEntryDialog;
import com.garbevia.bestring.userinterface.ProgressIndicatorDialog;
import com.garbevia.bestring.userinterface.SingleFieldEntryDialog;
import com.garbevia.bestring.userinterface.TabMergeDestinationDialog;
import com.garbevia.bestring.utilities.CupsPrinterUtilities;
import com.garbevia.bestring.utilities.GeneralUtilities;
import com.garbevia.bestring.utilities.Logger;
import com.garbevia.bestring.utilities.starprinter.StarPrinterUtilities;
import com.garbevia.tools.devices.FCSDeviceManager;
import com.garbevia.tools.devices.impl.EmvSwipeReader;
import com.garbevia.tools.model.CCData;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

import javax.inject.Inject;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class TabHomeActivity extends BestRingActivity implements
		AdapterView.OnItemClickListener, View.OnClickListener, View.OnKeyListener,
		SingleFieldEntryDialogListener, DuelFieldEntryDialogListener,
        TabMergeDestinationDialogListener, ProgressIndicatorDialogListener,
        PrintStarPrinterReceiptTaskListener {
	/**
	 * Used as the log tag when an EMV swipe payload cannot be cast to a map.
	 */
	private static final String TAG = TabHomeActivity.class.getName();

    @Inject
    TransactionManager mTransactionManager;

    @Inject
    ClientProducts mClientProducts;

    @Inject
    DeclinedCardList mDeclinedCardList;

    @Inject
    OpenBestRingTabs openTabs;

	/**
	 * Index into the tab list returned by openTabs.getTabs, not a list row position. It is -1
	 * until a row is clicked, and the pay, add, dialog and discount handlers read it to find their
	 * target tab.
	 */
	private int selectedTabIndex = -1;
	private Button checkoutButton = null;
	private Button searchButton = null;
	private Button seeAllButton = null;
	private Button createTabButton = null;
	private Button closeTabButton = null;
	private Button addToTabButton = null;
	private Button mergeTabButton = null;
	private Button compTabButton = null;
	private Button spillTabButton = null;
	private Button discountTabButton = null;
    private Button deleteTabButton = null;
    private Button refreshTabsButton = null;
    private Button walkedTabButton = null;
    private Button voidTabButton = null;
    /**
     * Remembers the last button pressed so dfedPositiveButtonClicked can check that the two-field
     * dialog was opened for a discount.
     */
    private Button clickedButton = null;
	private EditText lastName = null;
	private EditText cardType = null;
	private ListView listView = null;

	private BestRingTab selectedBRTab = null;

    /**
     * Collects one character per key event from a keyboard-style card reader until ENTER arrives;
     * a fresh builder is then created for the next card.
     */
    private StringBuilder cardDataBuilder = null;

	private ShoppingCart shoppingCart = null;

	private SingleFieldEntryDialog newTabDialog = null;
	private SingleFieldEntryDialog compTabDialog = null;
	private SingleFieldEntryDialog spillTabDialog = null;
	private SingleFieldEntryDialog deleteTabDialog = null;
    private SingleFieldEntryDialog walkedTabDialog = null;
    private SingleFieldEntryDialog voidTabDialog = null;
	private DuelFieldEntryDialog dfed = null;
	private TabMergeDestinationDialog tmdd = null;
    private ProgressIndicatorDialog createTabDialog = null;
    private ProgressDialog printDialog = null;

	private OpenBestRingTabsListItemAdapter otliAdapter = null;
	/**
	 * Row position to tab index. It is the identity mapping after updateTabList or "see all", and
	 * a filtered subset after searchTabs. For example, if a search matches tabs 2 and 5, it holds
	 * [2, 5].
	 */
	private ArrayList<Integer> displayedTabs = null;
	/**
	 * One flag per tab, indexed by tab index and not by row. updateTabList rebuilds it to the full
	 * tab count, and searches reset the flags to false but keep the size, so search results can
	 * still index it by tab index.
	 */
	private ArrayList<Boolean> selectedTabs = null;
	private ArrayList<BestRingTab> brList = null;

	/**
	 * Lets one card read be handled at a time. It is cleared when a read starts and set again by
	 * onResume, by startReadersListener after an error alert, or when a swipe could not make a tab
	 * because the cart was empty.
	 */
	private boolean canProcessCardRead = false;


	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        ((BestRingApp) getApplication()).inject(this);
		setContentView(R.layout.activity_tabhome);

		// The cart is a shared singleton, so items added on other screens are the ones that get
		// attached to a tab here.
		shoppingCart = ShoppingCart.getInstance();

		checkoutButton = (Button) findViewById(R.id.BestRingTabMenuButton);
		checkoutButton.setOnClickListener(this);

        refreshTabsButton = (Button) findViewById(R.id.BestRingTabRefreshButton);
        refreshTabsButton.setOnClickListener(this);
        // The refresh button is hidden and disabled, so its onClick branch cannot be reached from
        // the screen as laid out.
        refreshTabsButton.setVisibility(View.INVISIBLE);
        refreshTabsButton.setEnabled(false);

		createTabButton = (Button) findViewById(R.id.BestRingTabCreateButton);
		createTabButton.setOnClickListener(this);

		closeTabButton = (Button) findViewById(R.id.BestRingTabPaymentButton);
		closeTabButton.setOnClickListener(this);
		// Buttons that act on a tab start disabled; onItemClick enables them according to how many
		// tabs are selected, and updateTabList resets them.
		closeTabButton.setEnabled(false);

		addToTabButton = (Button) findViewById(R.id.BestRingTabAddButton);
		addToTabButton.setOnClickListener(this);
		addToTabButton.setEnabled(false);

		mergeTabButton = (Button) findViewById(R.id.BestRingTabMergeButton);
		mergeTabButton.setOnClickListener(this);
		mergeTabButton.setEnabled(false);

		compTabButton = (Button) findViewById(R.id.BestRingTabCompButton);
		compTabButton.setOnClickListener(this);
		compTabButton.setEnabled(false);

		spillTabButton = (Button) findViewById(R.id.BestRingTabSpillButton);
		spillTabButton.setOnClickListener(this);
		spillTabButton.setEnabled(false);

        voidTabButton = (Button) findViewById(R.id.BestRingTabVoidButton);
        voidTabButton.setOnClickListener(this);
        voidTabButton.setEnabled(false);

		discountTabButton = (Button) findViewById(R.id.BestRingTabDiscountButton);
		discountTabButton.setOnClickListener(this);
		discountTabButton.setEnabled(false);

		deleteTabButton = (Button) findViewById(R.id.BestRingTabDeleteButton);
		deleteTabButton.setOnClickListener(this);
		deleteTabButton.setEnabled(false);

        walkedTabButton = (Button) findViewById(R.id.BestRingTabCloseButton);
        walkedTabButton.setOnClickListener(this);
        walkedTabButton.setEnabled(false);

		searchButton = (Button) findViewById(R.id.BestRingTabSearchButton);
		searchButton.setOnClickListener(this);

		seeAllButton = (Button) findViewById(R.id.BestRingTabShowAllButton);
		seeAllButton.setOnClickListener(this);

        setHeader();

		lastName = (EditText) findViewById(R.id.BestRingTabNameEntry);
		// The name field also receives the card reader's typed characters through onKey, which
		// swallows hardware keystrokes so card data does not appear as text.
		lastName.setOnKeyListener(this);

		cardType = (EditText) findViewById(R.id.BestRingTabCardTypeEntry);

		listView = (ListView) findViewById(R.id.BestRingTabList);
		displayedTabs = new ArrayList<Integer>();
		selectedTabs = new ArrayList<Boolean>();

		listView.setItemsCanFocus(true);
		listView.setEnabled(true);
		listView.setOnItemClickListener(this);

        cardDataBuilder = new StringBuilder();
    }

	public void onResume() {
		super.onResume();

        // The list is reloaded on every return to this screen, so tabs changed by the payment
        // screen or another flow are shown fresh.
        brList = openTabs.getTabs(true, this);
        updateTabList();

        // Receivers are registered here and unregistered in onPause, so card broadcasts are only
        // handled while this screen is in the foreground.
        registerReceiver(creditCardReceiver,
                new IntentFilter("com.garbevia.tools.device.CREDIT_CARD_READ"));
        registerReceiver(emvSwipeReceiver,
                new IntentFilter("com.garbevia.tools.device.EMV_SWIPE_CREDIT_CARD_READ"));

        FCSDeviceManager.startCardReader();
        FCSDeviceManager.startEmvSwipeReader();
        // Reads are enabled only after both readers have been started.
        canProcessCardRead = true;

        // If the EMV reader is connected but reports an invalid key, a non-cancelable error is
        // shown; its OK button only closes the dialog and reading stays enabled.
        if (EmvSwipeReader.isConnected() && !EmvSwipeReader.isValidKey()) {
            AlertDialog.Builder badKeyDialog = new AlertDialog.Builder(TabHomeActivity.this);
            badKeyDialog.setTitle(R.string.dlg_title_error);
            badKeyDialog.setMessage(R.string.dls_msg_bad_walker_keys);
            badKeyDialog.setCancelable(false);
            badKeyDialog.setPositiveButton(R.string.ok, null);
            badKeyDialog.show();
        }
    }

    @Override
	protected void onPause(){
        // Receivers are removed and the read gate is closed before the hardware is stopped, so a
        // late broadcast cannot start a read on a paused screen.
        unregisterReceiver(creditCardReceiver);
        unregisterReceiver(emvSwipeReceiver);
        canProcessCardRead = false;

        FCSDeviceManager.stopCardReader();

        // Need to stop all tablet and BBPOS readers on exit of this page.
        FCSDeviceManager.stopEMVReader();

        super.onPause();
	}

    @Override
    public void onDestroy() {
        // A kitchen/bar print can still be running when exitTabHome finishes the activity, so the
        // progress dialog is dismissed here to avoid leaking its window.
        if (printDialog != null && printDialog.isShowing()) {
            printDialog.dismiss();
        }
        super.onDestroy();
    }

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
        // By default the key is consumed, so characters from the card reader do not land in the
        // name field.
        boolean consumeKeypress = true;

        // A device id of -1 is Android's virtual keyboard, so on-screen typing passes through and
        // still edits the tab name.
        if (event.getDeviceId() == -1) {
            consumeKeypress = false;
        } else if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                // ENTER ends one swipe: everything gathered so far becomes one
                // EncryptedPaymentData. This path does not check canProcessCardRead.
                case KeyEvent.KEYCODE_ENTER:
                    Logger.debug("Card data received, length " + cardDataBuilder.length());

                    EncryptedPaymentData epd = new EncryptedPaymentData(cardDataBuilder.toString());
                    validateCreditCard(epd);

                    cardDataBuilder = new StringBuilder();
                    break;
                // Shift presses are skipped because getUnicodeChar on the following key already
                // applies the shift state, so shifted characters arrive as their upper-case form.
                case KeyEvent.KEYCODE_SHIFT_LEFT:
                case KeyEvent.KEYCODE_SHIFT_RIGHT:
                    // Do nothing
                    break;
                default:
                    // The Unicode value is turned into a char and appended. Key-up events fall
                    // outside this switch and are consumed without being recorded.
                    final char keyChar = Character.toChars(event.getUnicodeChar())[0];

                    cardDataBuilder.append(keyChar);
                    break;
            }
        }

        return consumeKeypress;
	}

	@Override
	public void onItemClick(AdapterView<?> l, View v, int position, long id) {
		if (l.getId() == R.id.BestRingTabList) {
			// The clicked row is turned into the tab index it shows, because the list may be
			// filtered by a search.
			selectedTabIndex = displayedTabs
					.get(position);
			// The adapter toggles the row. A return value equal to the clicked position means the
			// row is now selected, and any other value means it was deselected.
			int selectedItemIndex = otliAdapter.selectItem(position);

			selectedBRTab = openTabs.getTabs(false, this).get(selectedTabIndex);

			if (selectedItemIndex == position) {
				selectedTabs.set(selectedTabIndex, true);
			} else {
				selectedTabs.set(selectedTabIndex, false);
			}

			listView.setItemChecked(position, true);

			// indexOfSelectedTab returns the highest selected tab index, or 0 if none is set. For
			// example, flags [false, true, true] give 2, so that tab becomes selectedBRTab.
			int tabIndex = indexOfSelectedTab();
			selectedBRTab = openTabs.getTabs(false, this).get(tabIndex);
			Logger.debug(selectedBRTab.getTabID());

			int st = numberOfSelectedTabs();
			// With nothing selected, only creating a new tab makes sense, so every tab action is
			// turned off.
			if (st == 0) {
				createTabButton.setEnabled(true);

				closeTabButton.setEnabled(false);
				
				mergeTabButton.setEnabled(false);
				mergeTabButton.setTextColor(getResources().getColor(R.color.FFF));
                
                compTabButton.setEnabled(false);
                
				spillTabButton.setEnabled(false);

                voidTabButton.setEnabled(false);

				walkedTabButton.setEnabled(false);

				addToTabButton.setEnabled(false);
				addToTabButton.setTextColor(getResources().getColor(R.color.FFF));

				discountTabButton.setEnabled(false);

				deleteTabButton.setEnabled(false);
				deleteTabButton.setTextColor(getResources().getColor(R.color.FFF));
			}
			else if (st == 1) {
				createTabButton.setEnabled(false);
				if (selectedBRTab.getItems() != null) {
                    if (!selectedBRTab.getItems().isEmpty()) {
						closeTabButton.setEnabled(true);

						compTabButton.setEnabled(true);
							
						spillTabButton.setEnabled(true);

                        voidTabButton.setEnabled(true);

						if (!selectedBRTab.getStatusString().equals("DISCOUNTED")) {
							discountTabButton.setEnabled(true);
						}
					}
				// A tab that holds card data and was not declined in real time cannot be marked
				// walked. Tabs without card data, or whose real-time charge was declined, can be
				// walked.
				if ((selectedBRTab.getEpd() != null) &&
                        !selectedBRTab.isRealTimeTabDeclined()) {
                        walkedTabButton.setEnabled(false);
                } else
                    walkedTabButton.setEnabled(true);
				}

				// Adding to a tab needs a cart with at least one item.
				if (shoppingCart.getItemsCounter() == 0) {
					addToTabButton.setEnabled(false);
					addToTabButton.setTextColor(getResources().getColor(R.color.FFF));
				}
				else {
					addToTabButton.setEnabled(true);
					addToTabButton.setTextColor(getResources().getColor(R.color.Black));
				}

				mergeTabButton.setEnabled(false);
				mergeTabButton.setTextColor(getResources().getColor(R.color.FFF));
 
                deleteTabButton.setEnabled(true);
				deleteTabButton.setTextColor(getResources().getColor(R.color.Black));

				// The clicked row may have just been deselected, so the target is taken from the
				// one remaining flag. For example, with tab 0 selected, clicking tab 3 twice
				// leaves one selection and sets the index back to 0.
				selectedTabIndex = indexOfSelectedTab();
			}
			else {
				if (selectedBRTab.getItems() != null) {
					mergeTabButton.setEnabled(true);
					mergeTabButton.setTextColor(getResources().getColor(R.color.Black));
				}
				
				createTabButton.setEnabled(false);
				createTabButton.setTextColor(getResources().getColor(R.color.FFF));

				closeTabButton.setEnabled(false);
				closeTabButton.setTextColor(getResources().getColor(R.color.FFF));

				compTabButton.setEnabled(false);
				compTabButton.setTextColor(getResources().getColor(R.color.FFF));
				
				spillTabButton.setEnabled(false);
				spillTabButton.setTextColor(getResources().getColor(R.color.FFF));
  
                voidTabButton.setEnabled(false);
                voidTabButton.setTextColor(getResources().getColor(R.color.FFF));

				discountTabButton.setEnabled(false);
				discountTabButton.setTextColor(getResources().getColor(R.color.FFF));

				addToTabButton.setEnabled(false);
				addToTabButton.setTextColor(getResources().getColor(R.color.FFF));

				deleteTabButton.setEnabled(false);
				deleteTabButton.setTextColor(getResources().getColor(R.color.FFF));

				walkedTabButton.setEnabled(false);
				walkedTabButton.setTextColor(getResources().getColor(R.color.FFF));
			}
		} 
	}

	@Override
	public void onClick(View v) {
		Button b = (Button) v;
        clickedButton = b;

		// This button leaves without setting a result; only the flows that attach the cart finish
		// with RESULT_OK.
		if (b == checkoutButton) {
			finish();
		} else if (b == refreshTabsButton) {
            lastName.setText("");
            cardType.setText("");

            brList = openTabs.getTabs(true, this);
            updateTabList();
        } else if (b == createTabButton) {
            newTabDialog = new SingleFieldEntryDialog(this, "NEW TAB",
                    "PLEASE ENTER TAB NAME", mClientProducts);
            newTabDialog.setAdminCodeField(false, false);
            newTabDialog.setListener(this);
            newTabDialog.show();
        } else if (b == closeTabButton) {
			// Request code 1 marks the payment screen. The reader lights are kept on until
			// onActivityResult sees that code come back.
			Intent i = new Intent(this, TabPaymentActivity.class);
			i.putExtra("tabindex", selectedTabIndex);
            FCSDeviceManager.setKeepACSLightsOn(true);
			startActivityForResult(i, 1);
		} else if (b == addToTabButton) {
			// The current cart goes onto the selected tab, then the same print-and-exit sequence
			// as a new tab runs.
			BestRingTab brTab = openTabs.getTabs(false, this).get(selectedTabIndex);
			if (brTab != null) {
				brTab.addCart(this);
			}
            printKitchenAndBarReceipt(brTab.getTabName());
            // When a Star printer is configured, the user is asked whether to print the added
            // items; otherwise the screen exits right away. Kitchen/bar printing has already
            // started in the background either way.
            if (StarPrinterUtilities.getPrinterInfo(this) != null) {
                showPrintItemsDialog(brTab);
            } else {
                exitTabHome();
            }
        } else if (b == mergeTabButton) {
            // The merge dialog receives the selection flags and reports the chosen destination
            // index back through tmddPositiveButtonClicked.
            tmdd = new TabMergeDestinationDialog
                    (this, selectedTabs, openTabs);
			tmdd.setListener(this);
			tmdd.show();
		} else if (b == compTabButton) {
			compTabDialog = new SingleFieldEntryDialog(this, "COMP ENTIRE TAB",
					"PLEASE ENTER ADMIN CODE", mClientProducts);
			compTabDialog.setAdminCodeField(true, false);
			compTabDialog.setListener(this);
			compTabDialog.show();
		} else if (b == spillTabButton) {
			spillTabDialog = new SingleFieldEntryDialog(this, "SPILL ENTIRE TAB",
					"PLEASE ENTER ADMIN CODE", mClientProducts);
			spillTabDialog.setAdminCodeField(true, false);
			spillTabDialog.setListener(this);
			spillTabDialog.show();
		} else if (b == voidTabButton) {
            voidTabDialog = new SingleFieldEntryDialog(this, "VOID ENTIRE TAB",
                    "PLEASE ENTER ADMIN CODE", mClientProducts);
            voidTabDialog.setAdminCodeField(true, false);
            voidTabDialog.setListener(this);
            voidTabDialog.show();
		} else if (b == discountTabButton) {
			dfed = new DuelFieldEntryDialog(this, "DISCOUNT ENTIRE TAB",
					"ADMIN CODE", "DISCOUNT %", mClientProducts);
			dfed.setAdminCodeField(1, false);
			dfed.setListener(this);
			dfed.show();
		} else if (b == deleteTabButton) {
            deleteTabDialog = new SingleFieldEntryDialog(this, "DELETE TAB",
					"PLEASE ENTER ADMIN CODE", mClientProducts);
            deleteTabDialog.setAdminCodeField(true, true);
            deleteTabDialog.setListener(this);
            deleteTabDialog.show();
		} else if (b == walkedTabButton) {
			// A walked tab first needs confirmation, and only then the admin-code dialog. Its
			// result is handled in sfedPositiveButtonClicked like the other tab actions.
			AlertDialog.Builder confirmCashOutDialog = new AlertDialog.Builder(this);

            confirmCashOutDialog.setTitle("CONFIRM WALKED TAB");
            confirmCashOutDialog.setMessage("A walked tab will show up as " +
                "lost revenue. Do you want to continue?");

            confirmCashOutDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,int which) {
                    dialog.dismiss();
                    walkedTabDialog = new SingleFieldEntryDialog
                            (TabHomeActivity.this, "WALKED TAB", "PLEASE ENTER ADMIN CODE",
							 mClientProducts);
                    walkedTabDialog.setAdminCodeField(true, false);
                    walkedTabDialog.setListener(TabHomeActivity.this);
                    walkedTabDialog.show();
                }
            });

            confirmCashOutDialog.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            confirmCashOutDialog.show();
		} else if (b == seeAllButton) {
			lastName.setText("");
			cardType.setText("");

			// Clears the search fields and shows every tab again. Selection flags are reset to
			// false but keep their size, since they are indexed by tab index.
			if (openTabs.getTabs(false, this) != null) {
				displayedTabs.clear();

				for (int i = 0; i < openTabs.getTabs(false, this).size(); i++) {
						displayedTabs.add(i);
				}

				listView.removeAllViewsInLayout();
				otliAdapter = new OpenBestRingTabsListItemAdapter(this,
						R.layout.opentabs_gridlistitem, displayedTabs,
						openTabs);
				Collections.fill(selectedTabs, false);
				listView.setAdapter(otliAdapter);
			}
		} else if (b == searchButton) {
            InputMethodManager imm = (InputMethodManager)getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            // toggleSoftInput flips the keyboard state, normally closing it after the search text
            // was typed.
            imm.toggleSoftInput(0,0);

			searchTabs();
		}
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data){
        // Coming back from the payment screen, the reader lights held on for it are released.
        if (requestCode == 1) {
            FCSDeviceManager.setKeepACSLightsOn(false);
        }

        // A successful payment closes this screen with RESULT_OK too; a cancelled payment leaves
        // the user on the tab list.
        if (resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
	}

	@Override
	public void sfedPositiveButtonClicked(String fieldContents, SingleFieldEntryDialog dialog) {
		// Each dialog is its own field, so the callback compares the dialog object to tell which
		// action was confirmed.
		if (dialog == newTabDialog) {
			// The name is looked up before the length check, so an existing tab blocks reuse of
			// the name.
			BestRingTab brTab = openTabs.getTab(fieldContents);

            // Names longer than 30 characters are rejected and the dialog stays open. For example,
            // a 31-character name shows the alert and creates nothing.
            if (fieldContents.length() > 30) {
                GeneralUtilities.showOKAlert(this,
                        "Tab Name Can Only Be 30 Characters Long",
                        "INVALID TAB NAME");
            } else if (brTab == null) {
                // A tab made from a typed name is a manually created tab;
                // convertToBestRingTransaction later reports such tabs as CASH with the tab name.
                brTab = new BestRingTab(this, fieldContents, true, true, mClientProducts);

                openTabs.addToTabs(brTab);

                brTab.addCart(this);

                newTabDialog.dismiss();
                InputMethodManager imm = (InputMethodManager) getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(0, 0);

                printKitchenAndBarReceipt(brTab.getTabName());
                if (StarPrinterUtilities.getPrinterInfo(this) != null) {
                    showPrintItemsDialog(brTab);
                } else {
                    exitTabHome();
                }
            } else {
				tabAlreadyExistsPopup();
			}
		} else {
            // All the other single-field dialogs act on the tab at selectedTabIndex, which
            // onItemClick set while exactly one tab was selected.
            InputMethodManager imm = (InputMethodManager) getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(0, 0);

			BestRingTab brTab = openTabs.getTabs(false, this).get(selectedTabIndex);
			if (dialog == compTabDialog) {
				compTabDialog.dismiss();
				if (brTab != null) {
					// Comp, spill, void and walked follow the same pattern. The tab status is
					// changed first so the logged transaction carries it. logZeroTransaction then
					// sends the record, removes the tab from openTabs and wipes it, and the list
					// is rebuilt.
					brTab.compTab(this);
				    logZeroTransaction(brTab);
                    brTab.deleteTab(this);
				    brList = openTabs.getTabs(true, this);
				    updateTabList();
				}
			} else if (dialog == spillTabDialog) {
				spillTabDialog.dismiss();
				if (brTab != null) {
					brTab.spillTab(this);
				    logZeroTransaction(brTab);
                    brTab.deleteTab(this);
				    brList = openTabs.getTabs(true, this);
				    updateTabList();
				}
			} else if (dialog == voidTabDialog) {
                voidTabDialog.dismiss();
                if (brTab != null) {
                    brTab.voidTab(this);
                    logZeroTransaction(brTab);
                    brTab.deleteTab(this);
                    brList = openTabs.getTabs(true, this);
                    updateTabList();
                }
            } else if (dialog == deleteTabDialog) {
                deleteTabDialog.dismiss();
				if (brTab != null) {
					// A deleted tab is still reported as a transaction with status "DELETED".
					// Card-backed tabs override the cash flag that the conversion sets to true.
					BestRingTransaction brt = convertToBestRingTransaction(brTab);
					brt.setTabStatus("DELETED");
                    if (!brTab.isManuallyCreated())
                        brt.setCash(false);
                    mTransactionManager.processTransaction(this, brt, BatchedTransaction.Type.ADD).subscribe();

					// The tab is taken out of openTabs before updateTabList, so the rebuilt list
					// no longer shows it.
					openTabs.removeFromTabs(brTab);
                    brTab.deleteTab(this);
					updateTabList();
				}
			} else if (dialog == walkedTabDialog) {
                walkedTabDialog.dismiss();
                if (brTab != null) {
                    // The walked flag must be set before logZeroTransaction, so the conversion
                    // marks the record as walked and leaves its tips unchanged.
                    brTab.setWalked(true);
                    brTab.walkedTab(this);
                    logZeroTransaction(brTab);
                    brTab.deleteTab(this);
                    brList = openTabs.getTabs(true, this);
                    updateTabList();
                }
            }
		}
	}

	@Override
	public void sfedNegativeButtonClicked(SingleFieldEntryDialog dialog) {
		dialog.cancel();
	}

	@Override
	public void dfedPositiveButtonClicked(String fieldContents1,
			String fieldContents2) {
		dfed.dismiss();
        InputMethodManager imm = (InputMethodManager) getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(0, 0);

		BestRingTab brTab = openTabs.getTabs(false, this).get(selectedTabIndex);
		// Only the discount button opens the two-field dialog. Float.valueOf parses the second
		// field as the percentage, so "15" gives 15.0.
		if ((clickedButton == discountTabButton) && (brTab != null)) {
			brTab.discountTab(Float.valueOf(fieldContents2), this);
			brList = openTabs.getTabs(true, this);
			updateTabList();
		}
	}

	@Override
	public void dfedNegativeButtonClicked() {
		dfed.cancel();
	}

	@Override
	public void tmddPositiveButtonClicked(int selectedTabIndex) {
		tmdd.dismiss();
        // After merging, the list is reloaded and rebuilt, which also clears every selection.
        openTabs.mergeTabs(this, selectedTabs, selectedTabIndex);
		brList = openTabs.getTabs(true, this);
		updateTabList();
	}

	@Override
	public void tmddNegativeButtonClicked() {
		tmdd.cancel();
	}

    @Override
    public void pidCancelButtonClicked(ProgressIndicatorDialog pid) {
        // The dialog is cancelled only when the callback comes from createTabDialog.
        if (pid == createTabDialog) {
            if (pid != null) {
                pid.cancel();
            }
        }
    }

    /**
     * Checks run in a fixed order and the first failure shows an alert. That alert's OK button
     * goes through startReadersListener, which allows the next read. On success, the cart goes
     * onto the tab already linked to this card, or onto a new card tab.
     */
    private void validateCreditCard(EncryptedPaymentData paymentData) {
        String expMonth = paymentData.getExpirationMonth();
        String displayNumber = paymentData.getDisplayNumber();
        DateValidation dateValidation = paymentData.validateExpiryDate();

        if (!paymentData.goodCardRead()) {
            GeneralUtilities.showOKAlert(this, "BAD SWIPE or BAD MAGNETIC STRIP", "CARD ERROR",
                    startReadersListener);
        } else if (!paymentData.isBankCard()) {
            GeneralUtilities.showOKAlert(this, "UNABLE TO USE THIS CARD\nDO NOT MANUALLY ENTER",
                    "CARD ERROR", startReadersListener);
        } else if (dateValidation == DateValidation.EXPIRED) {
            GeneralUtilities.showOKAlert(this, "CARD HAS EXPIRED : "
                            + expMonth + "/" + paymentData.getExpirationYear(),
                    "CARD ERROR", startReadersListener);
        } else if (dateValidation == DateValidation.INVALID) {
            GeneralUtilities.showOKAlert(this, "CARD HAS AN INVALID DATE : "
                            + expMonth + "/" + paymentData.getExpirationYear(),
                    "CARD ERROR", startReadersListener);
        } else if (mDeclinedCardList.hasCardBeenDeclined(paymentData)) {
            GeneralUtilities.showOKAlert(this, "CARD IS DECLINED \n" + displayNumber + "\n"
                    + expMonth + "/" + paymentData.getExpirationYear(),
                    "CARD DECLINED", startReadersListener);
        } else if (paymentData.getKsn() == null && !paymentData.canUsePaymentData()) {
            GeneralUtilities.showOKAlert(this, "UNABLE TO USE THIS CARD", "CARD ERROR",
                    startReadersListener);
        } else if (paymentData.unusableCard()) {
            GeneralUtilities.showOKAlert(this, "UNABLE TO USE THIS CARD\nDO NOT MANUALLY ENTER",
                    "CARD ERROR", startReadersListener);
        } else if (!mClientProducts.isChipCardAccepted() && paymentData.isChipCard()) {
            GeneralUtilities.showOKAlert(this, "UNABLE TO USE THIS CARD\nDO NOT MANUALLY ENTER",
                    "CARD ERROR", startReadersListener);
        } else if (paymentData.getKsn() != null || paymentData.canUsePaymentData()) {
            if (paymentData.isTempCard()) {
                final AlertDialog.Builder tempCardDialog = new AlertDialog.Builder(this);

                tempCardDialog.setTitle("INVALID CREDIT CARD");
                tempCardDialog.setMessage("TEMPORARY/PREPAID/GIFT CARDS NOT ACCEPTED. " +
                        "PLEASE USE ANOTHER FORM OF PAYMENT");
                tempCardDialog.setPositiveButton("OK", startReadersListener);

                tempCardDialog.show();
            } else if (paymentData.toXMLString() == null) {
                GeneralUtilities.showOKAlert(this, "UNABLE TO USE THIS CARD\nPLEASE TRY AGAIN",
                        "CARD ERROR", startReadersListener);
            } else {
                // Tabs are found by card, so a second swipe of the same card adds to that card's
                // open tab instead of opening a new one.
                BestRingTab brTab = openTabs.getTab(paymentData);

                // createNewTab returns null when the cart is empty. Reads are then allowed again
                // with no message, so the swipe is simply ignored.
                if (brTab == null) {
                    if (createNewTab(paymentData) == null) {
                        canProcessCardRead = true;
                    }
                } else {
                    brTab.addCart(this);

                    printKitchenAndBarReceipt(brTab.getTabName());
                    if (StarPrinterUtilities.getPrinterInfo(this) != null) {
                        showPrintItemsDialog(brTab);
                    } else {
                        exitTabHome();
                    }
                }
            }
        }
    }

    /**
     * The cart is emptied only after it has been copied into a tab and into the print
     * transactions, then the screen returns RESULT_OK.
     */
    private void exitTabHome() {
        shoppingCart.clear();
        setResult(RESULT_OK);
        finish();
    }

    private void setHeader() {
        TextView tv = (TextView) findViewById(R.id.BestRingTabHeaderText);

        if (tv != null) {
            String name = LoginInfo.getClientName(this)
                    + " - "
                    + LoginInfo.getClerkID(this);
            tv.setText(name);

            // getFittingTextSize picks a text size between 10 and 30 that fits the client name and
            // clerk ID into a width of 690.
            float tSize = GeneralUtilities.getFittingTextSize(this, name, 690.0f,
                    10.0f, 30.0f);
            tv.setTextSize(tSize);
        }
    }

    /**
     * Search matches are case-insensitive. With a name entered, a tab matches when its tab ID
     * contains the name and, if a card type is also entered, its card type contains that type.
     * With only a type entered, the card type alone decides. With both fields empty, no tab
     * matches and the list is emptied. For example, name "smi" with no type lists every tab whose
     * ID contains "smi".
     */
    private void searchTabs() {
        if (openTabs != null &&
                openTabs.getTabs(false, this) != null) {
            if (openTabs.getTabs(false, this).size() > 0) {
                displayedTabs.clear();

                String searchName = lastName.getText().toString().toLowerCase();
                String searchType = cardType.getText().toString().toLowerCase();

                Logger.debug("Search Name :" + searchName
                        + ", Search Type :" + searchType);

                // The loop body always runs at least once, which is safe here only because the
                // size was checked to be above zero.
                int i = 0;
                boolean done = false;
                while (!done) {
                    BestRingTab brTab = openTabs.getTabs
                            (false, this).get(i);

                    if (brTab != null) {
                        String tabName = brTab.getTabID().toLowerCase();

                        if (searchName.length() > 0) {
                            if (tabName.contains(searchName)) {
                                if (searchType.length() > 0) {
                                    // Tabs without card data never match a card-type search.
                                    if (brTab.getEpd() != null &&
                                            brTab.getEpd().getCardType().toLowerCase().contains(searchType)) {
                                        displayedTabs.add(i);
                                    }
                                } else {
                                    displayedTabs.add(i);
                                }
                            }
                        } else if (searchName.length() == 0 && searchType.length() > 0 &&
                                brTab.getEpd() != null &&
                                brTab.getEpd().getCardType().toLowerCase().contains(searchType)) {
                                displayedTabs.add(i);
                        }
                    }

                    i++;
                    if (i >= openTabs.getTabs
                            (false, this).size()) {
                        done = true;
                    }
                }

                // An empty result sets a null adapter, so the list shows no rows instead of stale
                // ones.
                listView.removeAllViewsInLayout();

                if (displayedTabs.size() > 0) {
                    otliAdapter = new
                            OpenBestRingTabsListItemAdapter
                            (this, R.layout.opentabs_gridlistitem, displayedTabs, openTabs);
                    // Flags are cleared but their size is kept, because rows now map to tab
                    // indexes through displayedTabs.
                    Collections.fill(selectedTabs, false);
                    listView.setAdapter(otliAdapter);
                } else {
                    listView.setAdapter(null);
                }
            }
        }
    }

	/**
	 * Null flags are skipped, so only entries explicitly set to true are counted.
	 */
	private int numberOfSelectedTabs() {
		int num = 0;
		for (Boolean selBool: selectedTabs) {
			if (selBool != null) {
				if (selBool) {
					num++;
				}
			}
		}
		Logger.debug("Number of Selected Tabs :" + num);
		return num;
	}

	/**
	 * The last true flag wins, and 0 is returned when none is set, so the result cannot tell "no
	 * selection" apart from "tab 0 selected".
	 */
	private int indexOfSelectedTab() {
		int num = 0;
		int i = 0;
		for (Boolean selBool: selectedTabs) {
			if (selBool != null) {
				if (selBool) {
					num = i;
				}
			}
			i++;
		}
		Logger.debug("Index of Selected Tab :" + num);
		return num;
	}

	private void updateTabList() {
		// The list view is looked up again and its click listener set again, then the adapter and
		// selection state are rebuilt from the current tabs.
		listView.removeAllViewsInLayout();

		listView = null;
		listView = (ListView) findViewById(R.id.BestRingTabList);

		listView.setItemsCanFocus(true);
		listView.setEnabled(true);
		listView.setOnItemClickListener(this);

		// Any previous selection is dropped because tab indexes may have shifted after a delete,
		// merge or reload.
		selectedBRTab = null;

		if (otliAdapter != null) {
			otliAdapter.clear();
		}

		otliAdapter = null;

		// The flags and row mapping are rebuilt only when tabs exist. With no tabs, no new adapter
		// is set and the old lists keep their contents.
		brList = openTabs.getTabs(false, this);
		if (brList != null) {
			if (brList.size() > 0) {
				displayedTabs.clear();
				selectedTabs.clear();

				int brSize = brList.size();
				// Each tab gets row position equal to its tab index and an unselected flag, so
				// both lists have exactly one entry per tab.
				for (int i = 0; i < brSize; i++) {
					displayedTabs.add(i);
					selectedTabs.add(false);
				}

				otliAdapter = new OpenBestRingTabsListItemAdapter(
						this, R.layout.opentabs_gridlistitem, displayedTabs,
						openTabs);
                // Multiple selection is enabled here so that several tabs can be chosen for a
                // merge.
                otliAdapter.allowMultipleSelection(true);
				listView.setAdapter(otliAdapter);
			}
		}

		// Buttons go back to the no-selection state, matching the zero-selected case in
		// onItemClick.
		createTabButton.setEnabled(true);
        
		closeTabButton.setEnabled(false);
        
		mergeTabButton.setEnabled(false);
		mergeTabButton.setTextColor(getResources().getColor(R.color.FFF));

        compTabButton.setEnabled(false);

		spillTabButton.setEnabled(false);

        voidTabButton.setEnabled(false);

		addToTabButton.setEnabled(false);
		addToTabButton.setTextColor(getResources().getColor(R.color.FFF));

		discountTabButton.setEnabled(false);

        deleteTabButton.setEnabled(false);
        deleteTabButton.setTextColor(getResources().getColor(R.color.FFF));

        walkedTabButton.setEnabled(false);
	}

    private void logZeroTransaction(BestRingTab brTab) {
        // The transaction is built before wipeOut so it still holds the tab's items and card data.
        BestRingTransaction brt =
                convertToBestRingTransaction(brTab);
        // The transaction is queued with an empty response handler. The tab is removed and wiped
        // right away, without waiting for the result.
        mTransactionManager.processTransaction(this,
                brt, BatchedTransaction.Type.ADD)
                .subscribe(new Action1<TransactionManager.Response>() {
                    @Override
                    public void call(TransactionManager.Response transactionResponse) {
                    }
                });
        openTabs.removeFromTabs(brTab);
        brTab.wipeOut(this);
    }

	/**
	 * Builds the record sent for a tab that is being closed without payment.
	 */
	private BestRingTransaction convertToBestRingTransaction(BestRingTab brTab) {
		BestRingTransaction brt = new BestRingTransaction();

		brt.setClientCode(LoginInfo.getClientCode(this));
		brt.setClientName(LoginInfo.getClientName(this));
		brt.setClerkID(LoginInfo.getClerkID(this));
		brt.setEpd(brTab.getEpd());
        // Manually created tabs are reported as CASH with their tab name; card tabs are reported
        // as AUTH_CAPTURE.
        if (brTab.isManuallyCreated()) {
            brt.setTabName(brTab.getTabName());
            brt.setTransactionType("CASH");
        } else {
            brt.setTransactionType("AUTH_CAPTURE");
        }
        brt.setTabStatus(brTab.getStatusString());
        // The cash flag is set to true for every tab here; the delete path turns it off again for
        // tabs that were not created manually.
        brt.setCash(true);
		brt.setEmployeeDiscountPercentage
                (mClientProducts.getEmployeeDiscountPercentage());
		brt.addSummarizedItems(brTab.getItems());
        brt.setRealTimeMode(GeneralUtilities.RealTimeMode.OFF);
        brt.setEventName(mClientProducts.getEventName());
        brt.setEmailWhiteLabelReceiptEnabled(mClientProducts.isEmailWhiteLabelReceiptEnabled());
        brt.setTab(true);
        // Tips are forced to zero unless the tab was walked; walked tabs keep their tip value and
        // are flagged as walked.
        if (!brTab.isWalked()) {
            brt.setTips(0.0);
        } else {
            brt.setWalkedTab(true);
        }

		DeviceInfo devInfo = new DeviceInfo(this);
        brt.setDeviceInfo(devInfo);

        brt.setTaxInclusive(mClientProducts.isTaxPercentageEnabled());
        brt.setInclusiveTaxRate(mClientProducts.getTaxPercentage());

        // A tab whose real-time charge was declined reuses its stored ID so the record refers to
        // the same transaction. Any other tab gets a new ID of client code, device serial and
        // occurrence time in milliseconds; for example, code "AB", serial "123" and time 5000 give
        // "AB-123-5000".
        if (brTab.isRealTimeTabDeclined()) {
            brt.setTransactionID(brTab.getBRTId());
            brt.setRealTimeTabDeclined(true);
        } else {
            brt.setTransactionID(LoginInfo.getClientCode(this)
                    + "-" + devInfo.getSerialNumber() + "-"
                    + brt.getTransactionOccuranceTimeStamp().getTime());
        }
		brt.setBatteryLevel(GeneralUtilities.getBatteryLevel(this));

		return brt;
	}

	private void tabAlreadyExistsPopup() {
	    // The OK handler is empty, so only this alert closes and the new-tab dialog stays open for
	    // another name.
	    new AlertDialog.Builder(this)
	        .setTitle("A Tab With This Name Already Exists")
	        .setMessage("Please Enter Another Name")
	        .setPositiveButton(
                android.R.string.ok, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface arg0, int arg1) {
	            }
	        }).create().show();
	}

    private BestRingTab createNewTab(EncryptedPaymentData epd) {
        BestRingTab brTab = null;

        // A tab is made from a card only when the cart has items; otherwise null is returned and
        // the caller allows reads again.
        if (ShoppingCart.getInstance().getItemsCounter() != 0) {
            brTab = new BestRingTab(epd, true, mClientProducts);
            brTab.addCart(this);

            openTabs.addToTabs(brTab);

            // Printing uses the cart before exitTabHome clears it.
            printKitchenAndBarReceipt(brTab.getTabName());
            if (StarPrinterUtilities.getPrinterInfo(this) != null) {
                showPrintItemsDialog(brTab);
            } else {
                exitTabHome();
            }
        }

        return brTab;
    }

    private void processCardRead(String payload) {
        // The gate is closed before any parsing, so a second broadcast arriving mid-validation is
        // dropped.
        if (canProcessCardRead) {
            canProcessCardRead = false;

            CCData ccData = new CCData(payload);
            String data = "";

            // Non-empty tracks are joined in order with nothing between them. For example, tracks
            // "A", "" and "B" give "AB".
            for (String track: ccData.getTracks()) {
                if (!TextUtils.isEmpty(track)) {
                    data += track;
                }
            }

            EncryptedPaymentData paymentData = new EncryptedPaymentData(data);
            validateCreditCard(paymentData);
        }
    }

    private void processCardRead(EmvSwipeData data) {
        // The EMV path uses the same gate as the track path, so only one read is handled until a
        // tab is created or an error alert is acknowledged.
        Logger.debug("CC info came and flag is : " + canProcessCardRead);

        if (canProcessCardRead) {
            canProcessCardRead = false;

            EncryptedPaymentData paymentData = new EncryptedPaymentData(data);
            validateCreditCard(paymentData);
        }
    }

    private void showPrintItemsDialog(final BestRingTab brTab) {
        // A null item list skips the question and exits at once.
        if (shoppingCart.getShoppingCartItems() != null) {
            // The items are copied into a new list so the print job keeps them after exitTabHome
            // clears the cart.
            final ArrayList<ShoppingCartItem> items = new ArrayList<>();
            for (ShoppingCartItem item : shoppingCart.getShoppingCartItems()) {
                items.add(item);
            }

            final AlertDialog.Builder tempCardDialog = new AlertDialog.Builder(this);

            tempCardDialog.setTitle(R.string.dlg_title_print_tab_items);
            tempCardDialog.setMessage(R.string.dlg_msg_print_tab_items);
            tempCardDialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Passing this activity as the print listener makes printReceiptComplete run
                    // when printing ends, and that method exits the screen.
                    GeneralUtilities.printLastTabItems(LoginInfo.getClerkID(TabHomeActivity.this),
                            brTab, items, TabHomeActivity.this, TabHomeActivity.this,
                            mClientProducts);
                }
            });
            tempCardDialog.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Declining the item print leaves the screen right away.
                    exitTabHome();
                }
            });

            tempCardDialog.show();
        } else {
            exitTabHome();
        }
    }

    @Override
    public void printReceiptComplete(StarPrinterUtilities.PrintOption option,
                                     String result) {
        AlertDialog.Builder printerErrorDialog = new AlertDialog.Builder(TabHomeActivity.this);
        // Any result other than "SUCCESS" is shown in a non-cancelable error whose OK also exits.
        // Either way the screen ends with exitTabHome, since the cart is already on the tab.
        if (!result.equals("SUCCESS")) {
            printerErrorDialog.setTitle("PRINT FAILED");
            printerErrorDialog.setMessage(result);
            printerErrorDialog.setCancelable(false);
            printerErrorDialog.setNegativeButton("OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,int which) {
                            dialog.dismiss();
                            exitTabHome();
                        }
                    });
            printerErrorDialog.show();
        } else {
            setResult(RESULT_OK);
            exitTabHome();
        }
    }

    private void printKitchenAndBarReceipt(String tabName) {
        // The transaction is built from the current cart first, because callers clear the cart
        // soon after this returns.
        BestRingTransaction brt = createTransactionToPrint(tabName);

        // Nothing is printed or shown unless a kitchen or bar printer is enabled.
        if (CupsPrinterUtilities.isKitchenPrinterEnabled(this) ||
                CupsPrinterUtilities.isBarPrinterEnabled(this)) {
            final ProgressDialog dialog = new ProgressDialog(TabHomeActivity.this);
            // The dialog is kept in a field so onDestroy can dismiss it if the activity finishes
            // while the print is still running.
            printDialog = dialog;
            dialog.show();

            // Printing runs on the AsyncTask thread pool and the result comes back on the main
            // thread. Both success and error only close the progress dialog.
            CupsPrinterUtilities.printKitchenAndBarReceipts(this, brt)
                    .subscribeOn(Schedulers.from(AsyncTask.THREAD_POOL_EXECUTOR))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<Boolean>() {
                        @Override
                        public void call(Boolean aBoolean) {
                            dialog.dismiss();
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            dialog.dismiss();
                        }
                    });
        }
    }

    /**
     * Builds a print-only transaction from the cart, with the tab name as the order ID, so kitchen
     * and bar receipts show which tab the items belong to.
     */
    private BestRingTransaction createTransactionToPrint(String tabName) {
        BestRingTransaction newBRT = new BestRingTransaction();

        newBRT.setClientCode(LoginInfo.getClientCode(this));
        newBRT.setClientName(LoginInfo.getClientName(this));
        newBRT.setEventName(mClientProducts.getEventName());
        newBRT.setClerkID(LoginInfo.getClerkID(this));
        newBRT.setEmployeeDiscountPercentage(
                mClientProducts.getEmployeeDiscountPercentage());
        newBRT.addSummarizedItems(shoppingCart.getShoppingCartItems());

        DeviceInfo devInfo = new DeviceInfo(this);

        String receiptLogo = mClientProducts.getReceiptLogo();
        // The logo is set only when the client has one; otherwise the transaction keeps whatever
        // default it has.
        if (receiptLogo != null) {
            newBRT.setReceiptLogo(receiptLogo);
        }

        newBRT.setDeviceInfo(devInfo);
        newBRT.setOrderID(tabName);
        newBRT.setItemTypes(mClientProducts.getItemTypes());

        return newBRT;
    }

    private BroadcastReceiver creditCardReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.debug("Tracks received on PaymentActivity");
            // The receiver itself does not check canProcessCardRead; processCardRead does.
            final String tracks = intent.getStringExtra("com.garbevia.tools.device.EXTRA_TRACKS");
            processCardRead(tracks);
        }
    };

    private BroadcastReceiver emvSwipeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The gate is checked before any extras are read, so swipes that arrive while a read
            // is in progress are ignored.
            if (canProcessCardRead) {
                BBDeviceController.CheckCardResult result =
                        (BBDeviceController.CheckCardResult) intent.getSerializableExtra(
                                "com.garbevia.tools.device.EMV_SWIPE_RESULT");
                Serializable data = intent.getSerializableExtra(
                        "com.garbevia.tools.device.EMV_SWIPE_CREDIT_CARD_DATA");
                Map<String, String> decodeData = null;

                // The extra is cast to a map; if the payload is not a map the cast fails, the
                // error is logged, and decodeData stays null.
                if (data != null) {
                    try {
                        decodeData = (Map<String, String>) data;
                    } catch (ClassCastException classCastException) {
                        Log.e(TAG, "Unable to cast the C2X Walker answer", classCastException);
                    }
                }

                // A magnetic-stripe result with decoded data is processed. A bad swipe closes the
                // gate and shows an alert whose OK opens it again. Any other result is ignored.
                if (result == BBDeviceController.CheckCardResult.MSR && decodeData != null) {
                    final EmvSwipeData emvSwipeData = new EmvSwipeData(decodeData);
                    processCardRead(emvSwipeData);
                } else if (result == BBDeviceController.CheckCardResult.BAD_SWIPE) {
                    canProcessCardRead = false;
                    GeneralUtilities.showOKAlert(TabHomeActivity.this,
                            "BAD SWIPE or BAD MAGNETIC STRIP", "CARD ERROR",
                            startReadersListener);
                }
            }
        }
    };

    /**
     * Shared by every card error alert: pressing its button allows the next card read and closes
     * the alert.
     */
    private AlertDialog.OnClickListener startReadersListener =
            new AlertDialog.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    canProcessCardRead = true;
                    dialog.dismiss();
                }
            };
}
