/*
 * Sends analytics events through the Answers singleton: purchases become PurchaseEvent records
 * priced in euros and always marked successful, and custom events carry one attribute each.
 */
package com.prireto.ruidengdps;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.crashlytics.android.answers.PurchaseEvent;

import java.math.BigDecimal;
import java.util.Currency;

public class Analytics {

    public static void  logPurchase(double price,String  id, String name,String type)
    {

        // BigDecimal.valueOf uses the double's canonical string form, so a price of 4.99 is
        // recorded as 4.99 rather than its full binary expansion.
        Answers.getInstance().logPurchase(new PurchaseEvent()
                .putItemPrice(BigDecimal.valueOf(price))
                .putCurrency(Currency.getInstance("EUR"))
                .putItemId(id)
                .putItemName(name)
                .putItemType(type)
                .putSuccess(true));
    }

    public static void logCustomEvent(String eventID,String name,String value)
    {
        CustomEvent ce = new CustomEvent(eventID);
        ce.putCustomAttribute(name, value);
        Answers.getInstance().logCustom(ce);
    }
    
}
