// ShareSDK stand-in (the SDK is not to be had here); no real network.
package cn.sharesdk.framework;

import android.content.Context;

/**
 * Hands out the platforms that the app shares to.
 */
public class ShareSDK {
	private static Context context;

	public static void initSDK(Context c) {
		context = c.getApplicationContext();
	}

	/** initSDK must have been called first. */
	public static Platform getPlatform(String name) {
		return new Platform(context);
	}
}
