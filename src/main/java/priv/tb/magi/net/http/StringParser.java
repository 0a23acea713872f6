/*
 * Reads a whole HTTP response body into a String, reporting progress in raw bytes read and
 * stopping with InterruptedException if the calling thread is interrupted. The charset comes from
 * the constructor if given, else from the response Content-Type, else UTF-8. A char buffer is kept
 * in the instance and reused across calls.
 */
package priv.tb.magi.net.http;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;

import priv.tb.magi.util.CountingInputStream;
import priv.tb.magi.util.IOUtils;
import priv.tb.magi.util.Logger;
import priv.tb.magi.util.ProgReporter;
import priv.tb.magi.util.ProgWatcher;

public class StringParser extends ProgReporter implements HttpRspParser<String> {

  private String charset;
  private char[] buffer;
  private ProgWatcher watcher;

  public StringParser() {
    this.charset = null;
    this.buffer = null;
  }

  public StringParser(String charset, char[] buffer) {
    this.charset = charset;
    this.buffer = buffer;
  }

  @Override
  public void setProgWatcher(ProgWatcher watcher) {
    this.watcher = watcher;
  }

  @Override
  public String parseResponse(HttpRsp rsp) throws IOException, InterruptedException {
    String result = null;
    Reader sr = null, sr2 = null;
    InputStream is = null;
    final ProgWatcher listener = this.watcher;
    final Thread etd = Thread.currentThread();

    try {
      long len = rsp.getContentLength();
      if (listener != null) listener.onProgress(0, len);
      is = rsp.getContent();
      // Falls back to the error stream, so error responses are also returned as text; with neither
      // stream an empty string is returned and progress is reported as 0 of 0.
      if (is == null) is = rsp.getError();
      if (is == null) {
        if (listener != null) listener.onProgress(0, 0);
        return "";
      }
      if (etd.isInterrupted()) throw new InterruptedException();
      CountingInputStream cis = new CountingInputStream(is);
      // An unsupported user charset propagates as an exception, while an unsupported response
      // charset is only logged and UTF-8 is used instead.
      if (this.charset != null) { // use user charset
          sr2 = new InputStreamReader(cis, this.charset);
      } else {
        try {
          String charset = HttpUtils.getCharsetFromType(rsp.getContentType(), null);
          if (charset != null) sr2 = new InputStreamReader(cis, charset);
        } catch (UnsupportedEncodingException ex) {
          Logger.d("use chaset from response failed.", ex);
        }
      }
      // else use UTF-8
      if (sr2 == null) {
        sr2 = new InputStreamReader(cis, "UTF-8");
      }

      // Created lazily with 1024 chars and stored back in the field, so later calls on the same
      // parser reuse it.
      if (this.buffer == null) this.buffer = new char[1024];
      final char[] buffer = this.buffer;
      StringBuilder sb = new StringBuilder();

      int count = 0;
      sr = new BufferedReader(sr2);
      while ((count = sr.read(buffer, 0, buffer.length)) != -1) {
        sb.append(buffer, 0, count);
        // Progress uses bytes counted by CountingInputStream, not characters decoded, so it stays
        // comparable to the Content-Length.
        if (listener != null) listener.onProgress(cis.hasRead(), len);

        if (etd.isInterrupted()) throw new InterruptedException();
      }

      // When the declared length was absent (-1) or wrong, a final report uses the bytes actually
      // read as both current and total.
      if (cis.hasRead() != len) {
        len = cis.hasRead();

        if (listener != null) listener.onProgress(len, len);
      }
      result = sb.toString();
    } finally {
      // close the outermost reader that was created, else the stream
      IOUtils.safeClose(sr != null ? sr : sr2 != null ? sr2 : is);
    }

    return result;
  }
}
