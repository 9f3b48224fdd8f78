/*
 * Stand-in for the store's in-app billing helper (no store runs here): an owned item.
 */
package com.android.billing;

public class Purchase {
	private final String mSku;

	Purchase(String sku) {
		mSku = sku;
	}

	public String getSku() {
		return mSku;
	}
}
