package com.crashlytics.android.a;

import java.math.BigDecimal;
import java.util.Currency;

/**
 * Plain stand-in for the analytics SDK's purchase event.
 */
public class x {
    BigDecimal price;
    Currency currency;
    String itemId;
    String itemName;
    String itemType;
    boolean success;

    public x a(BigDecimal price) {
        this.price = price;
        return this;
    }

    public x a(Currency currency) {
        this.currency = currency;
        return this;
    }

    public x b(String itemId) {
        this.itemId = itemId;
        return this;
    }

    public x c(String itemName) {
        this.itemName = itemName;
        return this;
    }

    public x a(String itemType) {
        this.itemType = itemType;
        return this;
    }

    public x a(boolean success) {
        this.success = success;
        return this;
    }
}
