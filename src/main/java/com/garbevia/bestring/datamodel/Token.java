package com.garbevia.bestring.datamodel;

/**
 * Cash tokens of one wristband used on an order: the value of one token and how many are used.
 */
public class Token {

    private String uid;
    private double amount;
    private int count;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    /** The value of one token. */
    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    /** The money the tokens take off the order: value times count. */
    public double getTotal() {
        return amount * count;
    }
}
