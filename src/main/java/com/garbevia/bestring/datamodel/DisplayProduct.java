/*
 * Pairs a product with an integer counter; copy gives a new holder with the same counter and the
 * product's own copy.
 */
package com.garbevia.bestring.datamodel;

public class DisplayProduct {

    //variables

    private int counter;
    private ProductItem product;

    //methods

    public int getCounter() {
        return counter;
    }

    public void setCounter(final int value) {
        counter = value;
    }

    public ProductItem getProduct() {
        return product;
    }

    public void setProduct(final ProductItem value) {
        product = value;
    }

    /**
     * Needs a product set first, because product.copy() on a null product throws
     * NullPointerException.
     */
    public DisplayProduct copy() {
        DisplayProduct temp = new DisplayProduct();
        temp.setCounter(getCounter());
        temp.setProduct(product.copy());
        return temp;
    }
}
