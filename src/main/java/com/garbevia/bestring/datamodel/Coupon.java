package com.garbevia.bestring.datamodel;

/**
 * A coupon taken off an order: its name and the money it takes off.
 */
public class Coupon {

    private String name;
    private double amount;

    public Coupon(String name, double amount) {
        this.name = name;
        this.amount = amount;
    }

    public String getName() {
        return name;
    }

    public double getAmount() {
        return amount;
    }
}
