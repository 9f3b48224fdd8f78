/*
 * Wraps an IabHelper so script code can buy products and receive each outcome as a JSON string.
 * payInit must run first, because its asynchronous setup callback is what sets mSetupedHelper, and
 * payment reports failure until that flag is set. payment stores the product id, type and callback
 * id in fields that every later listener reads, then on the UI thread either launches a purchase
 * or, for the reset type, queries inventory, consumes an owned copy and buys again. Each path ends
 * in onPaymentEvent, which builds the JSON and passes it to the Lua function on the GL thread.
 * Only one request is tracked at a time, since a new payment call overwrites those fields.
 */
package com.velbedor;

import android.content.Intent;
import android.util.Log;

import com.android.billing.IabHelper;
import com.android.billing.IabResult;
import com.android.billing.Inventory;
import com.android.billing.Purchase;

import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * SDK接口，主要是对Google IAB 的支持
 */
public class GooglePlayBilling {
	private static final String TAG = "GooglePlayBilling";

	/**
	 * Sent as "paymentEvent"; the restored code is also used for failed restore queries and failed
	 * consumption.
	 */
	private static final int IAB_PAYMENT_PURCHAED = 1;
	private static final int IAB_PAYMENT_FAILED = 2;
	private static final int IAB_PAYMENT_RESTORED = 3;
	private static final int IAB_PAYMENT_REMOVED = 4;
	 
	/**
	 * Matched through ordinal() against the int given to payment, so declaration order fixes the
	 * numbers: none 0, normal 1, restore 2, reset 3.
	 */
	private static enum PaymentType {
		PAYMENT_NONE_TYPE,
		PAYMENT_NORMAL_TYPE, // 正常购买
		PAYMENT_RESTORE_TYPE, // 恢复购买
		PAYMENT_RESET_TYPE, // 重购, 只适应于消耗类购买点
	}

	private Cocos2dxActivity mActivity = null;
	private IabHelper mHelper = null;
	private boolean mSetupedHelper = false;

	private int mPaymentType = PaymentType.PAYMENT_NORMAL_TYPE.ordinal();
	private String mPaymentId = "";
	/**
	 * Lua function that receives every result of the current request; -1 until payment is called.
	 */
	private int mFuntionId = -1;

	public GooglePlayBilling(Cocos2dxActivity activity) {
		mActivity = activity;
	}

	/**
	 * True only after setup reported success and before destoryIabHelper clears the helper.
	 */
	public boolean isIabHelper() {
		if (mHelper == null || !mSetupedHelper)
			return false;
		else
			return true;
	}

	public void payInit() {
		String base64EncodedPublicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAinmmZ7vvFK8/iHvZ6IiOfYnOoIgcSMeJzOoGZ2FI6Fl4dwcY7GRFd3sdNMBfQqd1S+W80l7fZ41i2d4eUr00XVeyhnlTcj3LR21qa+eX+pbiz4tdhXmHTdYRKBJaJzfOB8WXO+OZzWVEHmru65FBCaummhDwDHta9pVRNW8BgSwJEL82WOicvshfYpnKq7PKQdongpt7gTjnzgiz5LyOJA9RciHNymVDEXjr7iY0KZUrbALqo9YnafzJzu9+IWQLIakrkx1LlO0dr+waB/UYw9+HMPgISMEZu/tkeMjZvS7vY8vCuM9k1e/fCm6i/v1qhvLkynVVz9rpxnlGI3kKkwIDAQAB";
		// Create the helper, passing it our context and the public key to
		// verify signatures with
		mHelper = new IabHelper(mActivity, base64EncodedPublicKey);

		// enable debug logging (for a production application, you should set
		// this to false).
		mHelper.enableDebugLogging(true);

		// Start setup. This is asynchronous and the specified listener
		// will be called once setup completes.
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				if (!result.isSuccess()) {
					Log.d(TAG, "Setting up In-app Billing, Error:" + result);
					return;
				}

				Log.d(TAG, "Setting up In-app Billing, Success ");

				// Left false on failure, so every later payment reports the removed event.
				mSetupedHelper = true;
			}
		});
	}

	/**
	 * price is not used; only the type, product id and callback id are kept.
	 */
	public void payment(int paymentType, String productId, float price, int functionId) {
		mPaymentType = paymentType;
		mPaymentId = productId;
		mFuntionId = functionId;

		// 重写开始购买
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				// Checked on the UI thread at run time, so a payment started while setup is still
				// pending fails instead of waiting.
				if (!isIabHelper() || !mSetupedHelper) {
					onPaymentEvent(IAB_PAYMENT_REMOVED, "failure", null);
					return;
				}
				// For example, type 1 buys directly and type 3 checks ownership first; 0 and 2
				// reach the else branch.
				if (mPaymentType == PaymentType.PAYMENT_NORMAL_TYPE.ordinal()) {
					launchPurchase();
				} else if (mPaymentType == PaymentType.PAYMENT_RESET_TYPE.ordinal()) {
					paymentConsume(); // 先查询下
				} else {
					// 不支持的购买点类型
					onPaymentEvent(IAB_PAYMENT_REMOVED, "failure", null);
					return;
				}
			}
		});

	}

	// We're being destroyed. It's important to dispose of the helper here!
	public void destoryIabHelper() {
		if (isIabHelper()) {
			mHelper.dispose();
		}
		// Cleared even when setup never finished, so isIabHelper returns false afterwards.
		mHelper = null;
	}

	/**
	 * Lets the helper finish the flow started with request code 10001; relies on payInit having
	 * run and destoryIabHelper not yet.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return mHelper.handleActivityResult(requestCode, resultCode, data);
	}

	// Listener that's called when we finish querying the items and
	// subscriptions we own
	private IabHelper.QueryInventoryFinishedListener mQueryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			// Is it a failure?
			if (result.isFailure()) {
				Log.d(TAG, "InventoryFinished, Error:" + result.toString());
				// 其他失败包括购买失败 支付失败
				onPaymentEvent(IAB_PAYMENT_FAILED, "failure", null);
			} else {
				// An owned copy of the product is consumed first so it can be bought again; if
				// none is owned, the purchase starts directly.
				Purchase purcahse = inventory.getPurchase(mPaymentId);
				if (purcahse != null) {
					// 消耗购买点
					Log.d(TAG, "reset purchase");
					launchConsumeReset(purcahse);
				} else {
					// 没有购买点,去支付
					launchPurchase();
				}

			}
		}
	};

	// Listener that's called when we finish querying the owned items to
	// restore a purchase
	private IabHelper.QueryInventoryFinishedListener mRestoreQueryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			if (result.isFailure()) {
				Log.d(TAG, "Restore InventoryFinished, Error:" + result.toString());
				onPaymentEvent(IAB_PAYMENT_RESTORED, "failure", null);
				return;
			}
			// Success requires that the owned purchase carries exactly the requested SKU.
			Purchase owned = inventory.getPurchase(mPaymentId);
			if (owned != null && mPaymentId.equals(owned.getSku())) {
				onPaymentEvent(IAB_PAYMENT_RESTORED, "success", mPaymentId);
			} else {
				onPaymentEvent(IAB_PAYMENT_RESTORED, "failure", null);
			}
		}
	};

	// Callback for when a purchase is finished
	private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			// 7: item already owned
			if (result.getResponse() == 7) {
				// 已购买过者,应恢复购买
				Log.d(TAG, "Purchase Finished, have buyed: " + result);

				// Marks the helper's running operation as ended so the inventory query can start.
				mHelper.flagEndAsync();
				List<String> ownedSkus = new ArrayList<String>();
				ownedSkus.add(mPaymentId);
				mHelper.queryInventoryAsync(true, ownedSkus, mRestoreQueryFinishedListener);

			} else if (result.isFailure()) {
				Log.d(TAG, "Purchase Finished, Error: " + result);
				onPaymentEvent(IAB_PAYMENT_PURCHAED, "failure", null);
			} else {
				// A successful result is still rejected when it has no purchase or is for another
				// product.
				if (purchase == null || !mPaymentId.equals(purchase.getSku())) {
					Log.d(TAG, "Purchase Finished, Error: sku mismatch");
					onPaymentEvent(IAB_PAYMENT_PURCHAED, "failure", null);
					return;
				}
				Log.d(TAG, "Purchase Finished, Success");

				onPaymentEvent(IAB_PAYMENT_PURCHAED, "success", mPaymentId);
			}
		}
	};

	// Called when consumption is complete
	private IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			if (result.isSuccess()) {
				// consumed, so the item can be bought again
				Log.d(TAG, "Consume Finished, Success");
				// On success the reset path ends with a new purchase and its purchased event; on
				// failure it reports the restored event.
				launchPurchase();
			} else {
				Log.d(TAG, "Consume Finished, Error:" + result);
				onPaymentEvent(IAB_PAYMENT_RESTORED, "failure", null);
			}
		}
	};

	private void paymentConsume() {
		mHelper.flagEndAsync();

		List<String> moreSkus = new ArrayList<String>();
		moreSkus.add(mPaymentId);
		mHelper.queryInventoryAsync(true, moreSkus, mQueryFinishedListener);

	}

	private void launchPurchase() {
		mHelper.flagEndAsync();
		// The product id serves as both the SKU and the developer payload; 10001 is the request
		// code the activity result must carry.
		mHelper.launchPurchaseFlow(mActivity, mPaymentId, 10001, mPurchaseFinishedListener, mPaymentId);

	}

	private void launchConsumeReset(Purchase purcahse) {
		mHelper.consumeAsync(purcahse, mConsumeFinishedListener);
	}

	private void onPaymentEvent(int paymentConetntEvent, String paymentEventContent, String placeId) {
		final String paymentResult = getPaymentResult(paymentConetntEvent, paymentEventContent, placeId);
		// The JSON is built on the calling thread, but mFuntionId is read only when the GL thread
		// runs this, so it reflects the latest payment call.
		mActivity.runOnGLThread(new Runnable() {

			@Override
			public void run() {
				Log.d(TAG, mFuntionId + "  " + paymentResult);
				Utils.callLuaFunctionWithString(mFuntionId, paymentResult);
			}

		});
	}

	/**
	 * Example: (1, "success", "gem") yields product_1 "gem", paymentCount 1, paymentEvent 1,
	 * paymentContent "success"; a null or empty id omits product_1 and leaves paymentCount 0.
	 */
	private String getPaymentResult(int pamentEvent, String paymentContent, String placeIds) {
		JSONObject jObject = new JSONObject();
		int count = 0;
		if (placeIds != null && !placeIds.isEmpty()) {
			count++;
			try {
				jObject.put("product_" + count, placeIds);
			} catch (JSONException e) {
				// Put errors are only printed, so a string is still returned.
				e.printStackTrace();
			}
		}
		try {
			jObject.put("paymentCount", count);
			jObject.put("paymentEvent", pamentEvent);
			jObject.put("paymentContent", paymentContent);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return jObject.toString();
	}
}
