/*
 * Stand-in for the cocos2d-x engine's activity. No GL view runs here, so the work that the engine
 * would queue for its GL thread runs on the UI thread.
 */
package org.cocos2dx.lib;

import android.app.Activity;

public class Cocos2dxActivity extends Activity {

	public void runOnGLThread(Runnable runnable) {
		runOnUiThread(runnable);
	}
}
