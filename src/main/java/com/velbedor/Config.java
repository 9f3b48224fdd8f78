/*
 * Holds app-wide constants: the log tag, identifiers, codes for login, logout and share actions,
 * the two local-notification kinds that PushNotification branches on, and the purchase request
 * code with its key.
 */
package com.velbedor;

public class Config {
	
	// ---------------------------LIFE config-----------------------------
	public static final String TAG = "LifeL";
	public static final String UMENG_ID = "";
	public static final String HEYZAP_PUBLISH_ID = "YOUR_HEYZAP_PUBLISHER_ID";
	
	// ---------------------------FACEBOOK config--------------------------
	public static final int FBACTION_LOGIN = 0;
	public static final int FBACTION_LOGOUT = 3;
	public static final int FBSHARE_LINK = 1;
	public static final int FBSHARE_PHOTO = 2;
	public static final int FBSHARE_GAME = 3;
	
	// ---------------------------PUSH config----------------------------
	public static final int DELAY_NOTIFICATION = 1;				// 延时
	public static final int FIXED_NOTIFICATION = 2;				// 限定时间
	
	// --------------------------- IAB config ----------------------------
	public static final int RC_REQUEST = 10001;
	public static final String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
}
