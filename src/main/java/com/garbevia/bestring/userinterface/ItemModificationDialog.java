/*
 * Lets a clerk change one line of a cart or a bar tab. In normal mode, the zoom controls either
 * add clones of the item or remove it. Typing the modify code into the admin field switches to
 * admin mode, where the checked radio re-prices the item as comp, spill, employee discount or
 * void. Built with a tab, changes go to that tab, which is written to disk, and newly added items
 * are handed to kitchen and bar receipt printing; without a tab the shared ShoppingCart instance
 * is changed instead. onKey, the zoom listeners and the Modify button all share adminMode,
 * itemQuantity and quantityChange, and both constructors run setupDialog before any of them can
 * fire.
 */
package com.garbevia.bestring.userinterface;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ZoomControls;

import com.garbevia.bestring.R;
import com.garbevia.bestring.datamodel.BestRingTab;
import com.garbevia.bestring.datamodel.ClientProducts;
import com.garbevia.bestring.datamodel.Coupon;
import com.garbevia.bestring.datamodel.LoginInfo;
import com.garbevia.bestring.datamodel.ShoppingCart;
import com.garbevia.bestring.datamodel.ShoppingCartItem;
import com.garbevia.bestring.enums.ProductStatus;
import com.garbevia.bestring.transaction.BestRingTransaction;
import com.garbevia.bestring.utilities.CupsPrinterUtilities;
import com.garbevia.bestring.utilities.GeneralUtilities;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class ItemModificationDialog extends Dialog implements View.OnClickListener, View.OnKeyListener {

	/**
	 * The line being modified: changed in place, cloned, or removed from its list.
	 */
	private ShoppingCartItem pItem = null;
	private Button cancelButton = null;
	private Button modifyButton = null;
	private RadioButton compRB = null;
	private RadioButton spillRB = null;
	private RadioButton discountRB = null;
	private RadioButton voidRB = null;
	private RadioGroup rg = null;
	private ZoomControls quantityControls = null;
	private TextView itemCount = null;
	private EditText adminCodeEntry = null;
	private ShoppingCart shoppingCart = null;
	/**
	 * Null when built with the three-argument constructor, which selects cart mode in every branch
	 * below.
	 */
	private BestRingTab barTab = null;
	private ClientProducts clientProducts = null;
	/**
	 * True only while the admin field's text equals the modify code at the last key event; it
	 * changes both the zoom bounds and how modifyQty shows the count.
	 */
	private boolean adminMode = false;
	/**
	 * Holds the item's counter once setupDialog runs; it is -1 only before that.
	 */
	private int itemQuantity = -1;
	/**
	 * Offset picked with the zoom controls. In normal mode the shown count is itemQuantity +
	 * quantityChange; in admin mode it is quantityChange + 1, so 0 shows as 1.
	 */
	private int quantityChange = 0;
	
	/**
	 * Tab mode: changes land in brTab and are saved with writeTabToDisk.
	 */
	public ItemModificationDialog(Context cxt, ShoppingCartItem item, BestRingTab brTab, ClientProducts clientProducts) {
		super(cxt);
		pItem=item;
		barTab = brTab;
		shoppingCart = ShoppingCart.getInstance();
		this.clientProducts = clientProducts;
		setupDialog();
	}

	/**
	 * Cart mode: barTab stays null, so the ShoppingCart singleton is used instead.
	 */
	public ItemModificationDialog(Context cxt, ShoppingCartItem item, ClientProducts clientProducts) {
		super(cxt);
		pItem = item;
		shoppingCart = ShoppingCart.getInstance();
		this.clientProducts = clientProducts;
		setupDialog();	
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.modCancelButton) {
			hideSoftKeyboard();
			this.cancel();
		} else if (id == R.id.modButton) {
			// An empty entry marks a plain quantity change; any other text is matched against the
			// admin codes in performSelectedAction.
			String acString = adminCodeEntry.getText().toString();
			if (acString != null) {
				Coupon coupon;
				if (barTab == null) {
					coupon = shoppingCart.getCoupon();
				}
				else {
					coupon = barTab.getCoupon();
				}
				// When the cart or tab carries a coupon, every action except a code-less increase
				// is checked against the grand total first.
				if (coupon != null) {
					boolean quantityChangeOnly;
					if (acString.equals("")) {
						quantityChangeOnly = true;
					}
					else {
						quantityChangeOnly = false;
					}
					double total;
					if (barTab == null) {
						total = shoppingCart.getGrandTotal();
					}
					else {
						total = barTab.getGrandTotal();
					}
					// quantity is the size of the change: a quantityChange of -2 gives 2, and a
					// quantityChange of 2 gives 3.
					int quantity;
					if (quantityChange < 0) {
						quantity = Math.abs(quantityChange);
					}
					else {
						quantity = Math.abs(quantityChange + 1);
					}
					// A code-less increase is performed without the price check.
					if (quantityChangeOnly && quantityChange > 0){
						performSelectedAction(acString);
					}
					else {
						double salePrice;
						if (quantity == 0) {
							salePrice = pItem.getUnitPrice().doubleValue();
						}
						else {
							salePrice = pItem.getTotalPrice().doubleValue();
						}
						// The action is refused with a dialog when salePrice is above the current
						// grand total, e.g. a 12.00 line against a 10.00 total.
						if (salePrice > total) {
							GeneralUtilities.getCannotPerformActionDialog(getContext()).show();
						}
						else {
							performSelectedAction(acString);
						}
					}					
				}
				else {
					performSelectedAction(acString);
				}
			}
			// The dialog closes after Modify whether the action ran or was refused.
			hideSoftKeyboard();
			this.dismiss();
		}
	}
	
	/**
	 * Either admin code applies the status of the checked radio; any other text, including empty,
	 * applies quantityChange instead. With a code but no radio checked, nothing changes.
	 */
	private void performSelectedAction(String acString) {
		if (acString.compareTo(clientProducts.getModifyCode())==0 || acString.compareTo(clientProducts.getRemoveCode())==0) {
			switch (rg.getCheckedRadioButtonId()) {
				// Comp, spill and void each set the unit price to zero and differ only in the
				// status they record.
				case R.id.compRB:
					pItem.setStatus(ProductStatus.COMP);
					pItem.setUnitPrice(BigDecimal.valueOf(0));
					if (barTab != null) {
						barTab.writeTabToDisk(getContext());
					}
					break;
				case R.id.spillRB:
					pItem.setStatus(ProductStatus.SPILL);
					pItem.setUnitPrice(BigDecimal.valueOf(0));
					if (barTab != null) {
						barTab.writeTabToDisk(getContext());
					}
					break;
				// The unit price drops by the configured fraction, e.g. 10.00 with 0.2 gives 10.00
				// - 2.00 = 8.00; the percentage is also stored on the item.
				case R.id.discountRB:
					pItem.setStatus(ProductStatus.EMPLOYEE_DISCOUNT);
					pItem.setEmployeeDiscountPercentage(clientProducts.getEmployeeDiscountPercentage());
					double discountPercentage = clientProducts.getEmployeeDiscountPercentage();
					BigDecimal discount = pItem.getUnitPrice().multiply(new BigDecimal(discountPercentage));
					pItem.setUnitPrice(pItem.getUnitPrice().subtract(discount));
					if (barTab != null) {
						barTab.writeTabToDisk(getContext());
					}
					break;
				case R.id.voidRB:
					pItem.setStatus(ProductStatus.VOID);
					pItem.setUnitPrice(BigDecimal.valueOf(0));
					if (barTab != null) {
						barTab.writeTabToDisk(getContext());
					}
					break;
			}
		} else {
			// Any decrease removes pItem from its list as a whole, however far quantityChange went
			// below zero.
			if (quantityChange < 0){
				if(barTab == null) {
					shoppingCart.getShoppingCartItems().remove(pItem);
					// Removing a BOGO promo line also clears the cart's BOGO token UID.
					if(pItem.getStatus() == ProductStatus.BOGO_PROMO) {
						shoppingCart.setBogoTokenUID(null);
					}
				}
				else {
					barTab.getItems().remove(pItem);
					barTab.writeTabToDisk(getContext());
				}
			} else {
				//create a list of items which are added to receipt printer
				List<ShoppingCartItem> newItems = new ArrayList<ShoppingCartItem>();
				// Adds quantityChange clones. With 0, nothing is added, but the list is still
				// sorted, and in tab mode it is also saved and printed with an empty list.
				for(int i = 0; i < quantityChange; i++) {
					final ShoppingCartItem newItem = pItem.clone();
					if(barTab == null) {
						shoppingCart.getShoppingCartItems().add(newItem);
					} else {
						barTab.getItems().add(newItem);
						// Only tab clones are collected, because only tab mode prints.
						newItems.add(newItem);
					}
				}
				// Sorting runs after all clones are added, and the tab is written before printing
				// starts.
				if (barTab != null) {
					Collections.sort(barTab.getItems());
					barTab.writeTabToDisk(getContext());
					printKitchenAndBarReceipt(newItems);
				} else Collections.sort(shoppingCart.getShoppingCartItems());
			}
		}
	}

	/**
	 * Refreshes the count label and enables Modify after every zoom click, even when a bound kept
	 * quantityChange unchanged.
	 */
	private void modifyQty() {
		int ic = itemQuantity + quantityChange;
		if (adminMode == true) {
			ic = quantityChange+1;
		}
		String icText = Integer.valueOf(ic).toString();
		itemCount.setText(icText);
		modifyButton.setEnabled(true);
	}
	
	/**
	 * Hides the keyboard only when the input method is active and a view has focus, because the
	 * window token comes from that view.
	 */
	private void hideSoftKeyboard() {
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if(imm.isActive()  && getCurrentFocus() != null) {
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		}
	}

	/**
	 * Runs on each key event in the admin field. It first locks every radio and Modify, then
	 * unlocks them only if the text equals the modify code. In admin mode the count shows 1, the
	 * radios are enabled only for REGULAR_PRICE items, and Modify is enabled for any status.
	 * Returning false lets the EditText still handle the key.
	 */
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		boolean keyConsumed = false;
		compRB.setEnabled(false);
		spillRB.setEnabled(false);
		discountRB.setEnabled(false);
		voidRB.setEnabled(false);
		modifyButton.setEnabled(false);
		if(adminCodeEntry.getText().toString().equals(clientProducts.getModifyCode())) {
			adminMode = true;
			String icText = Integer.valueOf(1).toString();
			itemCount.setText(icText);
			if (pItem.getStatus() == ProductStatus.REGULAR_PRICE) {
				compRB.setEnabled(true);
				spillRB.setEnabled(true);
				discountRB.setEnabled(true);
				voidRB.setEnabled(true);
			}
			modifyButton.setEnabled(true);
		}
		else {
			adminMode = false;
		}
		return keyConsumed;
	}
	
	/**
	 * Inflates the layout and wires the listeners. Modify and every radio start disabled until
	 * onKey or a zoom click enables them. Items not at REGULAR_PRICE get the radio group and code
	 * field hidden, leaving only quantity changes.
	 */
	private void setupDialog() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.cart_modification);
		setCanceledOnTouchOutside(false);
		// Prices show as $1234.50, and negatives as $-1234.50, with no grouping.
		NumberFormat formatter = new DecimalFormat("$###0.00;$-###0.00");
		TextView description = (TextView) findViewById(R.id.itemModDescript);
		description.setText(pItem.getProduct().getDescription() + ", " +
		formatter.format(pItem.getProduct().getPrice()));
		rg = (RadioGroup) findViewById(R.id.radioMod);
		compRB = (RadioButton) findViewById(R.id.compRB);
		compRB.setEnabled(false);
		spillRB = (RadioButton) findViewById(R.id.spillRB);
		spillRB.setEnabled(false);
		discountRB = (RadioButton) findViewById(R.id.discountRB);
		discountRB.setEnabled(false);
		voidRB = (RadioButton) findViewById(R.id.voidRB);
		voidRB.setEnabled(false);
		cancelButton = (Button) findViewById(R.id.modCancelButton);
		cancelButton.setOnClickListener(this);
		modifyButton = (Button) findViewById(R.id.modButton);
		modifyButton.setOnClickListener(this);
		modifyButton.setEnabled(false);
		quantityControls = (ZoomControls) findViewById(R.id.zoomControls1);
		// Normal mode has no upper bound. Admin mode stops at itemQuantity - 1, so with 3 items
		// quantityChange runs 0..2 and the shown count runs 1..3.
		quantityControls.setOnZoomInClickListener (new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (adminMode == false) {
					quantityChange += 1;
				} else {
					if (quantityChange < (itemQuantity-1)) {
						quantityChange++;
					}
				}
				modifyQty();
			}
		});
		// Normal mode stops once the shown count reaches 0, so itemQuantity 2 allows down to -2;
		// admin mode stops at 0, which shows as 1.
		quantityControls.setOnZoomOutClickListener (new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (adminMode == false) {
					if ((itemQuantity + quantityChange) > 0) {
						quantityChange -= 1;
					}
				} else {
					if (quantityChange > 0){
						quantityChange--;
					}
				}
				modifyQty();
			}
		});
		itemCount = (TextView) findViewById(R.id.amountTV);
		adminCodeEntry = (EditText) findViewById(R.id.adminCodeText);
		adminCodeEntry.setOnKeyListener(this);
		if(pItem.getStatus() != ProductStatus.REGULAR_PRICE) {
			rg.setVisibility(View.GONE);
			adminCodeEntry.setVisibility(View.GONE);
		}
		// The starting count comes from the item's counter.
		itemQuantity = pItem.getCounter();
		String icText = Integer.valueOf(itemQuantity).toString();
		itemCount.setText(icText);
	}



	/**
	 * Prints Kitchen and Bar Receipt Asynchronously
	 */
	private void printKitchenAndBarReceipt(List<ShoppingCartItem> newItems) {

		// The transaction is always built, but printing runs only if the kitchen or bar printer is
		// enabled.
		BestRingTransaction brt = createTransactionFromTab(newItems);
		if (CupsPrinterUtilities.isKitchenPrinterEnabled(getContext()) || CupsPrinterUtilities.isBarPrinterEnabled(getContext())) {
			// The progress dialog stays up while printing runs on the AsyncTask pool; the result
			// and error callbacks both run on the main thread and only dismiss it.
			final ProgressDialog dialog = new ProgressDialog(getContext());
			dialog.show();
			CupsPrinterUtilities.printKitchenAndBarReceipts(getContext(), brt)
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
	 * Describes only the newly added items for the kitchen and bar tickets. It dereferences
	 * barTab, so it is reached only in tab mode.
	 */
	private BestRingTransaction createTransactionFromTab(List<ShoppingCartItem> newItems) {
		BestRingTransaction newTransaction = new BestRingTransaction();
		newTransaction.setClientCode(LoginInfo.getClientCode(getContext()));
		newTransaction.setClientName(LoginInfo.getClientName(getContext()));
		newTransaction.setClerkID(LoginInfo.getClerkID(getContext()));

		// The tab name is set as the tab name only for manually created tabs, but it is always
		// used as the order ID.
		if (barTab.isManuallyCreated()) {
			newTransaction.setTabName(barTab.getTabName());
		}
		newTransaction.setEventName(clientProducts.getEventName());
		newTransaction.addSummarizedItems(newItems);
		newTransaction.setOrderID(barTab.getTabName());
		newTransaction.setItemTypes(clientProducts.getItemTypes());
		String receiptLogo = clientProducts.getReceiptLogo();
		if (receiptLogo != null) {
			newTransaction.setReceiptLogo(receiptLogo);
		}
		return newTransaction;
	}
}
