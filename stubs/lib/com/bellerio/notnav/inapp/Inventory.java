// Stand-in for Play billing's helper (a billing service, not rebuilt here): the items owned.
package com.bellerio.notnav.inapp;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
    final Map<String, Purchase> mPurchases = new HashMap<String, Purchase>();

    public Purchase getPurchase(String sku) {
        return mPurchases.get(sku);
    }
}
