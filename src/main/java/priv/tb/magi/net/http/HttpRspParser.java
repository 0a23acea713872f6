package priv.tb.magi.net.http;

import java.io.IOException;

/**
 * Turns a response into a value.
 */
public interface HttpRspParser<T> {
	/**
	 * @throws InterruptedException 如果当前线程被中断
	 */
	T parseResponse(HttpRsp rsp) throws IOException, InterruptedException;
}
