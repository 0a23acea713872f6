/*
 * Builds a multipart HTTP request body from form parts and streams it to an output stream while
 * reporting byte progress. Each addPart call turns the part's header strings into bytes in the
 * entity's charset and adds the part's framed size to a running content length, which becomes -1
 * as soon as any part has an unknown body length. writeTo then frames every part with a boundary
 * line, its cached headers, a blank line, the body written by the part itself and a CR+LF, and
 * ends with the closing boundary. A MulitpartContext shares the running offset with each part so
 * the part's own progress calls map onto whole-entity positions.
 */
package priv.tb.magi.net.http;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import priv.tb.magi.util.KeyValue;
import priv.tb.magi.util.Logger;
import priv.tb.magi.util.ProgReporter;
import priv.tb.magi.util.ProgWatcher;

/**
 * Multipart data
 */
public class MultipartEntity extends ProgReporter implements HttpEntity {

  public static final String DEFAULT_SUBTYPE = "form-data";
  public static final int MODE_STRICT = 0;
  public static final int MODE_BROWSER = 1;

  /**
   * Picks 30 to 40 characters (nextInt(11) gives 0..10) at random from a 64-character set of
   * dashes, underscores, digits and letters.
   */
  public static String generateBoundary() {
    final char[] MultipartChars = "-_1234567890abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();
    Random rand = new Random();
    int count = rand.nextInt(11) + 30; // [30, 40]
    char buffer[] = new char[count];
    for (int i = 0; i < count; ++i)
      buffer[i] = MultipartChars[rand.nextInt(MultipartChars.length)];
    return new String(buffer);
  }

  private String multipartSubtype;
  private List<PartHolder> parts;
  private String sboundary;//string boundary
  private String tcharset;//text charset
  private byte tboundary[];//bytes boundary
  private byte twoDashes[];
  private byte crLF[];
  private byte fieldSep[];
  private long totalLength;


  /**
   * Uses a generated boundary and UTF-8; the checked encoding exception is rethrown unchecked
   * because the Java platform is required to support UTF-8.
   */
  public MultipartEntity() {
    try {
      init(null, null);
    } catch (UnsupportedEncodingException e) {
      String errorMsg = "get String bytes by useing UTF-8 failed?!";
      Logger.e(errorMsg, e);
      throw new RuntimeException(errorMsg, e);
    }
  }

  public MultipartEntity(String boundary, String charset) throws UnsupportedEncodingException {
    this.init(boundary, charset);
  }


  /**
   * The running length starts at the size of the closing delimiter "--boundary--\r\n", since every
   * entity ends with it even when it has no parts.
   */
  private void init(String boundary, String charset) throws UnsupportedEncodingException {
    // create a new multipart subtype
    this.multipartSubtype = DEFAULT_SUBTYPE;

    // create a new boundary
    this.sboundary = (boundary == null) ? generateBoundary() : boundary;
    Logger.d("set boundary:" + sboundary);
    // create a new charset
    this.tcharset = (charset == null) ? "UTF-8" : charset;
    this.tboundary = sboundary.getBytes(tcharset);
    this.twoDashes = "--".getBytes(tcharset);
    this.crLF = "\r\n".getBytes(tcharset);
    this.fieldSep = ": ".getBytes(tcharset);

    this.parts = new ArrayList<PartHolder>();
    // For example, a 30-character ASCII boundary in UTF-8 gives 2 + 30 + 2 + 2 = 36 bytes.
    this.totalLength = twoDashes.length + tboundary.length + twoDashes.length/*end*/ + crLF.length; // end CR+LF
  }

  /**
   * Returns the multipart boundary string.
   *
   * @return the boundary string
   */
  public String getBoundary() {
    return this.sboundary;
  }

  public void setMultipartSubtype(final String subtype) {
    if (subtype == null) {
      throw new NullPointerException("subtype may not be null");
    }
    this.multipartSubtype = subtype;
  }

  public String getMultipartSubtype() {
    return this.multipartSubtype;
  }


  public void addPart(final FormBodyPart formPart) {
    PartHolder holder = new PartHolder();
    holder.part = formPart;

    // cache headers to save multi-byte conversion
    KeyValue<String, String> headers[] = formPart.getHeaders();
    // From here on the holder's byte headers are what writeTo sends; the part's own header strings
    // are cleared.
    formPart.headers = null;
    // Once the length is -1 it stays -1, since neither this test nor the header test below passes
    // again. Otherwise each part adds "--boundary\r\n", the blank line after its headers, its body
    // and the trailing CR+LF; a 5-byte body with a 30-character boundary adds 2 + 30 + 2 + 2 + 5 +
    // 2 = 43 before headers.
    if (totalLength > 0) {
    long temp = formPart.getBodyLength();
    if (temp < 0/*unknow*/) totalLength = -1;
    else {
      totalLength += /*first line*/twoDashes.length;
      totalLength += tboundary.length;
      totalLength += crLF.length;
      totalLength += /*end line*/crLF.length; // end CR+LF
      totalLength += /*context*/temp;
      totalLength += /*end CR+LF*/crLF.length; // end CR+LF
    }
    }

    // Each header costs key, ": ", value and CR+LF, matching exactly what writeTo emits for it.
    KeyValue<byte[], byte[]> bytesHeaders[] = new KeyValue[headers.length];
    for (int i = 0; i < headers.length; i++) {
      try {
        byte key[] = headers[i].getKey().getBytes(tcharset);
        byte value[] = headers[i].getValue().getBytes(tcharset);
        bytesHeaders[i] = new KeyValue<byte[], byte[]>(key, value);
        if (totalLength >= 0) {
          totalLength += key.length;
          totalLength += fieldSep.length;
          totalLength += value.length;
          totalLength += /*end line*/crLF.length; // end CR+LF
        }
      } catch (UnsupportedEncodingException e) {
        String errorMsg = "get bytes failed user charset:" + tcharset;
        Logger.e(errorMsg, e);
        throw new RuntimeException(errorMsg, e);
      }
    }
    holder.bytesHeaders = bytesHeaders;

    parts.add(holder);
  }


  // implementation of HttpEntity

  @Override
  public String getContentType() {
    // With the defaults this gives, for instance, "multipart/form-data; boundary=<boundary>;
    // charset=UTF-8".
    return String.format("multipart/%s; boundary=%s; charset=%s", multipartSubtype, sboundary, tcharset);
  }

  @Override
  public String getContentEncoding() {
    return null;
  }

  @Override
  public long getContentLength() {
    // Returns -1 when any added part reported an unknown body length.
    return totalLength;
  }

  @Override
  public void writeTo(OutputStream out) throws IOException, InterruptedException {

    // Size of one "--boundary\r\n" line, reused for both the part opening lines and the closing
    // line accounting.
    final int sepLine = twoDashes.length + tboundary.length + crLF.length;
    // write each part
    long tmp;
    // Read once so progress handling stays consistent for the whole write even if the watcher is
    // changed meanwhile.
    final ProgWatcher watcher = this.watcher;
    MulitpartContext ctx = new MulitpartContext(watcher, totalLength);
    for (PartHolder p : parts) {
      // Interruption is checked between parts; during a body the part is expected to check through
      // ctx.onProgress.
      if (ctx.thread.isInterrupted()) throw new InterruptedException();
      tmp = 0;
      out.write(twoDashes);
      out.write(tboundary);
      out.write(crLF);
      KeyValue<byte[], byte[]> byteHeaders[] = p.bytesHeaders;
      for (int i = 0; i < byteHeaders.length; i++) {
        KeyValue<byte[], byte[]> pair = byteHeaders[i];
        out.write(pair.getKey());
        out.write(fieldSep);
        out.write(pair.getValue());
        out.write(crLF);
        if (watcher != null) {
          tmp += pair.getKey().length;
          tmp += fieldSep.length;
          tmp += pair.getValue().length;
          tmp += /*end line*/crLF.length; // end CR+LF
        }
      } // headers
      // invoke onProgress
      out.write(crLF); // end of headers
      // The header bytes plus the opening boundary line and the blank line are counted here, the
      // same amounts addPart added, so realCurr tracks totalLength.
      if (watcher != null) {
        tmp += sepLine;
        tmp += /*end line*/crLF.length; // end CR+LF
        ctx.realCurr = ctx.lastPart + tmp;
        watcher.onProgress(ctx.realCurr, ctx.realTotal);
        // leave to next
        ctx.lastPart = ctx.realCurr;
      }
      // writeBody returns how many body bytes it wrote; ctx.lastPart holds the offset at the body
      // start so the part can report progress relative to its own body.
      tmp = p.part.writeBody(out, ctx);
      out.write(crLF); // end of context
      // invoke onProgress
      if (watcher != null) {
        tmp += /*end line*/crLF.length; // end CR+LF
        ctx.realCurr = ctx.lastPart + tmp;
        watcher.onProgress(ctx.realCurr, ctx.realTotal);
        // leave to next
        ctx.lastPart = ctx.realCurr;
      }
    } // parts

    // write the last one
    out.write(twoDashes);
    out.write(tboundary);
    out.write(twoDashes);
    out.write(crLF);
    // invoke onProgress
    if (watcher != null) {
      // The closing line is 2 + boundary + 2 + 2 bytes, the same amount init put into the starting
      // length.
      tmp = twoDashes.length + sepLine;
      ctx.lastPart += tmp;

      // A difference here means the framing counted in addPart and the bytes written have
      // diverged; it is only logged, not thrown.
      if (ctx.realTotal >= 0 && ctx.lastPart != ctx.realTotal) {
        Logger.e(String.format("write %d bytes actually, but the caculate length is:%d", ctx.lastPart, ctx.realTotal));
      }

      // When the total was unknown, the written count is reported as the total so the watcher sees
      // completion.
      watcher.onProgress(ctx.lastPart, (ctx.realTotal == -1) ? ctx.lastPart : ctx.realTotal);
    }
  }

  /**
   * Pairs a part with its header bytes encoded once in addPart, so writeTo does no string
   * conversion.
   */
  private static class PartHolder {
    FormBodyPart part;
    KeyValue<byte[], byte[]> bytesHeaders[];
  }


  /**
   * Per-write state handed to each part's writeBody: the watcher, the precomputed total, the
   * offset where the current part began and the thread doing the write.
   */
  public static class MulitpartContext {
    /*package*/final ProgWatcher watcher;
    /*package*/final long realTotal;
    private byte[] buffer;
    private long realCurr;
    /*package*/long lastPart;
    private Thread thread;

    MulitpartContext(ProgWatcher watcher, long realTotal) {
      this.watcher = watcher;
      this.realTotal = realTotal;
      this.lastPart = 0;
      if (this.watcher != null) this.watcher.onProgress(0, realTotal);
      this.thread = Thread.currentThread();
    }

    /**
     * Returns a scratch array of at least size bytes, reusing the previous one when it is large
     * enough, so parts sharing this context share one buffer.
     */
    public byte[] requestBuffer(int size) {
      if (buffer == null || buffer.length < size)
        buffer = new byte[size];
      return buffer;
    }

    /**
     * currUp is relative to the current part's body start; adding lastPart turns it into an entity
     * offset. Throws when the writing thread has been interrupted, whether or not a watcher is
     * set.
     */
    public void onProgress(long currUp, long totalUp) throws InterruptedException {
      if (watcher != null) {
        realCurr = lastPart + currUp;
        watcher.onProgress(realCurr, realTotal);
      }
      if (thread.isInterrupted()) throw new InterruptedException("write interrupted!");
    }
  }
}
