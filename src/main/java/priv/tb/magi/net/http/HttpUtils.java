/*
 * Pulls the charset parameter out of a Content-Type value, falling back to a default.
 */
package priv.tb.magi.net.http;

public class HttpUtils {
	/**
	 * 从指定的type字符串中获取字符集<br>
	 * <b>注意:</b>返回默认值，如果没有指定charset
	 * 
	 * @param contentType
	 *            指定的Content-Type
	 * @param defaultSet
	 *            默认的charset如果没找到。注意，不必为大写
	 * @return 判决得到的字符集
	 */
	public static String getCharsetFromType(String contentType, String defaultSet) {
		String charset = null;
		if (contentType != null) {
			// Example: "text/html; Charset = utf-8" splits into "text/html" and " Charset =
			// utf-8", the key matches case-insensitively, and "UTF-8" is returned. A bare
			// "charset" with no '=' stops the search and yields defaultSet.
			String[] parts = contentType.split(";");
			for (int i = 0; i < parts.length; i++) {
				String[] kv = parts[i].split("=");
				if ("charset".equalsIgnoreCase(kv[0].trim())) {
					if (kv.length > 1) {
						charset = kv[1].trim().toUpperCase();
					}
					break;
				}
			}
		}
		if (charset == null)
			charset = defaultSet;
		return charset;
	}
}
