// Stand-in for Play billing's helper (a billing service, not rebuilt here): one bought item.
package com.bellerio.notnav.inapp;

public class Purchase {
    private final String mSku;

    Purchase(String sku) {
        mSku = sku;
    }

    public String getSku() {
        return mSku;
    }
}
