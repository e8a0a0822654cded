package com.garbevia.bestring.datamodel;

import java.io.Serializable;

/**
 * A transaction waiting in the batched_transactions table to be sent to the server.
 */
public class BatchedTransaction implements Serializable {

    /**
     * What the server is asked to do with the transaction. showValue is the number kept in the
     * type column.
     */
    public enum Type {
        ADD, EMAIL, VOID;

        public int showValue() {
            return ordinal();
        }

        /** Returns null for a number that is no type. */
        public static Type getType(int value) {
            for (Type type : values()) {
                if (type.showValue() == value) {
                    return type;
                }
            }
            return null;
        }
    }

    /** 0 until the row is read back from the table. */
    private int id;
    private String transactionId;
    private String encryptedTransaction;
    private Type type;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public String getEncryptedTransaction() {
        return encryptedTransaction;
    }

    public void setEncryptedTransaction(String encryptedTransaction) {
        this.encryptedTransaction = encryptedTransaction;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }
}
