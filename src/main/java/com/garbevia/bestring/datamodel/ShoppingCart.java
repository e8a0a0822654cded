/*
 * Keeps the app's single shopping cart: its line items plus the tip, coupon, token, service fee
 * rate and an optional tab. Totals are built in layers, and each layer is rounded to 2 places with
 * HALF_UP. Items total plus taxes gives the order total. Coupon and token are then subtracted, the
 * service fee is added, and the tip is added last. The static menu must be set before clear(), the
 * tax getters or ShoppingCartItem.setProduct run, because each of them dereferences it.
 */
package com.garbevia.bestring.datamodel;

import android.content.Context;

import com.garbevia.bestring.R;
import com.garbevia.bestring.enums.ProductStatus;
import com.garbevia.bestring.utilities.DisplayPriceFormatter;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class ShoppingCart {

	private static ShoppingCart instance;
	private List<ShoppingCartItem> shoppingCartItems = new ArrayList<>();
	private double tip;

	private BestRingTab tab;
	private boolean currentlyTab;
	/**
	 * Static, so every access shares one value; setMenu writes the class field rather than an
	 * instance field.
	 */
	private static ClientProducts menu;
	private Coupon coupon;
	/**
	 * A whole percentage applied to the items total; clear() leaves it unchanged, and addTab
	 * overwrites it from the tab.
	 */
	private int serviceFeeRate;
	private Token token;
	private String bogoTokenUID;

	private ShoppingCart() {

	}

	public static ShoppingCart getInstance() {
		if (instance == null) {
			instance = new ShoppingCart();
		}

		return instance;

	}

	public ClientProducts getMenu() {
		return menu;
	}

	public void setMenu(ClientProducts menu) {
		ShoppingCart.menu = menu;
	}

	public double getTip() {
		return tip;
	}

	public void setTip(double tip) {
		this.tip = tip;
	}

	public Coupon getCoupon() {
		return coupon;
	}

	public void setCoupon(final Coupon coupon) {
		this.coupon = coupon;
	}

	public boolean hasCoupon() {
		return this.coupon != null;
	}

	public Token getToken() {
		return token;
	}

	public void setToken(Token token) {
		this.token = token;
	}

	public String getBogoTokenUID() {
		return bogoTokenUID;
	}

	public void setBogoTokenUID(String bogoTokenUID) {
		this.bogoTokenUID = bogoTokenUID;
	}

	public int getServiceFeeRate() {
		return serviceFeeRate;
	}

	// Update the service fee for this cart
	public void setServiceFeeRate(int serviceFeeRate) {
		this.serviceFeeRate = serviceFeeRate;
	}

	public double getServiceFee() {
		// The fee is computed in double and then rounded, e.g. an items total of 10.25 at rate 15
		// gives 1.5375, which becomes 1.54.
		BigDecimal serviceFee = new BigDecimal(getItemsTotal() * this.serviceFeeRate / 100.0);
		final BigDecimal roundedFee = serviceFee.setScale(2, RoundingMode.HALF_UP);
		return roundedFee.doubleValue();
	}

	public double getServiceFeeTax() {
		// The menu's service fee tax is a percentage of the already rounded fee, so it is taxed
		// after the fee's own rounding.
		final BigDecimal serviceFeeTax = new BigDecimal((getServiceFee() * menu.getServiceFeeTax()) / 100.0);

		return serviceFeeTax.setScale(2, RoundingMode.HALF_UP).doubleValue();
	}

	/**
	 * Sums each line's quantity, so two lines with counters 2 and 3 give 5, not 2.
	 */
	public int getItemsCounter() {
		int counter = 0;
		for (ShoppingCartItem item : shoppingCartItems) {

			counter += item.getCounter();
		}

		return counter;
	}

	public List<ShoppingCartItem> getShoppingCartItems() {
		return shoppingCartItems;
	}

	/**
	 * Always appends a fresh line with quantity 1 and never merges with an existing line for the
	 * same product. The sort orders lines by creation timestamp.
	 */
	public void addProductItem(ProductItem product) {
		final ShoppingCartItem newItem = new ShoppingCartItem();

		newItem.setProduct(product);
		newItem.setCounter(1);

		shoppingCartItems.add(newItem);

		Collections.sort(shoppingCartItems);

	}

	public void removeItem(DisplayProduct product) {

		// Walks from the end, so the most recently created line with a matching product key is
		// removed; the break stops after one removal.
		for (int i = shoppingCartItems.size() - 1; i >= 0; i--) {
			final ShoppingCartItem item = shoppingCartItems.get(i);
			if (item.getProduct().getKey().equals(product.getProduct().getKey()) == false) {
				continue;
			}

			shoppingCartItems.remove(i);
			// clear the Bogo_Promo token
			if (item.getStatus() == ProductStatus.BOGO_PROMO) {
				bogoTokenUID = null;
			}

			break;

		}

	}

	/**
	 * Resets every per-product counter in the menu as well, so the menu must be non-null. The
	 * service fee rate is not reset.
	 */
	public void clear() {
		currentlyTab = false;
		tab = null;
		tip = 0.0;
		coupon = null;
		token = null;
		bogoTokenUID = null;

		shoppingCartItems.clear();

		final Collection<DisplayProduct> displayProductList = menu.getProductMap().values();
		for (DisplayProduct displayProduct : displayProductList) {
			displayProduct.setCounter(0);
		}

	}

	/**
	 * A coupon or token larger than the order makes the sum negative; for example, an 8.00 total
	 * with a 10.00 coupon returns 0.0 instead of -2.00.
	 */
	public double getGrandTotal() {
		BigDecimal ret = null;

		final BigDecimal totalWithoutTip = new BigDecimal(getTotalWithoutTip());

		ret = totalWithoutTip.add(new BigDecimal(getTip()));
		ret = ret.setScale(2, RoundingMode.HALF_UP);

		final double dbl = ret.doubleValue();
		if (dbl < 0) {
			return 0.0;
		}

		return ret.doubleValue();

	}

	/**
	 * Service fee is added after coupon and token are taken off, so discounts never reduce the fee
	 * itself.
	 */
	public double getTotalWithoutTip() {
		BigDecimal orderTotal = new BigDecimal(getOrderTotal());
		if (coupon != null) {
			orderTotal = orderTotal.subtract(new BigDecimal(coupon.getAmount()));
		}
		if (token != null) {
			orderTotal = orderTotal.subtract(new BigDecimal(token.getTotal()));
		}
		orderTotal = orderTotal.add(new BigDecimal(getServiceFee()));
		return orderTotal.setScale(2, RoundingMode.HALF_UP).doubleValue();
	}

	/**
	 * Same as the grand total except the token is not subtracted and the tip is included; no clamp
	 * at zero here.
	 */
	public double getTotalWithoutTokens() {
		BigDecimal ret = new BigDecimal(getOrderTotal());

		if (coupon != null) {
			ret = ret.subtract(new BigDecimal(coupon.getAmount()));
		}

		ret = ret.add(new BigDecimal(getTip()));
		ret = ret.add(new BigDecimal(getServiceFee()));

		ret = ret.setScale(2, RoundingMode.HALF_UP);

		return ret.doubleValue();
	}

	private double getOrderTotal() {
		BigDecimal orderTotal = new BigDecimal(getItemsTotal());
		orderTotal = orderTotal.add(new BigDecimal(getTaxesTotal()));

		orderTotal = orderTotal.setScale(2, RoundingMode.HALF_UP);

		return orderTotal.doubleValue();

	}

	public double getItemsTotal() {
		BigDecimal retTotalPrice = new BigDecimal("0");
		for (ShoppingCartItem item : shoppingCartItems) {
			retTotalPrice = retTotalPrice.add(item.getTotalPrice());
		}

		retTotalPrice = retTotalPrice.setScale(2, RoundingMode.HALF_UP);

		return retTotalPrice.doubleValue();

	}

	/**
	 * Per-item taxes are summed at 6 decimals and rounded once to 2. The service fee tax is then
	 * added as a double without further rounding.
	 */
	public double getTaxesTotal() {
		BigDecimal retTotalTax = new BigDecimal("0");
		for (ShoppingCartItem item : shoppingCartItems) {
			retTotalTax = retTotalTax.add(item.getTotalTax());
		}

		retTotalTax = retTotalTax.setScale(2, RoundingMode.HALF_UP);

		return retTotalTax.doubleValue() + getServiceFeeTax();
	}

	public boolean isCurrentlyTab() {
		return currentlyTab;
	}

	// Add a tab to the cart
	public void addTab(final BestRingTab tab) {
		// Clearing first wipes any earlier items, coupon and token before the tab's contents are
		// loaded; clear() also nulls the tab, so the tab is assigned afterwards.
		clear();

		this.tab = tab;
		this.currentlyTab = true;
		shoppingCartItems.addAll(tab.getItems());

		// Sort the tab shopping cart items so the most recent ones are at the
		// bottom
		Collections.sort(shoppingCartItems);

		this.tip = tab.getTips();
		this.coupon = tab.getCoupon();
		this.serviceFeeRate = tab.getServiceFeePercentage();
	}

	// Get the tab the Shopping Cart is currently holding
	public BestRingTab getTab() {
		return tab;
	}

	// Create the string describing the order summary
	public String getOrderSummary(final Context context) {
		// Fills the summary label with the item quantity and the grand total formatted without a
		// currency symbol.
		return context.getString(R.string.label_summary_cart, getItemsCounter(),
				DisplayPriceFormatter.formatNoCurrency(this.getGrandTotal()));
	}
}
