/*
 * Read side of a sent request: status code, body length and type, and either the content stream or
 * the server's error stream.
 */
package priv.tb.magi.net.http;

import java.io.InputStream;

/**
 * The response returned by HttpAgent.send.
 */
public interface HttpRsp {
	int getStatusCode();

	/**
	 * @return 内容长度，-1表示未知
	 */
	long getContentLength();

	String getContentType();

	/**
	 * @return 内容流，状态码表示错误时为null
	 */
	InputStream getContent();

	/**
	 * @return 错误时服务器返回的内容流，没有时为null
	 */
	InputStream getError();
}
