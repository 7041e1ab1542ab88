/*
 * Copies the Store prices into app.pricesList as a JSONObject once, at construction, and reloads
 * the web view after a purchase only when Store.buy returns true.
 */
package net.norvenix;

import com.android.vending.billing.Store;

import org.json.JSONObject;

public class MafBilling
{
    private MafApplication app;

    public MafBilling(MafApplication app)
    {
        this.app = app;
        app.pricesList = new JSONObject(Store.getPrices());
    }

    public void buyItem(String itemId, int price, String typeCurrency, int ml_user_id)
    {
        if (Store.buy(itemId, price, typeCurrency, ml_user_id)) {
            app.tryWebViewReload();
        }
    }
}
