/*
 * Tests HttpAgent's requests and responses against a JDK HttpServer on the loopback address. One
 * handler records what each request carried (method, content type, cookies, user agent, body and
 * two headers) and answers with whatever the answer fields hold when it runs. A test therefore
 * sets the answer fields before sending and reads the recorded fields after send returns. Requests
 * come from agent.newRequest, are filled in and sent with agent.send. The form builders, the
 * multipart and byte entities and StringParser are checked against the exact bytes on the wire,
 * and Watcher collects progress reports.
 */
package priv.tb.magi.net.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HttpAgentTest {

    private HttpServer server;
    private String base;
    // what the server got last
    private String method, contentType, cookie, userAgent;
    private byte[] body;
    // what it answers next
    private int status = 200;
    private String answerType = "text/plain";
    private byte[] answer = "ok".getBytes(StandardCharsets.UTF_8);
    private String setCookie;
    private String header;
    /**
     * Milliseconds the handler sleeps before answering; only the timeout check sets it.
     */
    private long delay;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, and a backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            method = exchange.getRequestMethod();
            contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            List<String> cookies = exchange.getRequestHeaders().get("Cookie");
            // Repeated Cookie headers are joined with "; ", and no header at all gives null, which
            // the cookie test asserts.
            cookie = cookies == null ? null : String.join("; ", cookies);
            userAgent = exchange.getRequestHeaders().getFirst("User-Agent");
            body = readAll(exchange.getRequestBody());
            // A missing header becomes the text "null" in this string, so "two|identity" means
            // both headers arrived.
            header = exchange.getRequestHeaders().getFirst("X-Magi") + "|" + exchange.getRequestHeaders().getFirst("Content-Encoding");
            try {
                Thread.sleep(delay);
            } catch (InterruptedException e) {
                // An interrupted sleep returns without sending any response.
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", answerType);
            if (setCookie != null) exchange.getResponseHeaders().set("Set-Cookie", setCookie);
            // Passing the exact byte count sends a fixed Content-Length for the answer.
            exchange.sendResponseHeaders(status, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        // base ends with "/", so tests append paths without a leading slash.
        base = "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        for (int n; (n = in.read(b)) != -1;) out.write(b, 0, n);
        return out.toByteArray();
    }

    private HttpRsp post(HttpAgent agent, String path, HttpEntity entity) throws Exception {
        HttpReq req = agent.newRequest(base + path);
        req.setMethod(HttpReq.Method.POST);
        req.setEntity(entity);
        return agent.send(req);
    }

    /** Keeps every progress report as {current, total}. */
    private static class Watcher implements priv.tb.magi.util.ProgWatcher {
        final List<long[]> seen = new ArrayList<>();
        public void onProgress(long current, long total) { seen.add(new long[]{current, total}); }
        long[] last() { return seen.get(seen.size() - 1); }
        void assertRising() {
            for (int i = 1; i < seen.size(); i++) assertTrue(seen.get(i)[0] >= seen.get(i - 1)[0]);
        }
    }

    @Test
    public void postsFormAndParsesAnswer() throws Exception {
        HttpAgent agent = new HttpAgent("magi-test");
        answer = "{\"code\":0}".getBytes(StandardCharsets.UTF_8);
        HttpRsp rsp = post(agent, "user/login", new EncodedFormBuilder().addPart("phone", "13800000000")
                .addPart("名字", "张 三").addPart("empty", null).buildEntity());

        assertEquals(200, rsp.getStatusCode());
        assertEquals("{\"code\":0}", new StringParser().parseResponse(rsp));
        assertEquals("POST", method);
        assertEquals("magi-test", userAgent);
        assertEquals("application/x-www-form-urlencoded; charset=UTF-8", contentType);
        // Parts keep their order, a space becomes "+", non-ASCII text is percent-encoded from its
        // UTF-8 bytes, and the null value gives "empty=" with nothing after.
        assertEquals("phone=13800000000&%E5%90%8D%E5%AD%97=%E5%BC%A0+%E4%B8%89&empty=",
                new String(body, StandardCharsets.US_ASCII));
    }

    @Test
    public void formInOtherCharsetAndAnswerInItsCharset() throws Exception {
        answerType = "text/plain; charset=gbk";
        // The answer's charset is named only in its content type, so the parser must decode by it
        // to get the text back.
        answer = "中文回答".getBytes("GBK");
        Watcher watcher = new Watcher();
        StringParser parser = new StringParser();
        parser.setProgWatcher(watcher);
        HttpRsp rsp = post(new HttpAgent("a"), "x", new EncodedFormBuilder("GBK").addPart("名", "值").buildEntity("GBK"));

        assertEquals("application/x-www-form-urlencoded; charset=GBK", contentType);
        // The same kind of name and value are now percent-encoded from their GBK bytes, two per
        // character.
        assertEquals("%C3%FB=%D6%B5", new String(body, StandardCharsets.US_ASCII));
        assertEquals("中文回答", parser.parseResponse(rsp));
        // Four characters at two bytes each in GBK make the total of 8, reported from 0 up to 8.
        assertArrayEquals(new long[]{0, 8}, watcher.seen.get(0));
        assertArrayEquals(new long[]{8, 8}, watcher.last());
    }

    @Test
    public void errorAnswerIsReadFromErrorStream() throws Exception {
        status = 404;
        answerType = "text/html";
        answer = "没有这个页面".getBytes(StandardCharsets.UTF_8);
        HttpAgent agent = new HttpAgent("a");
        HttpRsp rsp = agent.send(agent.newRequest(base + "missing"));

        assertEquals("GET", method);
        // A GET sends no body.
        assertEquals(0, body.length);
        assertEquals(404, rsp.getStatusCode());
        // getContent is null for the 404, yet StringParser still returns the body, so the text
        // comes from the error stream.
        assertNull(rsp.getContent());
        assertEquals("没有这个页面", new StringParser().parseResponse(rsp));
    }

    @Test
    public void cookieGoesBackOnlyWithTheSameAgentWhenEnabled() throws Exception {
        HttpAgent agent = new HttpAgent("a");
        // Only the login answer sets the cookie; clearing it afterwards means any cookie sent
        // later comes from the agent.
        setCookie = "sid=abc123; Path=/";
        HttpReq login = agent.newRequest(base + "login");
        login.enableCookie(true);
        agent.send(login);
        setCookie = null;

        HttpReq next = agent.newRequest(base + "user/info");
        next.enableCookie(true);
        agent.send(next);
        // Only name=value goes back; the Path attribute is dropped.
        assertEquals("sid=abc123", cookie);

        agent.send(agent.newRequest(base + "user/info")); // cookies not enabled on this request
        assertNull(cookie);
        // A second agent has its own cookies, so even with cookies enabled it sends none.
        HttpAgent otherAgent = new HttpAgent("b");
        HttpReq other = otherAgent.newRequest(base + "user/info");
        other.enableCookie(true);
        otherAgent.send(other);
        assertNull(cookie);
    }

    @Test
    public void multipartBodyHoldsEachPartWithItsHeaders() throws Exception {
        File file = File.createTempFile("photo", ".jpg");
        file.deleteOnExit();
        byte[] data = new byte[10000];
        // The cast wraps i past 127, so the file holds every byte value many times over.
        for (int i = 0; i < data.length; i++) data[i] = (byte) i;
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        MultipartEntity entity = new MultipartEntity("BoUnDaRy", null);
        entity.addPart(new StringPart("name", "张三"));
        entity.addPart(new FilePart("head", file));
        Watcher watcher = new Watcher();
        entity.setProgWatcher(watcher);
        post(new HttpAgent("a"), "upload", entity);

        assertEquals("multipart/form-data; boundary=BoUnDaRy; charset=UTF-8", contentType);
        // The length announced in advance equals the bytes sent.
        assertEquals(entity.getContentLength(), body.length);
        // ISO-8859-1 maps each byte to one char, so string offsets equal byte offsets and
        // head.length() can index into body.
        String sent = new String(body, StandardCharsets.ISO_8859_1);
        String head = "--BoUnDaRy\r\n"
                + "Content-Disposition: form-data; name=\"name\"\r\n"
                + "Content-Type: text/plain; charset=UTF-8\r\n"
                + "Content-Transfer-Encoding: 8bit\r\n\r\n"
                + new String("张三".getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1) + "\r\n"
                + "--BoUnDaRy\r\n"
                + "Content-Disposition: form-data; name=\"head\"; filename=\"" + file.getName() + "\"\r\n"
                + "Content-Type: image/jpeg\r\n"
                + "Content-Transfer-Encoding: binary\r\n\r\n";
        String tail = "\r\n--BoUnDaRy--\r\n";
        assertEquals(head, sent.substring(0, head.length()));
        // The file's bytes must lie unchanged between the head and the closing boundary.
        assertArrayEquals(data, Arrays.copyOfRange(body, head.length(), body.length - tail.length()));
        assertEquals(tail, sent.substring(body.length - tail.length()));

        watcher.assertRising();
        assertArrayEquals(new long[]{0, body.length}, watcher.seen.get(0));
        assertArrayEquals(new long[]{body.length, body.length}, watcher.last());
        // More than five reports means the file is reported in pieces as it is read, not only once
        // at the end.
        assertTrue(watcher.seen.size() > 5); // the file is reported while it is read
    }

    @Test
    public void bytesPutWithHeadersAndATimeout() throws Exception {
        HttpAgent agent = new HttpAgent("a");
        HttpReq req = agent.newRequest(base + "raw");
        req.setMethod(HttpReq.Method.PUT);
        req.addHeader("X-Magi", "one");
        // The server's getFirst sees "two", so no "one" header was left before it.
        req.setHeader("X-Magi", "two"); // replaces the added one
        req.setEntity(new ByteArrayEntity(new byte[]{1, 2, 3}, "application/octet-stream", "identity"));
        assertEquals(200, agent.send(req).getStatusCode());
        assertEquals("PUT", method);
        assertEquals("application/octet-stream", contentType);
        assertEquals("two|identity", header);
        assertArrayEquals(new byte[]{1, 2, 3}, body);

        delay = 1500;
        HttpReq slow = agent.newRequest(base + "slow");
        // The server now sleeps 1500 ms, well past this 300 ms timeout, so send must throw
        // SocketTimeoutException.
        slow.setTimeout(300);
        try {
            agent.send(slow);
            throw new AssertionError("no timeout");
        } catch (java.net.SocketTimeoutException expected) {
        }
    }
}
