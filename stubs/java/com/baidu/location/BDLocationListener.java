// Baidu location SDK stand-in (the SDK is not to be had here); no real network, no GPS.
package com.baidu.location;

/**
 * Receives the fixes of a LocationClient.
 */
public interface BDLocationListener {
	void onReceiveLocation(BDLocation location);
}
