// ShareSDK stand-in (the SDK is not to be had here); no real network.
package cn.sharesdk.framework;

import java.util.HashMap;

/**
 * What a platform reports after share().
 */
public interface PlatformActionListener {
	void onComplete(Platform platform, int action, HashMap<String, Object> res);

	void onError(Platform platform, int action, Throwable t);

	void onCancel(Platform platform, int action);
}
