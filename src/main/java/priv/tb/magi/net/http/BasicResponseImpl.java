/*
 * Package-private HttpRsp whose status code and content stream are plain fields assigned by
 * HttpAgent.send. Length, type and error stream are read from the connection each time they are
 * asked for, so that connection must stay set.
 */
package priv.tb.magi.net.http;

import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * Filled by HttpAgent.send after the headers are read.
 */
class BasicResponseImpl implements HttpRsp {
	int statusCode;
	InputStream input;
	HttpURLConnection connection;

	@Override
	public int getStatusCode() {
		return statusCode;
	}

	@Override
	public long getContentLength() {
		return connection.getContentLength();
	}

	@Override
	public String getContentType() {
		return connection.getContentType();
	}

	@Override
	public InputStream getContent() {
		return input;
	}

	@Override
	public InputStream getError() {
		return connection.getErrorStream();
	}
}
