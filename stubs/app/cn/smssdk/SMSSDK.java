/*
 * Stand-in of the SMS service's SDK (cn.smssdk), which can't be had here: the app only
 * initialises it at start and sends no message through it, so initialising does nothing.
 */
package cn.smssdk;

import android.content.Context;

public class SMSSDK {
	public static void initSDK(Context context, String appKey, String appSecret) {
	}
}
