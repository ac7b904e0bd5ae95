/*
 * Runs a donation purchase through the in-app billing helper as a fixed chain of callbacks.
 * onStart builds the helper and starts its asynchronous setup, and onDestroy disposes of it. A
 * donate button sets mItemSku and launches the purchase flow, and the purchase result comes back
 * through onActivityResult, which hands it to the helper. A successful purchase of that SKU starts
 * an inventory query, the query consumes the purchase, and a successful consume closes the
 * activity. mItemSku is the state the listeners share, so each step works on the SKU of the last
 * button clicked.
 */
package com.bellerio.notnav;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.bellerio.notnav.inapp.IabHelper;
import com.bellerio.notnav.inapp.IabResult;
import com.bellerio.notnav.inapp.Inventory;
import com.bellerio.notnav.inapp.Purchase;

public class InAppPurchaseActivity extends Activity {
    private static final String TAG = "notnav.inapp";
    private static final String PUBKEY = "YOUR_BASE64_PUBLIC_KEY";

	private IabHelper mHelper;
	/**
	 * Overwritten by each donate click, then read later by the purchase and inventory listeners.
	 */
	private String mItemSku = "android.test.purchased";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        assert AppType.isNotNav(this);
        setContentView(R.layout.inapp);
    }
    
    @Override
    protected void onStart() {
         super.onStart();
         // Do the setup step
         mHelper = new IabHelper(this, PUBKEY);
         // Setup finishes asynchronously, and its result is only logged.
         mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
        	public void onIabSetupFinished(IabResult result) {
				if (!result.isSuccess()) {
					Log.e(TAG, "In-app Billing setup failed: " + result);
				} else {
					Log.d(TAG, "In-app Billing is set up OK");
				}
        	}        	 
         });
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	if (mHelper != null) mHelper.dispose();
    	mHelper = null;
    }
    
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener
		= new IabHelper.OnIabPurchaseFinishedListener() {

			@Override
			public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
				if (result.isFailure()) {
					Log.e(TAG, "Purchase finish failed" + result);
				} else if (purchase.getSku().equals(mItemSku)) {
					Log.d(TAG, "Donation succeeded");
					consumeItem();
				}				
			}
		};
		
	IabHelper.QueryInventoryFinishedListener mReceivedInventoryListener =
				new IabHelper.QueryInventoryFinishedListener() {

					@Override
					public void onQueryInventoryFinished(IabResult result,
							Inventory inv) {
						if (result.isFailure()) {
							Log.e(TAG, "consume failed" + result);
						} else {
							// Consuming the owned item lets the same donation be bought again.
							mHelper.consumeAsync(inv.getPurchase(mItemSku), 
									mConsumeFinishedListener);
						}
					}
		};
		
		IabHelper.OnConsumeFinishedListener mConsumeFinishedListener =
				new IabHelper.OnConsumeFinishedListener() {

					@Override
					public void onConsumeFinished(Purchase purchase, IabResult result) {
						if (result.isSuccess()) {
							Log.i(TAG, "purchase finish succeeded");
							finish();
						} else {
							Log.e(TAG, "purchase finish failed " + result);
						}
					}
				};
    

	public void onDonateClicked(View view) {
		Button btn = (Button)(view);		
		String item = "";
		int id = btn.getId();
		// Each button maps to one SKU, so donate_5 gives com.bellerio.notnav.donate_5.
		if(id == R.id.donate_1) item = "1";
		if(id == R.id.donate_5) item = "5";
		if(id == R.id.donate_10) item = "10";
		if(id == R.id.donate_20) item = "20";
		
		mItemSku = "com.bellerio.notnav.donate_" + item;
		Log.d(TAG, "donate sku: " + mItemSku);
		
		mHelper.launchPurchaseFlow(this,  mItemSku, 10001, 
				mPurchaseFinishedListener, "mypurchasetoken");
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The helper sees the result first, and only results it does not handle reach the
		// Activity.
		if(!mHelper.handleActivityResult(requestCode, resultCode, data)){
			try {
				super.onActivityResult(requestCode, resultCode, data);
			} catch (java.lang.IllegalStateException e){
				// Caught an ILE from the helper. We'll try to recover
				Log.e(TAG, "Ignore ILE from iap helper " + e);
			}
		}
		
	}
	
	/**
	 * Consuming needs the Purchase object, so it is fetched from a fresh inventory query first.
	 */
	public void consumeItem() {
		mHelper.queryInventoryAsync(mReceivedInventoryListener);
	}

}
