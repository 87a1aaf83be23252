package com.prireto.ruidengdps;

import com.crashlytics.android.a.n;
import com.crashlytics.android.a.x;

import java.math.BigDecimal;
import java.util.Currency;

public class Analytics {

    /**
     * The currency is fixed to EUR for every purchase. valueOf keeps a price of 1.99 as 1.99,
     * unlike new BigDecimal(1.99).
     */
    public static void  logPurchase(double price,String  id, String name,String type)
    {

        com.crashlytics.android.a.b_2.c().a(new x()
                .a(BigDecimal.valueOf(price))
                .a(Currency.getInstance("EUR"))
                .b(id)
                .c(name)
                .a(type)
                .a(true));
    }

    public static void logCustomEvent(String eventID,String name,String value)
    {
        n ce = new n(eventID);
        ce.a(name, value);
        com.crashlytics.android.a.b_2.c().a(ce);
    }
    
}
