// Baidu location SDK stand-in (the SDK is not to be had here); no real network, no GPS.
package com.baidu.location;

/**
 * One located fix.
 */
public class BDLocation {
	private final String city;

	BDLocation(String city) {
		this.city = city;
	}

	/** The located city, or null when it is not known. */
	public String getCity() {
		return city;
	}
}
