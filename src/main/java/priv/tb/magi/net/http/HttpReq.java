/*
 * Settings for one request (cookie use, headers, timeout, method and body), all applied before
 * HttpAgent.send.
 */
package priv.tb.magi.net.http;

/**
 * A request made by HttpAgent.newRequest and sent by HttpAgent.send.
 */
public interface HttpReq {
	/**
	 * Only these four verbs exist; GET is the one that never sends a body.
	 */
	enum Method {
		GET, POST, PUT, PATCH
	}

	/**
	 * 是否使用agent的cookie
	 */
	void enableCookie(boolean enable);

	void addHeader(String name, String value);

	void setHeader(String name, String value);

	/**
	 * 连接和读取的超时，毫秒
	 */
	void setTimeout(int timeoutms);

	void setMethod(Method method);

	/**
	 * 请求体，只有POST、PUT、PATCH会发送
	 */
	void setEntity(HttpEntity entity);
}
