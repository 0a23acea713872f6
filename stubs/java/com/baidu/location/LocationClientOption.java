// Baidu location SDK stand-in (the SDK is not to be had here); no real network, no GPS.
package com.baidu.location;

/**
 * The options of a LocationClient. Only the address request changes what the stand-in reports:
 * without it a fix has no city.
 */
public class LocationClientOption {
	boolean openGps;
	String coorType;
	int scanSpan;
	boolean isNeedAddress;

	public void setOpenGps(boolean openGps) {
		this.openGps = openGps;
	}

	public void setCoorType(String coorType) {
		this.coorType = coorType;
	}

	public void setScanSpan(int scanSpan) {
		this.scanSpan = scanSpan;
	}

	public void setIsNeedAddress(boolean isNeedAddress) {
		this.isNeedAddress = isNeedAddress;
	}
}
