/*
 * Request handle that HttpAgent.newRequest builds around one HttpURLConnection. Header, timeout
 * and method calls go straight to the connection, while the entity and the cookie flag are only
 * stored for HttpAgent.send to use.
 */
package priv.tb.magi.net.http;

import java.net.HttpURLConnection;
import java.net.ProtocolException;

import priv.tb.magi.util.Logger;

class BasicRequestImpl implements HttpReq {
	/**
	 * 还没写入的时候就可以保持连接的变动
	 */
	HttpURLConnection connection;
	HttpEntity entity = null;
	boolean cookieEnable = false;

	@Override
	public void enableCookie(boolean enable) {
		cookieEnable = enable;
	}

	@Override
	public void addHeader(String name, String value) {
		connection.addRequestProperty(name, value);
	}

	@Override
	public void setHeader(String name, String value) {
		connection.setRequestProperty(name, value);
	}

	@Override
	public void setTimeout(int timeoutms) {
		connection.setConnectTimeout(timeoutms);
		connection.setReadTimeout(timeoutms);
	}

	@Override
	public void setMethod(final Method method) {
		try {
			connection.setRequestMethod(method.toString());
			// Only POST, PUT and PATCH turn on output. send checks that flag before writing, so an
			// entity set on any other method is not sent.
			if (method == Method.POST || method == Method.PUT || method == Method.PATCH) {
				connection.setDoOutput(true);
			} else {
				connection.setDoOutput(false);
			}
		} catch (ProtocolException e) {
			// An unsupported method is only logged, and the connection keeps the method it had
			// before.
			Logger.e("set method error:" + method, e);
		}
	}

	@Override
	public void setEntity(HttpEntity entity) {
		this.entity = entity;
	}
}
