/*
 * Plain holder for one menu product's description, price, SKU, tax rate and type, with a copy
 * method that returns a separate object holding the same values.
 */
package com.garbevia.bestring.datamodel;

/**
 * One product of the menu. Its key is its description, the text that &lt;CategoryItem&gt; names.
 */
public class ProductItem {

    private String description;
    private double price;
    /**
     * Stays 0 until setSKU is called.
     */
    private long SKU;
    /** Percent, e.g. 8.25. */
    private double taxRate;
    private String type;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public long getSKU() {
        return SKU;
    }

    public void setSKU(long SKU) {
        this.SKU = SKU;
    }

    public double getTaxRate() {
        return taxRate;
    }

    public void setTaxRate(double taxRate) {
        this.taxRate = taxRate;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Products with the same description share a key.
     */
    public String getKey() {
        return description;
    }

    /**
     * All five fields are primitives or immutable strings, so changing the copy never changes this
     * item.
     */
    public ProductItem copy() {
        ProductItem item = new ProductItem();
        item.setDescription(description);
        item.setPrice(price);
        item.setSKU(SKU);
        item.setTaxRate(taxRate);
        item.setType(type);
        return item;
    }
}
