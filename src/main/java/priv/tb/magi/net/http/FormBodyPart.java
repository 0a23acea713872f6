/*
 * Base for one part of a multipart form. It holds the part's headers, starting with
 * Content-Disposition carrying the field name, then Content-Type and a binary transfer encoding.
 * Subclasses supply the body length and write the body.
 */
package priv.tb.magi.net.http;

import java.io.IOException;
import java.io.OutputStream;

import priv.tb.magi.util.KeyValue;

public abstract class FormBodyPart {
	public final static String CONTENT_DISPOSITION = "Content-Disposition";
	public final static String CONTENT_TYPE = "Content-Type";
	public final static String CONTENT_TRANSFER_ENC = "Content-Transfer-Encoding";

	public final static String ENC_BINARY = "binary";
	public final static String ENC_8BIT = "8bit";

	KeyValue<String, String>[] headers;

	public FormBodyPart(final String name, final String mimeType) {
		if (name == null || mimeType == null)
			throw new NullPointerException("name or mimeType may not be NULL");
		// The order matters: FilePart edits index 0 on the assumption that it is
		// Content-Disposition.
		headers =  new KeyValue[] { new KeyValue<String, String>(CONTENT_DISPOSITION,
		String.format("form-data; name=\"%s\"", name)), new KeyValue<String, String>(CONTENT_TYPE, mimeType),
		new KeyValue<String, String>(CONTENT_TRANSFER_ENC, ENC_BINARY) };
	}

	/**
	 * 获取当前的headers
	 * 
	 * @return
	 */
	public KeyValue<String, String>[] getHeaders() {
		return headers;
	}

	/**
	 * 增加一个head,名字和值都不应该为空
	 * 
	 * @param name
	 * @param value
	 * @throws NullPointerException
	 */
	public void addHeader(String name, String value) {
		if (name == null || value == null)
			throw new NullPointerException("name or value may not be Null");
		// A null array is refused with the message that headers can't be added once the part is in
		// a multipart entity.
		if (headers == null)
			throw new RuntimeException("Can't add a head after this part add to multipart entity");
		// Each call copies the array into one that is one slot longer, so an array obtained
		// earlier from getHeaders does not show the new header.
		KeyValue[] n = new KeyValue[headers.length + 1];
		System.arraycopy(headers, 0, n, 0, headers.length);
		n[headers.length] = new KeyValue<String, String>(name, value);
		headers = n;
	}

	/**
	 * 返回内容的长度
	 */
	public abstract long getBodyLength();

	/**
	 * 
	 * @param out
	 * @return 写入的长度
	 * @throws IOException
	 * @throws InterruptedException 如果当前线程被中断
	 */
	public abstract long writeBody(OutputStream out, MultipartEntity.MulitpartContext context) throws IOException,
			InterruptedException;
}
