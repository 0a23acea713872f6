/*
 * Creates and sends HTTP requests over HttpURLConnection with a shared user agent, timeout,
 * optional SSL socket factory and cookie store. newRequest opens a connection and wraps it in a
 * BasicRequestImpl set to GET. The caller then sets headers, method and entity, and send adds
 * cookies, streams the entity, reads the status and stores the response cookies. Each request is
 * tied to its own connection, so it is sent only once.
 */
package priv.tb.magi.net.http;

import android.os.Build;

import java.io.IOException;
import java.io.OutputStream;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import priv.tb.magi.util.Logger;

/**
 * 用于处理http请求
 */
public class HttpAgent {

	private SSLSocketFactory sslSocketFactory;
	private CookieManager cookieManager;
	private final String agentName;
	private int timeout;
	/**
	 * 0 is passed to setChunkedStreamingMode, which then uses the platform's default chunk size.
	 */
	private int chunkLength;

	/**
	 * 创建一个使用默认CookieManager的HttpAgent.
	 * 
	 * @param agent
	 */
	public HttpAgent(final String agent) {
		this(agent, null, new CookieManager());
	}

	/**
	 * 创建一个HttpAgent
	 * 
	 * @param agent
	 *            用户代理
	 * @param factory
	 *            https用ssl工厂
	 * @param manager
	 *            统一管理cookie<b>注意更多的manager是使用不同的cookie</b>
	 */
	public HttpAgent(final String agent, final SSLSocketFactory factory, final CookieManager manager) {
		agentName = agent;
		sslSocketFactory = factory;
		// The default of 10000 ms is applied to both the connect and the read timeout.
		timeout = 10000;
		chunkLength = 0;
		cookieManager = manager;
	}

	public void setTimeoutms(int timeout) {
		// Only requests created after this call pick up the new value.
		this.timeout = timeout;
	}

	public void setChunkLength(int length) {
		this.chunkLength = length;
	}

	/**
	 * 新建一个指定url的request,默认采用GET<br>
	 * Request是和特定连接紧密联系的，因此不可以重复调用此来来自动化某些行为。
	 * 
	 * @param urlstring
	 * @return
	 * @throws IOException 如果url解析失败(MalformedURLException)或者URL的协议不服
	 *             (java.net.ProtocolException)
	 */
	public HttpReq newRequest(final String urlstring) throws IOException {
		URL url = new URL(urlstring);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setRequestProperty("User-Agent", agentName);
		conn.setConnectTimeout(timeout);
		conn.setReadTimeout(timeout);
		conn.setUseCaches(false);
		// The factory is applied only to https URLs; the cast relies on openConnection returning
		// an HttpsURLConnection for that protocol.
		if (sslSocketFactory != null && "https".equals(url.getProtocol())) {
			((HttpsURLConnection) conn).setSSLSocketFactory(sslSocketFactory);
		}
		BasicRequestImpl req = new BasicRequestImpl();
		req.connection = conn;
		// GET also turns output off, so a body is written only after setMethod switches to POST,
		// PUT or PATCH.
		req.setMethod(HttpReq.Method.GET);
		return req;
	}

	/**
	 * 发送请求
	 * 
	 * @param req
	 *            客户的请求
	 * @return 做完IO之后的rsp，最好能够顺序访问之。
	 * @throws IOException 如果IO出现错误
	 * @throws InterruptedException 如果线程在过程中被中断
	 */
	public HttpRsp send(final HttpReq req) throws IOException, InterruptedException {
		// Only BasicRequestImpl carries the connection that send needs, so other HttpReq
		// implementations are refused.
		if (!(req instanceof BasicRequestImpl)) {
			throw new UnsupportedOperationException(String.format("can't handle this request<%s>:%s", req.getClass(), req.toString()));
		}
		BasicRequestImpl real = (BasicRequestImpl) req;
		HttpURLConnection conn = real.connection;
		HttpEntity entity = real.entity;
		URI uri = null;
		// handle the request.
		if (cookieManager != null && real.cookieEnable) {
			try {
				uri = conn.getURL().toURI();
			} catch (URISyntaxException e) {
				// 转换失败时不使用cookie,正常走下去
				uri = null;
				Logger.e("URL to URI failed", e);
			}
		}
		if (uri != null) {
			// The manager returns cookie headers keyed by header name. Each value is added rather
			// than set, so headers the caller already added are kept.
			Map<String, List<String>> cookies = cookieManager.get(uri, conn.getRequestProperties());
			for (Iterator<?> i = cookies.entrySet().iterator(); i.hasNext();) {
				final Map.Entry<String, List<String>> entry = (Map.Entry<String, List<String>>) i.next();
				for (String cookie : entry.getValue()) {
					conn.addRequestProperty(entry.getKey(), cookie);
					Logger.d("cookie added:" + entry.getKey());
				}
			}
		}
		// A body is sent only when the method turned output on and an entity exists.
		if (conn.getDoOutput() && entity != null) {
			String cttype = entity.getContentType();
			if (cttype != null)
				conn.setRequestProperty("Content-Type", cttype);
			cttype = entity.getContentEncoding();
			if (cttype != null)
				conn.setRequestProperty("Content-Encoding", cttype);
			long len = entity.getContentLength();
			// Example: a 2048-byte entity sends Content-Length 2048 in fixed-length mode, while -1
			// means the length is unknown and selects chunked mode. Any other negative length sets
			// neither mode.
			if (len >= 0 && len <= Integer.MAX_VALUE) {
				if (Build.VERSION.SDK_INT > 13)// 3.2(API 13) close connection before IO
					conn.setRequestProperty("Connection", "close");
				conn.setRequestProperty("Content-Length", Long.toString(len));
				conn.setFixedLengthStreamingMode((int) len);
			} else if (len == -1) {
				if (Build.VERSION.SDK_INT > 13)
					conn.setRequestProperty("Connection", "close");
				conn.setRequestProperty("Transfer-Encoding", "chunked");
				conn.setChunkedStreamingMode(chunkLength);
			}
			// getOutputStream connects and sends the headers, so every request property must be
			// set before this call.
			OutputStream out = conn.getOutputStream();
			try {
				entity.writeTo(out);
				out.flush();
				out.close();
			} catch (IOException | InterruptedException e) {
				conn.disconnect(); // a failed upload releases its socket
				throw e;
			}
		}
		// 开始io操作时也检测一下
		if (Thread.interrupted()) {
			throw new InterruptedException();
		}
		BasicResponseImpl rsp = new BasicResponseImpl();
		// getResponseCode waits for the response headers, so the status and the header fields
		// given to the cookie manager are read only after the body is sent.
		rsp.statusCode = conn.getResponseCode();
		// 若有关联的cookie uri，则写该头部到manager
		if (uri != null)
			cookieManager.put(uri, conn.getHeaderFields());
		try {
			// getInputStream throws for error statuses; input is then left null, and only the
			// status code tells the outcome.
			rsp.input = conn.getInputStream();
		} catch (IOException e) {
			Logger.d("get input failed with status code:"+rsp.statusCode, e);
			rsp.input = null;
		}
		rsp.connection = conn;
		return rsp;
	}
}
