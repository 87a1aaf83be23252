package com.crashlytics.android.answers;

import java.math.BigDecimal;
import java.util.Currency;

/**
 * Plain stand-in for the analytics SDK's purchase event.
 */
public class PurchaseEvent {
    BigDecimal price;
    Currency currency;
    String itemId;
    String itemName;
    String itemType;
    boolean success;

    public PurchaseEvent putItemPrice(BigDecimal price) {
        this.price = price;
        return this;
    }

    public PurchaseEvent putCurrency(Currency currency) {
        this.currency = currency;
        return this;
    }

    public PurchaseEvent putItemId(String itemId) {
        this.itemId = itemId;
        return this;
    }

    public PurchaseEvent putItemName(String itemName) {
        this.itemName = itemName;
        return this;
    }

    public PurchaseEvent putItemType(String itemType) {
        this.itemType = itemType;
        return this;
    }

    public PurchaseEvent putSuccess(boolean success) {
        this.success = success;
        return this;
    }
}
