/*
 * A multipart form part whose body is a string, encoded once in the constructor so its length is
 * known before writing. The charset, UTF-8 by default, is appended to the part's Content-Type
 * header and its third header is set to ENC_8BIT; writeBody then sends the stored bytes in a
 * single write.
 */
package priv.tb.magi.net.http;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import priv.tb.magi.util.KeyValue;

public class StringPart extends FormBodyPart {

  public static final String DEFAULT_MIMETYPE = "text/plain";
  private byte content[];

  public StringPart(String name, String body) throws UnsupportedEncodingException {
    this(name, null, null, body);
  }

  public StringPart(String name, String mimeType, String charset, String body) throws UnsupportedEncodingException {
    super(name, (mimeType == null) ? DEFAULT_MIMETYPE : mimeType);
    if (body == null) {
      throw new NullPointerException("body may not be Null");
    }
    if (charset == null) charset = "UTF-8";

    KeyValue<String, String> headers[] = this.getHeaders();
    // modify Content-Type
    headers[1].setValue(String.format("%s; charset=%s", headers[1].getValue(), charset));

    headers[2].setValue(ENC_8BIT);

    // Encoding here means getBodyLength is never negative, so a StringPart never makes the entity
    // length unknown.
    this.content = body.getBytes(charset);
  }

  @Override
  public long writeBody(OutputStream out, MultipartEntity.MulitpartContext context) throws IOException, InterruptedException {
    // Reports zero before the single write; the entity itself reports the completed body once this
    // returns.
    context.onProgress(0, content.length);
    out.write(content);
    return content.length;
  }

  @Override
  public long getBodyLength() {
    return this.content.length;
  }
}
