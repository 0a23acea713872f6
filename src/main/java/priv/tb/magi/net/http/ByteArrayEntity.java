/*
 * HTTP body taken from a byte array held in memory. It reports its exact length and, through the
 * inherited watcher, reports progress at the start and at completion.
 */
package priv.tb.magi.net.http;

import java.io.IOException;
import java.io.OutputStream;

import priv.tb.magi.util.ProgReporter;
import priv.tb.magi.util.ProgWatcher;

public class ByteArrayEntity extends ProgReporter implements HttpEntity {
	private byte[] data;
	private String type;
	private String encoding;

	public ByteArrayEntity(byte[] content, final String contentType, final String contentEncoding) {
		if (content == null) {
			throw new NullPointerException("content is NULL!");
		}
		data = content;
		type = contentType;
		encoding = contentEncoding;
	}
	
	@Override
	public long getContentLength() {
		return data.length;
	}

	@Override
	public String getContentType() {
		return type;
	}

	@Override
	public String getContentEncoding() {
		return encoding;
	}

	@Override
	public void writeTo(OutputStream out) throws IOException, InterruptedException {
		// 开始否检测一下更稳妥
		if (Thread.interrupted()) {
			// Thread.interrupted also clears the flag, so the interrupt is reported once, through
			// this exception.
			throw new InterruptedException();
		}
		ProgWatcher w = this.watcher;
		if (w != null) {
			// The array goes out in one write, so progress has only two points: 0 of n, then n of
			// n.
			w.onProgress(0,data.length);
		}
		out.write(data);
		if (w != null) {
			w.onProgress(data.length,data.length);
		}
	}

}
