package priv.tb.magi.net.http;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The body of a request.
 */
public interface HttpEntity {
	/**
	 * @return 内容长度，-1表示未知
	 */
	long getContentLength();

	/**
	 * @return Content-Type，null时不设置
	 */
	String getContentType();

	/**
	 * @return Content-Encoding，null时不设置
	 */
	String getContentEncoding();

	/**
	 * 写入全部内容
	 * 
	 * @throws InterruptedException 如果当前线程被中断
	 */
	void writeTo(OutputStream out) throws IOException, InterruptedException;
}
