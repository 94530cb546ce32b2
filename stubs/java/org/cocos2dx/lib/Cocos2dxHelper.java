// Stand-in for the cocos2d-x engine's helper: the alarm is only logged.
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxHelper {

	public static void sendAlarm(int type) {
		Log.i("Cocos2dxHelper", "sendAlarm " + type);
	}
}
