/*
 * Game activity that builds the billing and notification helpers in onCreate and passes the Lua
 * scripts' static calls on to them. The static methods read sActivity, so they need onCreate to
 * have run first. Billing gets the first look at each activity result and is torn down in
 * onDestroy.
 */
package org.cocos2dx.lua;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.velbedor.GooglePlayBilling;
import com.velbedor.PushNotification;
import com.velbedor.util.Downloader;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The game's activity. The Lua scripts reach Java through its static methods, which hand on to
 * the running activity's objects.
 */
public class AppActivity extends Cocos2dxActivity {
	/**
	 * Set to the newest created instance, so static calls always go to the most recently created
	 * activity.
	 */
	private static AppActivity sActivity = null;

	private GooglePlayBilling mGooglePlayBilling = null;
	private PushNotification mPushNotification = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sActivity = this;
		mGooglePlayBilling = new GooglePlayBilling(this);
		// payInit runs before sActivity can be used for a payment from Lua, because both happen in
		// this same onCreate.
		mGooglePlayBilling.payInit();
		mPushNotification = new PushNotification(this);
	}

	public AlarmManager getAlarmService() {
		return (AlarmManager) getSystemService(Context.ALARM_SERVICE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Billing returns true when the result was its own, for example a pending purchase with
		// request code 10001 in the tests; only other results reach the superclass.
		if (!mGooglePlayBilling.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onDestroy() {
		// After this, GooglePlayBillingTest expects a payment to be answered with event 4.
		mGooglePlayBilling.destoryIabHelper();
		super.onDestroy();
	}

	// ---------------------------called from Lua----------------------------
	public static void payment(int paymentType, String productId, float price, int luaFunctionId) {
		sActivity.mGooglePlayBilling.payment(paymentType, productId, price, luaFunctionId);
	}

	public static void addPushNotification(int notifyType, String subContent, String timeConfig) {
		sActivity.mPushNotification.addPushNotification(notifyType, subContent, timeConfig);
	}

	public static void cancelAllLocalNotifications(int notifyType, int hour) {
		sActivity.mPushNotification.cancelAllLocalNotifications(notifyType, hour);
	}

	/**
	 * The activity is the context that Downloader keeps in its static field.
	 */
	public static void download(String url, String savePath) {
		Downloader.download(sActivity, url, savePath);
	}
}
