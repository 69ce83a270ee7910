// The accept loop of the upload stand-ins (FileServer, OssServer): takes connections until the
// listening socket is closed and serves each on a daemon thread of its own.
package stubs.upload;

import java.io.IOException;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/** Starts a stand-in's accept loop on a daemon thread named after the server. */
final class AcceptLoop {

    /** Takes the next connection; throws once the listening socket is closed. */
    interface Connections<T> {
        T accept() throws IOException;
    }

    private AcceptLoop() {
    }

    /** While listening holds, serves each accepted connection on a "name-conn" thread; returns the loop's thread. */
    static <T> Thread start(String name, BooleanSupplier listening, Connections<T> connections, Consumer<T> serve) {
        Thread acceptThread = new Thread(() -> {
            while (listening.getAsBoolean()) {
                try {
                    T connection = connections.accept();
                    Thread worker = new Thread(() -> serve.accept(connection), name + "-conn");
                    worker.setDaemon(true);
                    worker.start();
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        }, name + "-accept");
        acceptThread.setDaemon(true);
        acceptThread.start();
        return acceptThread;
    }
}
