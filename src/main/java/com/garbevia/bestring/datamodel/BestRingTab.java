package com.garbevia.bestring.datamodel;

import android.content.Context;

import com.garbevia.bestring.enums.ProductStatus;
import com.garbevia.bestring.enums.TabStatus;
import com.garbevia.bestring.utilities.DisplayPriceFormatter;
import com.garbevia.bestring.utilities.EncryptionUtilities;
import com.garbevia.bestring.utilities.GeneralUtilities;
import com.garbevia.bestring.utilities.Logger;
import com.garbevia.bestring.utilities.XMLParser;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;

/**
 * An open tab: the items put on it, for a card or under a name, and the money taken off or added
 * when it is paid. Totals are worked out the way ShoppingCart works them out.
 *
 * A tab is kept in its own file in the client's folder (OpenBestRingTabs reads them back), as its
 * Gson JSON encrypted with key 3. The file name is made from the tab ID, so a tab is always
 * written over its own file.
 */
public class BestRingTab {

	private String tabID;
	/** Null for a card tab. */
	private String tabName;
	private boolean manuallyCreated;
	/** Null for a tab without a card. */
	private EncryptedPaymentData epd;
	private ArrayList<ShoppingCartItem> items = new ArrayList<ShoppingCartItem>();
	private double tips;
	/** Whole percent. */
	private int serviceFeePercentage;
	private double serviceFeeTaxPercentage;
	private Coupon coupon;
	private Token token;
	private TabStatus status = TabStatus.REGULAR_PRICE;
	private boolean walked;

	/** Real-time authorisation of the tab's card: declined, its transaction id and result. */
	private boolean realTimeTabDeclined;
	private String BRTId;
	private String transactionProcessingResult;

	/** Gson builds tabs through this one. */
	private BestRingTab() {
	}

	/**
	 * A tab opened under a name. When serviceFeeTaxed is set, a service fee on the tab is taxed at
	 * the menu's service fee tax. The context is not kept.
	 */
	public BestRingTab(Context context, String tabName, boolean manuallyCreated, boolean serviceFeeTaxed,
			ClientProducts clientProducts) {
		this.tabID = tabName;
		this.tabName = tabName;
		this.manuallyCreated = manuallyCreated;
		if (serviceFeeTaxed) {
			this.serviceFeeTaxPercentage = clientProducts.getServiceFeeTax();
		}
	}

	/**
	 * A tab opened for a card. Its ID is the card holder's name and the card's last four digits,
	 * e.g. "SMITH, JOHN 1234".
	 */
	public BestRingTab(EncryptedPaymentData epd, boolean serviceFeeTaxed, ClientProducts clientProducts) {
		this.epd = epd;
		String id = (epd.getLastName() != null) ? epd.getLastName().trim() : "CARD";
		if ((epd.getFirstName() != null) && (epd.getFirstName().trim().length() > 0)) {
			id += ", " + epd.getFirstName().trim();
		}
		String number = epd.getDisplayNumber();
		if ((number != null) && (number.length() >= 4)) {
			id += " " + number.substring(number.length() - 4);
		}
		this.tabID = id;
		if (serviceFeeTaxed) {
			this.serviceFeeTaxPercentage = clientProducts.getServiceFeeTax();
		}
	}

	/**
	 * A tab from an older XML tab file: &lt;TabID&gt;, &lt;TabName&gt;, &lt;Tips&gt;, the card's
	 * &lt;EncryptedPaymentData&gt; and an &lt;ItemSummary&gt; (&lt;ItemCount&gt; and
	 * &lt;ProductItem&gt;) per item. A tab without a card is a named tab.
	 */
	public BestRingTab(String xml) {
		XMLParser parser = XMLParser.getInstance();
		this.tabID = parser.getTagValue("TabID", xml, true);
		this.tabName = parser.getTagValue("TabName", xml, true);
		String tipString = parser.getTagValue("Tips", xml, true);
		if (tipString != null) {
			this.tips = Double.parseDouble(tipString);
		}
		String epdString = parser.getTagValue("EncryptedPaymentData", xml, true);
		if (epdString != null) {
			this.epd = new EncryptedPaymentData();
			this.epd.parseFromXMLString(epdString);
		}
		this.manuallyCreated = (this.epd == null);
		ArrayList<String> itemStrings = parser.getTagValues("ItemSummary", xml, true);
		if (itemStrings != null) {
			for (String itemString : itemStrings) {
				items.add(new ShoppingCartItem(itemString));
			}
		}
	}

	/* ------------------------------------ Items ------------------------------------ */

	/**
	 * Puts the shopping cart's items (and its coupon, when the tab has none) on the tab and saves
	 * it. The cart itself is left as it is.
	 */
	public void addCart(Context context) {
		ShoppingCart cart = ShoppingCart.getInstance();
		items.addAll(cart.getShoppingCartItems());
		Collections.sort(items);
		if (cart.hasCoupon()) {
			addCoupon(cart.getCoupon());
		}
		writeTabToDisk(context);
	}

	/**
	 * Merges another tab into this one: its items and tips, and its coupon and token when this
	 * tab has none. The other tab is left for the caller to wipe out.
	 */
	public void addTab(BestRingTab other, Context context) {
		items.addAll(other.getItems());
		Collections.sort(items);
		tips += other.getTips();
		if (coupon == null) {
			coupon = other.getCoupon();
		}
		if (token == null) {
			token = other.getToken();
		}
		writeTabToDisk(context);
	}

	public ArrayList<ShoppingCartItem> getItems() {
		return items;
	}

	public int getProductsCounter() {
		int counter = 0;
		for (ShoppingCartItem item : items) {
			counter += item.getCounter();
		}
		return counter;
	}

	public String getTabSummary() {
		return getProductsCounter() + " Items  Total: " + DisplayPriceFormatter.format(getGrandTotal());
	}

	/* ------------------------------------ Closing a tab ------------------------------------ */

	public void compTab(Context context) {
		closeItems(ProductStatus.COMP, TabStatus.COMPLEMENTARY, context);
	}

	public void spillTab(Context context) {
		closeItems(ProductStatus.SPILL, TabStatus.SPILLED, context);
	}

	public void voidTab(Context context) {
		closeItems(ProductStatus.VOID, TabStatus.VOIDED, context);
	}

	public void walkedTab(Context context) {
		closeItems(ProductStatus.WALKED, TabStatus.WALKED, context);
	}

	/** Every item goes to the given status at no charge. */
	private void closeItems(ProductStatus itemStatus, TabStatus tabStatus, Context context) {
		for (ShoppingCartItem item : items) {
			item.setStatus(itemStatus);
			item.setUnitPrice(new BigDecimal(0));
		}
		status = tabStatus;
		writeTabToDisk(context);
	}

	/**
	 * Takes a whole percent off every item at regular price: 20 takes 10.00 down to 8.00.
	 */
	public void discountTab(float percentage, Context context) {
		BigDecimal discount = new BigDecimal(percentage).divide(new BigDecimal(100), 6, BigDecimal.ROUND_HALF_UP);
		for (ShoppingCartItem item : items) {
			if (item.getStatus() == ProductStatus.REGULAR_PRICE) {
				item.setStatus(ProductStatus.TAB_DISCOUNT);
				item.setTabDiscountPercentage(percentage);
				item.setUnitPrice(item.getUnitPrice().subtract(item.getUnitPrice().multiply(discount)));
			}
		}
		status = TabStatus.DISCOUNTED;
		writeTabToDisk(context);
	}

	/** COMPLEMENTARY reads "COMPED"; the other statuses read as their names. */
	public String getStatusString() {
		return (status == TabStatus.COMPLEMENTARY) ? "COMPED" : status.name();
	}

	public boolean isWalked() {
		return walked;
	}

	public void setWalked(boolean walked) {
		this.walked = walked;
	}

	/* ------------------------------------ Totals ------------------------------------ */

	public double getItemsTotal() {
		BigDecimal total = new BigDecimal("0");
		for (ShoppingCartItem item : items) {
			total = total.add(item.getTotalPrice());
		}
		return total.setScale(2, RoundingMode.HALF_UP).doubleValue();
	}

	/** Item taxes, less the coupon's share, plus the service fee tax. */
	public double getTaxesTotal() {
		double itemsTotal = getItemsTotal();
		double couponAmount = (coupon != null) ? coupon.getAmount() : 0.0;
		BigDecimal tax = new BigDecimal("0");
		for (ShoppingCartItem item : items) {
			tax = tax.add(item.getTotalTax(itemsTotal, couponAmount));
		}
		return tax.setScale(2, RoundingMode.HALF_UP).doubleValue() + getServiceFeeTax();
	}

	public double getServiceFee() {
		BigDecimal serviceFee = new BigDecimal(getItemsTotal() * serviceFeePercentage / 100.0);
		return serviceFee.setScale(2, RoundingMode.HALF_UP).doubleValue();
	}

	public double getServiceFeeTax() {
		BigDecimal serviceFeeTax = new BigDecimal(getServiceFee() * serviceFeeTaxPercentage / 100.0);
		return serviceFeeTax.setScale(2, RoundingMode.HALF_UP).doubleValue();
	}

	private double getOrderTotal() {
		BigDecimal orderTotal = new BigDecimal(getItemsTotal()).add(new BigDecimal(getTaxesTotal()));
		return orderTotal.setScale(2, RoundingMode.HALF_UP).doubleValue();
	}

	/** Items and taxes, less coupon and tokens, plus service fee; may be negative. */
	public double getTotalWithoutTip() {
		BigDecimal total = new BigDecimal(getOrderTotal());
		if (coupon != null) {
			total = total.subtract(new BigDecimal(coupon.getAmount()));
		}
		if (token != null) {
			total = total.subtract(new BigDecimal(token.getTotal()));
		}
		total = total.add(new BigDecimal(getServiceFee()));
		return total.setScale(2, RoundingMode.HALF_UP).doubleValue();
	}

	/** Like the grand total with the tokens left out, and not floored at zero. */
	public double getTotalWithoutTokens() {
		BigDecimal total = new BigDecimal(getOrderTotal());
		if (coupon != null) {
			total = total.subtract(new BigDecimal(coupon.getAmount()));
		}
		total = total.add(new BigDecimal(tips)).add(new BigDecimal(getServiceFee()));
		return total.setScale(2, RoundingMode.HALF_UP).doubleValue();
	}

	/** What is left to pay, tips included; never below zero. */
	public double getGrandTotal() {
		BigDecimal total = new BigDecimal(getTotalWithoutTip()).add(new BigDecimal(tips));
		double grandTotal = total.setScale(2, RoundingMode.HALF_UP).doubleValue();
		return (grandTotal < 0) ? 0.0 : grandTotal;
	}

	public double getTips() {
		return tips;
	}

	public void setTips(double tips) {
		this.tips = tips;
	}

	public int getServiceFeePercentage() {
		return serviceFeePercentage;
	}

	public void setServiceFeePercentage(int serviceFeePercentage) {
		this.serviceFeePercentage = serviceFeePercentage;
	}

	public double getServiceFeeTaxPercentage() {
		return serviceFeeTaxPercentage;
	}

	public void setServiceFeeTaxPercentage(double serviceFeeTaxPercentage) {
		this.serviceFeeTaxPercentage = serviceFeeTaxPercentage;
	}

	public Coupon getCoupon() {
		return coupon;
	}

	/** A tab takes one coupon: the first one stays. */
	public void addCoupon(Coupon coupon) {
		if (this.coupon == null) {
			this.coupon = coupon;
		}
	}

	public boolean hasCoupon() {
		return coupon != null;
	}

	public Token getToken() {
		return token;
	}

	public void setToken(Token token) {
		this.token = token;
	}

	/* ------------------------------------ Identity ------------------------------------ */

	public String getTabID() {
		return tabID;
	}

	public String getTabName() {
		return tabName;
	}

	public boolean isManuallyCreated() {
		return manuallyCreated;
	}

	public EncryptedPaymentData getEpd() {
		return epd;
	}

	/** Puts a card on the tab and saves it. */
	public void setEpd(EncryptedPaymentData epd, Context context) {
		this.epd = epd;
		writeTabToDisk(context);
	}

	public boolean isRealTimeTabDeclined() {
		return realTimeTabDeclined;
	}

	public String getBRTId() {
		return BRTId;
	}

	public String getTransactionProcessingResult() {
		return transactionProcessingResult;
	}

	/* ------------------------------------ Storage ------------------------------------ */

	/** The client's folder: the client name in lower case with spaces changed to underscores. */
	private File getTabFile(Context context) throws IOException {
		File folder = context.getFileStreamPath(LoginInfo.getClientName(context).toLowerCase().replaceAll(" ", "_"));
		return new File(folder, GeneralUtilities.byteArrayToString(tabID.getBytes("UTF8")) + "_tab");
	}

	/** Saves the tab as one line: its Gson JSON, encrypted with key 3. */
	public void writeTabToDisk(Context context) {
		try {
			byte[] encrypted = new EncryptionUtilities().encrypt(new Gson().toJson(this).getBytes("UTF8"), 3);
			File file = getTabFile(context);
			file.getParentFile().mkdirs();
			FileWriter writer = new FileWriter(file);
			try {
				writer.write(GeneralUtilities.byteArrayToString(encrypted));
			} finally {
				writer.close();
			}
		} catch (IOException ioe) {
			Logger.errorNotify(ioe);
		}
	}

	/** Deletes the tab's file. */
	public void deleteTab(Context context) {
		try {
			getTabFile(context).delete();
		} catch (IOException ioe) {
			Logger.errorNotify(ioe);
		}
	}

	/** Deletes the tab's file and empties the tab. */
	public void wipeOut(Context context) {
		deleteTab(context);
		items.clear();
		tips = 0;
		coupon = null;
		token = null;
	}
}
