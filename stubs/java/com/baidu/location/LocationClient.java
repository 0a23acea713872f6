// Baidu location SDK stand-in (the SDK is not to be had here); no real network, no GPS.
package com.baidu.location;

import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;

/**
 * After start(), each requestLocation() reports one fix on the main thread to the registered
 * listeners; its city is the Java system property baidu.location.city (unset: no city).
 */
public class LocationClient {
	private final Handler handler;
	private final ArrayList<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private LocationClientOption option = new LocationClientOption();
	private boolean started;

	public LocationClient(Context context) {
		handler = new Handler(context.getMainLooper());
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void unRegisterLocationListener(BDLocationListener listener) {
		listeners.remove(listener);
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public void start() {
		started = true;
	}

	public void stop() {
		started = false;
	}

	public void requestLocation() {
		if (!started) {
			return;
		}
		final BDLocation location = new BDLocation(option.isNeedAddress
				? System.getProperty("baidu.location.city") : null);
		handler.post(new Runnable() {
			@Override
			public void run() {
				// A listener may unregister itself while it is told.
				for (BDLocationListener l : new ArrayList<BDLocationListener>(listeners)) {
					if (started) {
						l.onReceiveLocation(location);
					}
				}
			}
		});
	}
}
