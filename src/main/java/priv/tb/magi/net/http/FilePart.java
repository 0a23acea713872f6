/*
 * Multipart form part whose body is a file. When no type is given, the constructor picks a MIME
 * type from the file extension, and it adds the filename to the Content-Disposition header.
 * writeBody streams the file in chunks and reports progress to the multipart context.
 */
package priv.tb.magi.net.http;

import android.webkit.MimeTypeMap;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

import priv.tb.magi.util.IOUtils;
import priv.tb.magi.util.KeyValue;

/**
 * 为文件分段
 */
public class FilePart extends FormBodyPart {
	public final static String DEFAULT_MIMETYPE = "application/octet-stream";
	private File f;

	/**
	 * 根据文件扩展名获取mimetype，无法识别时返回默认值
	 * 
	 * @return
	 */
	private static String getFileMimetype(final File file) {
		if (file == null)
			throw new NullPointerException("file may not be Null");
		MimeTypeMap mimeMap = MimeTypeMap.getSingleton();
		String filePath = file.getPath();
		String mime = null;
		// Example: for "photos/cat.png" the text after the last dot, "png", is looked up. No dot,
		// or an extension the map does not know, falls back to DEFAULT_MIMETYPE.
		int index = filePath.lastIndexOf('.');
		if (index != -1) {
			index++;
			mime = mimeMap.getMimeTypeFromExtension(filePath.substring(index));
			if (mime == null)
				mime = DEFAULT_MIMETYPE;
		} else
			mime = DEFAULT_MIMETYPE;
		return mime;
	}

	public FilePart(final String name, final String filePath) {
		// A null path becomes a null File, which getFileMimetype rejects with
		// NullPointerException.
		this(name, null, filePath == null ? null : new File(filePath), null);
	}

	public FilePart(final String name, final File file) {
		this(name, null, file, null);
	}

	public FilePart(final String name, final File file, final String fileName) {
		this(name, null, file, fileName);
	}

	public FilePart(final String name, final String mimeType, final File file, final String fileName) {
		super(name, mimeType == null ? getFileMimetype(file) : mimeType);
		// The filename defaults to the file's own name. A null file with an explicit mimeType
		// fails here with NullPointerException.
		String fn = fileName == null ? file.getName() : fileName;
		// 加入fileName，串联在name之后
		KeyValue<String, String>[] headers = getHeaders();
		// headers[0] is the Content-Disposition entry set by FormBodyPart, so the value becomes
		// form-data; name="x"; filename="y".
		KeyValue<String, String> head = headers[0];
		head.setValue(String.format("%s; filename=\"%s\"", head.getValue(), fn));
		f = file;
	}

	@Override
	public long writeBody(OutputStream out, MultipartEntity.MulitpartContext context) throws IOException,
			InterruptedException {
		// 读取该部分并写入
		BufferedInputStream in = null;
		long written = 0;
		// The length is read once, before streaming, and every progress report is measured against
		// this value.
		final long length = f.length();
		try {
			in = new BufferedInputStream(new FileInputStream(f));
			// The buffer is taken from the context rather than allocated by each part.
			byte[] tmp = context.requestBuffer(4096);
			int l;
			while ((l = in.read(tmp)) != -1) {
				out.write(tmp, 0, l);
				written += l;
				context.onProgress(written,length);
			}
			out.flush();
		} finally {
			// The file stream is closed even when a read or write throws.
			IOUtils.safeClose(in);
		}
		return written;
	}

	@Override
	public long getBodyLength() {
		return f.length();
	}
}
