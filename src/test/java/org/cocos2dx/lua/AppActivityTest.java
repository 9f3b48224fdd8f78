package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {

	/** Runs what the main looper holds, then returns the last call to a Lua function as the bridge logs it: "id string". */
	static String lastLuaCall() {
		shadowOf(Looper.getMainLooper()).idle();
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Cocos2dxLuaJavaBridge");
		return logs.isEmpty() ? null : logs.get(logs.size() - 1).msg;
	}

	@Test
	public void startsWithBillingSetUpAndAnUnpaidPurchaseFails() {
		Robolectric.setupActivity(AppActivity.class);

		AppActivity.payment(1, "gem", 0.99f, 5);

		assertEquals("5 {\"paymentCount\":0,\"paymentEvent\":1,\"paymentContent\":\"failure\"}", lastLuaCall());
	}
}
