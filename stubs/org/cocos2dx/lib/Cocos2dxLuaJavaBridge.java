/*
 * Stand-in for the cocos2d-x engine's Lua bridge. No Lua engine runs here, so a call to a Lua
 * function is logged with the function's id and the string it would get.
 */
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxLuaJavaBridge {
	private static final String TAG = "Cocos2dxLuaJavaBridge";

	public static void callLuaFunctionWithString(int luaFunctionId, String value) {
		Log.d(TAG, luaFunctionId + " " + value);
	}
}
