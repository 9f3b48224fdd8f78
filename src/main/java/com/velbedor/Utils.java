package com.velbedor;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

public class Utils {

	/**
	 * Hands the string to the Lua function with the given id, through the engine's Lua bridge.
	 */
	public static void callLuaFunctionWithString(int luaFunctionId, String value) {
		Cocos2dxLuaJavaBridge.callLuaFunctionWithString(luaFunctionId, value);
	}
}
