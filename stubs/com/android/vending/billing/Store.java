// Stand-in for the app store's billing service: unpaid, no prices, unless a test's own call sets them.
package com.android.vending.billing;

import java.util.HashMap;
import java.util.Map;

public class Store
{
    private static final Map<String, String> prices = new HashMap<String, String>();
    private static boolean paid;

    public static boolean buy(String itemId, int price, String currency, int userId)
    {
        return paid;
    }

    public static Map<String, String> getPrices()
    {
        return prices;
    }

    public static void setPaid(boolean isPaid)
    {
        paid = isPaid;
    }

    public static void addPrice(String itemId, String price)
    {
        prices.put(itemId, price);
    }
}
