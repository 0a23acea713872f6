/*
 * Builds an application/x-www-form-urlencoded body by URL-encoding key=value pairs joined with
 * '&', then returns the text or wraps it in a ByteArrayEntity.
 */
package priv.tb.magi.net.http;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;

import priv.tb.magi.util.Logger;

public class EncodedFormBuilder {
	private StringBuilder sb;
	private String charset;

	public EncodedFormBuilder() {
		this("UTF-8");
	}

	public EncodedFormBuilder(String charsetName) {
		// Called only to check the name: an unknown or illegal charset throws here, before any
		// encoding is attempted.
		Charset.forName(charsetName);
		charset = charsetName;
		sb = new StringBuilder();
	}

	public String getCharset() {
		return charset;
	}

	public EncodedFormBuilder addPart(String key, String value) {
		// A null key adds nothing; a null value gives "key=" with an empty value.
		if (key != null) {
			// The '&' goes only between pairs. Example: addPart("a","1 2") then addPart("b",null)
			// gives "a=1+2&b=".
			if(sb.length()>0){
				sb.append('&');
			}
			try {
				key = URLEncoder.encode(key,charset);
				if(value!=null){
					value = URLEncoder.encode(value,charset);	
				}
				sb.append(key);
				sb.append('=');
				if(value!=null){
					sb.append(value);
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();// never
			}
		}
		return this;
	}

	public String buildeString() {
		return sb.toString();
	}

	public HttpEntity buildEntity() {
		try {
			// URLEncoder output holds only ASCII characters and % escapes, so taking its bytes as
			// UTF-8 gives the same bytes the named charset would.
			return new ByteArrayEntity(sb.toString().getBytes("UTF-8"),
					String.format("application/x-www-form-urlencoded; charset=%s", charset), null);
		} catch (UnsupportedEncodingException e) {
			Logger.e("get bytes use UTF-8 failed.", e);
		}
		return null;
	}

	/**
	 * 创建一个指定编码的formentity
	 * 
	 * @param charset
	 * @return
	 * @throws UnsupportedEncodingException
	 *             如果字符集不支持
	 */
	public HttpEntity buildEntity(String charset) throws UnsupportedEncodingException {
		// This charset names the header and converts the text, while the keys and values keep the
		// escapes made with the builder's charset.
		return new ByteArrayEntity(sb.toString().getBytes(charset),
				String.format("application/x-www-form-urlencoded; charset=%s", charset), null);
	}

}
