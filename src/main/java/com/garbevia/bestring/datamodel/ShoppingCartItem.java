/*
 * Represents one cart line: a product, its derived unit price, a pricing status, discount
 * percentages, a quantity and a creation timestamp used for ordering. Lines are either created
 * empty, timestamped now, or rebuilt from an XML summary whose ProductItem element matches what
 * toXMLString writes. The ItemCount tag must come from outside that element. setProduct recomputes
 * the unit price, so any discount or zeroing must be applied after it. Both setProduct and the
 * no-argument tax method read the ShoppingCart singleton, so its menu must already be set.
 */
package com.garbevia.bestring.datamodel;

import android.support.annotation.NonNull;

import com.garbevia.bestring.enums.ProductStatus;
import com.garbevia.bestring.utilities.DisplayPriceFormatter;
import com.garbevia.bestring.utilities.XMLParser;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.Calendar;

public class ShoppingCartItem implements Comparable<ShoppingCartItem> {
	/* ------------------------------------ Product item properties ------------------------------------ */

	private ProductItem product;
	/**
	 * Price per unit after any tax-inclusive adjustment and discount; totals and taxes are derived
	 * from this, not from the product's price.
	 */
	private BigDecimal unitPrice;
	private ProductStatus status = ProductStatus.REGULAR_PRICE;
	private double discountPercentage;
	private double employeeDiscountPercentage;
	private double tabDiscountPercentage;
	private int counter;
	/**
	 * Milliseconds at creation; compareTo sorts on it. The XML constructor never sets it, so
	 * parsed lines keep 0 and sort before newly added ones.
	 */
	private long timestamp;

	public ShoppingCartItem() {
		this.timestamp = Calendar.getInstance().getTimeInMillis();
	}

	/**
	 * Any parse or number-format exception is caught and ignored, leaving a partly filled line.
	 * For example, a bad ItemSKU leaves the product unset and the counter already assigned.
	 */
	public ShoppingCartItem(String summaryData) {
		try {
			final XMLParser parser = XMLParser.getInstance();

			if (summaryData != null) {
				final String itemCount = parser.getTagValue("ItemCount", summaryData, true);
				this.counter = Integer.valueOf(itemCount);

				final String prodItem = parser.getTagValue("ProductItem", summaryData, true);

				final ProductItem product = new ProductItem();
				product.setDescription(parser.getTagValue("ItemDescription", prodItem, true));
				product.setPrice(Double.valueOf(parser.getTagValue("ItemPrice", prodItem, true)));
				product.setSKU(Long.valueOf(parser.getTagValue("ItemSKU", prodItem, true)));

				final String tRate = parser.getTagValue("TaxRate", prodItem, true);
				if (tRate != null) {
					product.setTaxRate(Double.parseDouble(tRate));
				}

				final String typeString = parser.getTagValue("ItemType", prodItem, true);

				if (typeString != null) {
					product.setType(typeString);
				}
				else {
					product.setType("NOT-SPECIFIED");
				}

				// Must run before the status branches below, because setProduct overwrites the
				// unit price those branches discount.
				this.setProduct(product);

				final String state = parser.getTagValue("ItemState", prodItem, true);

				if (state != null) {

					if (state.compareTo("EMPLOYEEDISCOUNT") == 0) {
						this.setStatus(ProductStatus.EMPLOYEE_DISCOUNT);

						// The employee percentage is used as a fraction: 0.2 on a 5.00 unit price
						// subtracts 1.00, leaving 4.00.
						this.setEmployeeDiscountPercentage(Double.valueOf(parser.getTagValue("ItemEmployeeDiscountPercentage",
								prodItem, true)));

						BigDecimal discount = this.getUnitPrice().multiply(new BigDecimal(this.getEmployeeDiscountPercentage()));

						this.setUnitPrice(this.getUnitPrice().subtract(discount));
					}
					else if (state.compareTo("TABDISCOUNT") == 0) {
						this.setStatus(ProductStatus.TAB_DISCOUNT);

						// The tab percentage is in whole points and is divided by 100 first. For
						// example, 15 on 8.00 gives 0.150000, a discount of 1.20 and a unit price
						// of 6.80.
						this.setTabDiscountPercentage(Double.valueOf(parser.getTagValue("ItemTabDiscountPercentage", prodItem,
								true)));

						BigDecimal discount = new BigDecimal(this.getTabDiscountPercentage())
								.divide(new BigDecimal(100), 6, BigDecimal.ROUND_HALF_UP);

						discount = this.getUnitPrice().multiply(discount);

						this.setUnitPrice(this.getUnitPrice().subtract(discount));
					}
					else if (state.compareTo("COMP") == 0) {
						this.setStatus(ProductStatus.COMP);
						// A zero unit price makes both the line total and its tax zero.
						this.setUnitPrice(new BigDecimal(0));
					}
					else if (state.compareTo("SPILL") == 0) {
						this.setStatus(ProductStatus.SPILL);
						this.setUnitPrice(new BigDecimal(0));
					}
					else if (state.compareTo("VOID") == 0) {
						this.setStatus(ProductStatus.VOID);
						this.setUnitPrice(new BigDecimal(0));
					}
					else {
						// Any state text other than the five names above maps to REGULAR_PRICE; a
						// missing ItemState keeps the field's default.
						this.setStatus(ProductStatus.REGULAR_PRICE);
					}
				}

			}
		}
		catch (Exception e) {

		}

	}

	/* ------------------------------------ Getter / Setters ------------------------------------ */

	public int getCounter() {
		return counter;
	}

	public void setCounter(int counter) {
		this.counter = counter;
	}

	public ProductStatus getStatus() {
		return status;
	}

	public void setStatus(ProductStatus status) {
		this.status = status;
	}

	@Deprecated
	public double getDiscountPercentage() {
		return discountPercentage;
	}

	@Deprecated
	public void setDiscountPercentage(double discountPercentage) {
		this.discountPercentage = discountPercentage;
	}

	public double getEmployeeDiscountPercentage() {
		return employeeDiscountPercentage;
	}

	public void setEmployeeDiscountPercentage(final double employeeDiscountPercentage) {
		this.employeeDiscountPercentage = employeeDiscountPercentage;
	}

	public double getTabDiscountPercentage() {
		return tabDiscountPercentage;
	}

	public void setTabDiscountPercentage(final double tabDiscountPercentage) {
		this.tabDiscountPercentage = tabDiscountPercentage;
	}

	public ProductItem getProduct() {
		return product;
	}

	public void setProduct(ProductItem product) {
		this.product = product;

		// Depends on the cart singleton's menu being set, even for lines not yet in the cart.
		final boolean isTaxPercentageEnabled = ShoppingCart.getInstance().getMenu().isTaxPercentageEnabled();

		// Subtract the tax percentage from the item's total
		if (isTaxPercentageEnabled) {
			// With tax-inclusive pricing the tax is backed out of the price: 10.80 at rate 8 gives
			// 10.80 × 100 / 108 = 10.000000 at 6 decimals.
			final double taxPercentage = (100 + product.getTaxRate());
			BigDecimal newPrice = new BigDecimal(product.getPrice());
			newPrice = newPrice.multiply(new BigDecimal("100"));
			newPrice = newPrice.divide(new BigDecimal(taxPercentage), 6, BigDecimal.ROUND_HALF_UP);
			this.setUnitPrice(newPrice);
		}
		else {
			this.setUnitPrice(new BigDecimal(product.getPrice()));
		}

	}

	public BigDecimal getUnitPrice() {
		return unitPrice;
	}

	public void setUnitPrice(BigDecimal unitPrice) {
		this.unitPrice = unitPrice;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(final long timestamp) {
		this.timestamp = timestamp;
	}

	/* ------------------------------------ Public Methods ------------------------------------ */

	public BigDecimal getTotalPrice() {
		// Scale is unbounded here; callers round the summed result.
		return unitPrice.multiply(new BigDecimal(counter));
	}

	BigDecimal getTotalTax() {
		BigDecimal ret;
		// A non-positive cart items total returns zero, which also avoids dividing by zero below.
		if (ShoppingCart.getInstance().getItemsTotal() > 0.0) {
			BigDecimal tax = this.getTotalPrice().multiply(new BigDecimal(product.getTaxRate()));
			tax = tax.divide(new BigDecimal("100"), 6, BigDecimal.ROUND_HALF_UP);

			double coupon = 0.0;
			if (ShoppingCart.getInstance().getCoupon() != null) {
				coupon = ShoppingCart.getInstance().getCoupon().getAmount();
			}

			// Spreads the coupon across lines in proportion to price. For example, a line total of
			// 20 at rate 10 gives tax 2.000000; a coupon of 5 on an items total of 50 gives 1 −
			// 0.1 = 0.9, so the tax becomes 1.800000.
			BigDecimal secondPart = new BigDecimal(coupon);
			secondPart = secondPart.divide(new BigDecimal(ShoppingCart.getInstance().getItemsTotal()), 6,
					BigDecimal.ROUND_HALF_UP);
			secondPart = new BigDecimal("1").subtract(secondPart);

			tax = tax.multiply(secondPart);

			ret = tax.setScale(6, RoundingMode.HALF_UP);
		}
		else {
			ret = new BigDecimal("0");
		}
		return ret;
	}

	/**
	 * Same computation as the method above, but it takes the items total and coupon as arguments
	 * instead of reading the singleton.
	 */
	BigDecimal getTotalTax(final double itemsTotal, final double coupon) {
		BigDecimal ret;
		if (itemsTotal > 0.0) {
			BigDecimal tax = this.getTotalPrice().multiply(new BigDecimal(getProduct().getTaxRate()));
			tax = tax.divide(new BigDecimal("100"), 6, BigDecimal.ROUND_HALF_UP);

			BigDecimal secondPart = new BigDecimal(coupon);
			secondPart = secondPart.divide(new BigDecimal(itemsTotal), 6, BigDecimal.ROUND_HALF_UP);
			secondPart = new BigDecimal("1").subtract(secondPart);

			tax = tax.multiply(secondPart);

			ret = tax.setScale(6, RoundingMode.HALF_UP);
		}
		else {
			ret = new BigDecimal("0");
		}
		return ret;
	}

	@Override
	public int compareTo(@NonNull ShoppingCartItem another) {
		return Long.valueOf(this.timestamp).compareTo(Long.valueOf(another.getTimestamp()));
	}

	/**
	 * The element written here holds no ItemCount. ItemSalePrice is the line total (unit price ×
	 * quantity), not the unit price. DECLINED and ERROR write no ItemState tag.
	 */
	public String toXMLString() {
		final StringBuilder sb = new StringBuilder();

		sb.append("<ProductItem>\n<ItemDescription>" + product.getDescription() + "</ItemDescription>\n");
		sb.append("<ItemType>" + product.getType() + "</ItemType>\n");
		sb.append("<ItemPrice>" + product.getPrice() + "</ItemPrice>\n");
		sb.append("<ItemSalePrice>" + DisplayPriceFormatter.formatNoCurrency(this.getTotalPrice()) + "</ItemSalePrice>\n");
		sb.append("<ItemSKU>" + product.getSKU() + "</ItemSKU>\n");
		sb.append("<TaxRate>" + product.getTaxRate() + "</TaxRate>\n");

		switch (this.status) {
			case REGULAR_PRICE:
				sb.append("<ItemState>REGULARPRICE</ItemState>\n");
				break;
			case COMP:
				sb.append("<ItemState>COMP</ItemState>\n");
				break;
			case SPILL:
				sb.append("<ItemState>SPILL</ItemState>\n");
				break;
			case EMPLOYEE_DISCOUNT:
				sb.append("<ItemState>EMPLOYEEDISCOUNT</ItemState>\n");
				break;
			case TAB_DISCOUNT:
				sb.append("<ItemState>TABDISCOUNT</ItemState>\n");
				break;
			case VOID:
				sb.append("<ItemState>VOID</ItemState>\n");
				break;
			case BOGO_PROMO:
				sb.append("<ItemState>BOGOPROMO</ItemState>\n");
				break;
		}

		sb.append("<ItemEmployeeDiscountPercentage>" + this.employeeDiscountPercentage + "</ItemEmployeeDiscountPercentage>\n");
		sb.append("<ItemTabDiscountPercentage>" + this.tabDiscountPercentage + "</ItemTabDiscountPercentage>\n");

		sb.append("</ProductItem>");

		return sb.toString();
	}

	/**
	 * Statuses without a case, such as DECLINED and ERROR, yield an empty string.
	 */
	public String getAbbrevStateString() {
		String stateString = "";

		switch (status) {
			case REGULAR_PRICE:
				stateString = "REG PRICE";
				break;
			case COMP:
				stateString = "COMP";
				break;
			case SPILL:
				stateString = "SPILL";
				break;
			case EMPLOYEE_DISCOUNT:
				stateString = "EMP DISCOUNT";
				break;
			case TAB_DISCOUNT:
				stateString = "TAB DISCOUNT";
				break;
			case VOID:
				stateString = "VOID";
				break;
			case BOGO_PROMO:
				stateString = "BOGO";
				break;
		}

		return stateString;
	}

	public String getStateString() {
		String stateString = "";

		// The percent pattern multiplies by 100, so 0.125 prints as 12.5%.
		final DecimalFormat percentFormatter = new DecimalFormat("##.#%");

		switch (this.status) {
			case REGULAR_PRICE:
				stateString = "REGULAR PRICE";
				break;
			case COMP:
				stateString = "COMP";
				break;
			case SPILL:
				stateString = "SPILL";
				break;
			case EMPLOYEE_DISCOUNT:
				// The employee percentage is already a fraction, so 0.2 prints as 20%.
				stateString = "EMPLOYEE DISCOUNT " + percentFormatter.format(this.employeeDiscountPercentage);
				break;
			case TAB_DISCOUNT:
				// The tab percentage is in points, so 15 is divided to 0.15 and prints as 15%.
				stateString = "TAB DISCOUNT " + percentFormatter.format(this.tabDiscountPercentage / 100.0);
				break;
			case VOID:
				stateString = "VOID";
				break;
			case BOGO_PROMO:
				stateString = "BOGO PROMO";
				break;
			case DECLINED:
				stateString = "DECLINED";
				break;
			case ERROR:
				stateString = "ERROR";
				break;
		}

		return stateString;
	}

	@Override
	public ShoppingCartItem clone() {
		// The new item gets a fresh timestamp, which setTimestamp replaces below so the copy sorts
		// in the same place.
		final ShoppingCartItem item = new ShoppingCartItem();

		item.setStatus(status);
		item.setCounter(counter);
		item.setEmployeeDiscountPercentage(employeeDiscountPercentage);
		item.setTabDiscountPercentage(tabDiscountPercentage);
		// The copy shares the same ProductItem object. setProduct recomputes the price, so the
		// next line restores the discounted unit price.
		item.setProduct(product);
		item.setUnitPrice(new BigDecimal(unitPrice.toString()));
		item.setTimestamp(timestamp);

		return item;
	}

}
