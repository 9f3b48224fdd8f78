/*
 * Tests the payment path from AppActivity.payment through GooglePlayBilling to the stubbed
 * IabHelper. Each answer is read as the last string the stubbed Lua bridge logged. A purchase
 * stays open until storeAnswersPaid hands a paid result to onActivityResult; otherwise the stub's
 * posted cancel ends it once lastLuaCall idles the looper. In the JSON answers, event 1 is a paid
 * purchase, 3 an owned item restored and 4 a request removed.
 */
package org.cocos2dx.lua;

import static org.cocos2dx.lua.AppActivityTest.lastLuaCall;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayBillingTest {
	private static final String PAID_GEM = "{\"product_1\":\"gem\",\"paymentCount\":1,\"paymentEvent\":1,\"paymentContent\":\"success\"}";
	private static final String REMOVED = "{\"paymentCount\":0,\"paymentEvent\":4,\"paymentContent\":\"failure\"}";

	private final ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class).setup();

	/** Pays for the purchase in flight, as the store would answer; the stand-in itself never does. */
	private void storeAnswersPaid(String sku) {
		Intent data = new Intent().putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"" + sku + "\"}");
		// This runs before the looper idles, so the stub's posted cancel later finds no open
		// purchase and is ignored. It works only if GooglePlayBilling launches with request code
		// 10001.
		controller.get().onActivityResult(10001, Activity.RESULT_OK, data);
	}

	@Test
	public void paidPurchaseSucceedsAndBuyingItAgainRestoresIt() {
		AppActivity.payment(1, "gem", 0.99f, 7);
		storeAnswersPaid("gem");
		assertEquals("7 " + PAID_GEM, lastLuaCall());

		// The stub now owns "gem" and answers "already owned" at once, so the answer is event 3
		// with no store step.
		AppActivity.payment(1, "gem", 0.99f, 8);
		assertEquals("8 {\"product_1\":\"gem\",\"paymentCount\":1,\"paymentEvent\":3,\"paymentContent\":\"success\"}", lastLuaCall());
	}

	@Test
	public void resetConsumesTheOwnedItemAndBuysItAgain() {
		AppActivity.payment(1, "gem", 0.99f, 7);
		storeAnswersPaid("gem");

		// Type 3 consumes the owned item and then launches a new purchase, so a second paid answer
		// gives event 1 again.
		AppActivity.payment(3, "gem", 0.99f, 9);
		storeAnswersPaid("gem");
		assertEquals("9 " + PAID_GEM, lastLuaCall());
	}

	@Test
	public void unsupportedTypesAndATornDownHelperAreRemoved() {
		AppActivity.payment(0, "gem", 0.99f, 1);
		assertEquals("1 " + REMOVED, lastLuaCall());
		AppActivity.payment(2, "gem", 0.99f, 2);
		assertEquals("2 " + REMOVED, lastLuaCall());

		// Once the activity is destroyed the helper is disposed, and a type 1 payment gets event 4
		// like the unsupported types 0 and 2.
		controller.pause().stop().destroy();
		AppActivity.payment(1, "gem", 0.99f, 3);
		assertEquals("3 " + REMOVED, lastLuaCall());
	}
}
