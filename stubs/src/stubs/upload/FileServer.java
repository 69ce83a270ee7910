// Stand-in for the upload file server: speaks the NIO protocol of utils/FileNioClientHandler and
// utils/BatchFileNioClientHandler on Constant.FILE_SERVER_PORT, keeps every file it receives in
// memory and answers "SUCCESS" (or "FAIL" for a malformed request, or while told to refuse).
package stubs.upload;

import com.valrovan.damingecg.global.Constant;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The server. One request per connection; the client marks its end by shutting down its output,
 * and the server answers and closes. Two request layouts arrive on the same port (ints are
 * big-endian, lengths in bytes):
 * <ul>
 * <li>a batch: total length (int, counting itself), type (int, 1 single item, 2 several), 8 (int),
 * "langlang", user name length (int), user name, then per file: name length (int), name, data
 * length (int), data; and the tail 2 (int), "EN". Each file is stored as "user/name".</li>
 * <li>a single file: head length (int), head (a type or a relative path), name length (int),
 * name, data length (int), data. The file is stored as "head/name".</li>
 * </ul>
 */
public class FileServer {

    public static final String SUCCESS = "SUCCESS";
    public static final String FAIL = "FAIL";
    private static final byte[] CODE = "langlang".getBytes(StandardCharsets.US_ASCII);

    private final int port;
    /** Stored files by "user/name" or "head/name", in arrival order. */
    private final Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
    private volatile boolean refuse = false;
    private ServerSocketChannel server;
    private Thread acceptThread;
    /** The server started last in this JVM and not stopped since, or null. */
    private static volatile FileServer running;

    public FileServer() {
        this(Constant.FILE_SERVER_PORT);
    }

    public FileServer(int port) {
        this.port = port;
    }

    /** Listens on localhost; each connection is served on a thread of its own. */
    public synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        server = ServerSocketChannel.open();
        server.socket().setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        final ServerSocketChannel listening = server;
        acceptThread = AcceptLoop.start("FileServer", listening::isOpen, listening::accept, this::serve);
        running = this;
    }

    /** The server running in this JVM, or null: the app server's stand-in reads the uploads through it. */
    public static FileServer running() {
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
        acceptThread = null;
        if (running == this) {
            running = null;
        }
    }

    /** While true, every request is answered "FAIL" and nothing is stored. */
    public void setRefuse(boolean refuse) {
        this.refuse = refuse;
    }

    /** A copy of what was stored, by "user/name" or "head/name". */
    public synchronized Map<String, byte[]> getFiles() {
        return new LinkedHashMap<String, byte[]>(files);
    }

    /** One stored file, or null. */
    public synchronized byte[] getFile(String path) {
        return files.get(path);
    }

    public synchronized void clear() {
        files.clear();
    }

    private void serve(SocketChannel channel) {
        try {
            channel.socket().setSoTimeout(30000);
            InputStream in = channel.socket().getInputStream();
            ByteArrayOutputStream request = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) >= 0) {
                request.write(buffer, 0, count);
            }
            Map<String, byte[]> received = refuse ? null : parse(request.toByteArray());
            if (received != null) {
                synchronized (this) {
                    files.putAll(received);
                }
            }
            byte[] answer = (received != null ? SUCCESS : FAIL)
                    .getBytes(Constant.getInstance().getUPLOAD_FILE_SERVER_FILE_CODE());
            ByteBuffer out = ByteBuffer.wrap(answer);
            while (out.hasRemaining()) {
                channel.write(out);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                channel.close();
            } catch (IOException e) {
            }
        }
    }

    /** The files of one request by their stored path, or null when it is malformed. */
    static Map<String, byte[]> parse(byte[] request) {
        Map<String, byte[]> received = new LinkedHashMap<String, byte[]>();
        ByteBuffer in = ByteBuffer.wrap(request);
        try {
            if (isBatch(in)) {
                if (in.getInt() != request.length) {
                    return null;
                }
                int type = in.getInt();
                in.position(20);
                String user = readString(in);
                while (in.remaining() > 6) {
                    received.put(user + "/" + readString(in), readBytes(in));
                }
                if (in.getInt() != 2 || in.get() != 'E' || in.get() != 'N'
                        || received.isEmpty() || (type == 1 && received.size() != 1)) {
                    return null;
                }
            } else {
                String head = readString(in);
                String name = readString(in);
                received.put(head + "/" + name, readBytes(in));
                if (in.hasRemaining()) {
                    return null;
                }
            }
            return received;
        } catch (BufferUnderflowException | IllegalArgumentException e) {
            return null;
        }
    }

    /** A batch has 8 and "langlang" at bytes 8..19. */
    private static boolean isBatch(ByteBuffer in) {
        if (in.remaining() < 20 || in.getInt(8) != CODE.length) {
            return false;
        }
        for (int i = 0; i < CODE.length; i++) {
            if (in.get(12 + i) != CODE[i]) {
                return false;
            }
        }
        return true;
    }

    private static byte[] readBytes(ByteBuffer in) {
        int length = in.getInt();
        if (length < 0 || length > in.remaining()) {
            throw new IllegalArgumentException("bad length " + length);
        }
        byte[] bytes = new byte[length];
        in.get(bytes);
        return bytes;
    }

    private static String readString(ByteBuffer in) {
        return new String(readBytes(in), StandardCharsets.UTF_8);
    }

    /** Runs the server until the process is stopped, printing each stored file. */
    public static void main(String[] args) throws Exception {
        final FileServer server = new FileServer(args.length > 0 ? Integer.parseInt(args[0]) : Constant.FILE_SERVER_PORT);
        server.start();
        System.out.println("upload file server on localhost:" + server.port);
        int printed = 0;
        while (true) {
            Thread.sleep(1000);
            Map<String, byte[]> stored = server.getFiles();
            int i = 0;
            for (Map.Entry<String, byte[]> file : stored.entrySet()) {
                if (i++ >= printed) {
                    System.out.println("stored " + file.getKey() + " (" + file.getValue().length + " bytes)");
                }
            }
            printed = stored.size();
        }
    }
}
