// Stand-in for the OSS object store that the served OSS SDK (com.aliyun.dpa:oss-android-sdk 2.9.5)
// talks to on Constant.OSS_PORT: plain HTTP/1.1 PUT, GET and HEAD of objects, kept in memory.
// Requests are not checked for their signature.
package stubs.upload;

import com.valrovan.damingecg.global.Constant;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

/**
 * The server. The SDK puts the bucket in the path only for an IP-address endpoint
 * ("/bucket/key"); for a host name such as Constant's "localhost", which it takes for the
 * bucket's own domain, the path is just "/key". So a path whose first segment is the bucket of
 * Constant.getOSS_BUCKETNAME() is read as "/bucket/key", any other as a key of that bucket.
 * Objects are kept by "bucket/key". PUT answers 200 with the "ETag" (the quoted MD5) that the
 * SDK's putObject result must carry; GET answers the bytes, or 404 with OSS's NoSuchKey error
 * XML; HEAD answers 200 or 404. The SDK looks response headers up by their exact or lower-case
 * name, so they are written as OSS writes them ("ETag", not "Etag"), which is why this is a
 * small HTTP server of its own. Every answer closes its connection.
 */
public class OssServer {

    private final int port;
    private final String bucket;
    private final Map<String, byte[]> objects = new LinkedHashMap<String, byte[]>();
    private ServerSocket server;
    /** The server started last in this JVM and not stopped since, or null. */
    private static volatile OssServer running;

    public OssServer() {
        this(Constant.OSS_PORT, Constant.getInstance().getOSS_BUCKETNAME());
    }

    public OssServer(int port, String bucket) {
        this.port = port;
        this.bucket = bucket;
    }

    /** Listens on localhost; each connection is served on a thread of its own. */
    public synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        final ServerSocket listening = server;
        AcceptLoop.start("OssServer", () -> !listening.isClosed(), listening::accept, this::serve);
        running = this;
    }

    /** The server running in this JVM, or null: the app server's stand-in reads the ECG uploads through it. */
    public static OssServer running() {
        return running;
    }

    public synchronized void stop() {
        if (server == null) {
            return;
        }
        try {
            server.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        server = null;
        if (running == this) {
            running = null;
        }
    }

    /** A copy of what was stored, by "bucket/key". */
    public synchronized Map<String, byte[]> getObjects() {
        return new LinkedHashMap<String, byte[]>(objects);
    }

    /** One stored object, or null. */
    public synchronized byte[] getObject(String bucketName, String key) {
        return objects.get(bucketName + "/" + key);
    }

    /** Stores an object as a PUT would. */
    public synchronized void putObject(String bucketName, String key, byte[] data) {
        objects.put(bucketName + "/" + key, data);
    }

    public synchronized void clear() {
        objects.clear();
    }

    private void serve(Socket socket) {
        try {
            socket.setSoTimeout(30000);
            InputStream in = socket.getInputStream();
            OutputStream out = new BufferedOutputStream(socket.getOutputStream());
            String[] requestLine = readLine(in).split(" ");
            Map<String, String> headers = new LinkedHashMap<String, String>();
            String line;
            while ((line = readLine(in)).length() > 0) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    headers.put(line.substring(0, colon).trim().toLowerCase(Locale.US), line.substring(colon + 1).trim());
                }
            }
            if (requestLine.length < 2) {
                return;
            }
            if ("100-continue".equalsIgnoreCase(headers.get("expect"))) {
                out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
            }
            // Only the path is kept and the query is dropped, so a request with a subresource such
            // as "?acl" or "?uploads" is served as a plain object PUT, GET or HEAD in this stub,
            // unlike OSS, which acts on the subresource.
            answer(requestLine[0], new URI(requestLine[1]).getPath(), readBody(in, headers), out);
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
            }
        }
    }

    private void answer(String method, String path, byte[] body, OutputStream out) throws IOException {
        String name = path.startsWith("/") ? path.substring(1) : path;
        if (!name.startsWith(bucket + "/")) {
            name = bucket + "/" + name;
        }
        Map<String, String> headers = new LinkedHashMap<String, String>();
        headers.put("x-oss-request-id", UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.US));
        headers.put("Date", httpDate(new Date()));
        // A PUT stores the body without checking a Content-MD5 header in this stub, unlike OSS,
        // which rejects a body whose MD5 does not match.
        if ("PUT".equals(method)) {
            synchronized (this) {
                objects.put(name, body);
            }
            headers.put("ETag", etag(body));
            send(out, 200, "OK", headers, new byte[0], true);
            return;
        }
        byte[] data;
        synchronized (this) {
            data = objects.get(name);
        }
        boolean head = "HEAD".equals(method);
        // Every method but PUT, GET and HEAD gets 405 here, so a DELETE leaves the object stored
        // in this stub, unlike OSS, which deletes it and answers 204.
        if (!"GET".equals(method) && !head) {
            sendError(out, 405, "Method Not Allowed", "MethodNotAllowed", "The specified method is not allowed.", headers);
        } else if (data == null && head) {
            send(out, 404, "Not Found", headers, new byte[0], true);
        } else if (data == null) {
            sendError(out, 404, "Not Found", "NoSuchKey", "The specified key does not exist.", headers);
        } else {
            headers.put("Content-Type", "application/octet-stream");
            headers.put("ETag", etag(data));
            // Last-Modified is the time of this answer in this stub, not the time of the PUT,
            // which is what OSS gives.
            headers.put("Last-Modified", httpDate(new Date()));
            // A Range header is ignored and the whole object is sent with 200 in this stub, unlike
            // OSS, which answers 206 with just the asked bytes.
            send(out, 200, "OK", headers, data, !head);
        }
    }

    private static void sendError(OutputStream out, int status, String reason, String code, String message,
                                  Map<String, String> headers) throws IOException {
        byte[] body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + code + "</Code><Message>"
                + message + "</Message><RequestId>" + headers.get("x-oss-request-id")
                + "</RequestId><HostId>localhost</HostId></Error>").getBytes(StandardCharsets.UTF_8);
        headers.put("Content-Type", "application/xml");
        send(out, status, reason, headers, body, true);
    }

    /** Writes the status, the headers as given, Content-Length and, when asked, the body. */
    private static void send(OutputStream out, int status, String reason, Map<String, String> headers,
                             byte[] body, boolean withBody) throws IOException {
        StringBuilder text = new StringBuilder("HTTP/1.1 ").append(status).append(' ').append(reason).append("\r\n");
        for (Map.Entry<String, String> header : headers.entrySet()) {
            text.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
        }
        text.append("Content-Length: ").append(body.length).append("\r\n");
        text.append("Connection: close\r\n\r\n");
        out.write(text.toString().getBytes(StandardCharsets.US_ASCII));
        if (withBody) {
            out.write(body);
        }
    }

    /** The body by Content-Length, or by chunks; none without either. */
    private static byte[] readBody(InputStream in, Map<String, String> headers) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if ("chunked".equalsIgnoreCase(headers.get("transfer-encoding"))) {
            int size;
            while ((size = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) > 0) {
                copy(in, body, size);
                readLine(in);
            }
            while (readLine(in).length() > 0) {
                // trailers
            }
        } else if (headers.containsKey("content-length")) {
            copy(in, body, Long.parseLong(headers.get("content-length")));
        }
        return body.toByteArray();
    }

    private static void copy(InputStream in, OutputStream out, long length) throws IOException {
        byte[] buffer = new byte[8192];
        while (length > 0) {
            int count = in.read(buffer, 0, (int) Math.min(buffer.length, length));
            if (count < 0) {
                throw new IOException("body cut short");
            }
            out.write(buffer, 0, count);
            length -= count;
        }
    }

    /** One header line without its CRLF, read byte by byte so the body stays in the stream. */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) >= 0 && b != '\n') {
            if (b != '\r') {
                line.write(b);
            }
        }
        return new String(line.toByteArray(), StandardCharsets.UTF_8);
    }

    /** The quoted upper-case MD5 hex of the data, as OSS gives it. */
    private static String etag(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder("\"");
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                hex.append(String.format("%02X", b));
            }
            return hex.append('"').toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String httpDate(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(date);
    }

    /** Runs the server until the process is stopped, printing each stored object. */
    public static void main(String[] args) throws Exception {
        OssServer server = new OssServer(args.length > 0 ? Integer.parseInt(args[0]) : Constant.OSS_PORT,
                Constant.getInstance().getOSS_BUCKETNAME());
        server.start();
        System.out.println("OSS object store on http://localhost:" + server.port + ", bucket " + server.bucket);
        int printed = 0;
        while (true) {
            Thread.sleep(1000);
            Map<String, byte[]> stored = server.getObjects();
            int i = 0;
            for (Map.Entry<String, byte[]> object : stored.entrySet()) {
                if (i++ >= printed) {
                    System.out.println("stored " + object.getKey() + " (" + object.getValue().length + " bytes)");
                }
            }
            printed = stored.size();
        }
    }
}
