/*
 * Uploads a file to a server named in Constant over a blocking NIO socket, leaving the wire format
 * to FileNioClientHandler. Each sendData call resolves the server address into a static field
 * shared by all instances, opens a new channel with up to three tries, sends the path, name and
 * data, then reads one reply. The upload counts as successful only when that reply equals
 * RET_SUCCESS. The finally block closes the channel whatever the outcome.
 */
package com.valrovan.damingecg.utils;

import com.valrovan.damingecg.global.Constant;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.nio.channels.SocketChannel;

public class FileNioClient {

    /**
     * Any other reply, including null, makes sendData return false.
     */
    public static final String RET_SUCCESS = "SUCCESS";

    /**
     * Resolved from Constant on each connect, so a Constant set after the class loads is used. It
     * is null when the lookup fails.
     */
    private static SocketAddress serverSocketAddress;

    public boolean sendData(String relativePath, String filename, byte[] fileData) throws Exception {
        FileNioClientHandler clientHandler = new FileNioClientHandler();

        SocketChannel socketChannel = null;
        try {
            socketChannel = connectToServer();
            if (socketChannel == null) {
                return false;
            }

            // Another thread's failed lookup can clear the shared address after this connect, so
            // it is checked again before sending.
            if(serverSocketAddress == null) {
                return false;
            }

            clientHandler.sendData(socketChannel, relativePath, filename, fileData);

            // Reads on the same channel after the send has finished. A null reply counts as
            // failure.
            String response = clientHandler.receiveData(socketChannel);
            if (response == null) {
                return false;
            }

            if (RET_SUCCESS.equals(response)) {
                return true;
            } else {
                return false;
            }
        } finally {
            try {
                socketChannel.close();
            } catch (Exception e1) {
                try {
                    socketChannel.close();
                } catch (Exception e2) {}
            }
        }
    }

    /**
     * Same flow as the byte-array overload, except the File itself goes to the handler.
     */
    public boolean sendData(String relativePath, File file) throws Exception {
        FileNioClientHandler clientHandler = new FileNioClientHandler();

        SocketChannel socketChannel = null;
        try {
            socketChannel = connectToServer();
            if (socketChannel == null) {
                return false;
            }

            if(serverSocketAddress == null) {
                return false;
            }

            clientHandler.sendData(socketChannel, relativePath, file);

            String response = clientHandler.receiveData(socketChannel);
            if (response == null) {
                return false;
            }

            if (RET_SUCCESS.equals(response)) {
                return true;
            } else {
                return false;
            }
        } finally {
            try {
                socketChannel.close();
            } catch (Exception e1) {
                try {
                    socketChannel.close();
                } catch (Exception e2) {}
            }
        }
    }

    /**
     * Does a DNS lookup on every call, so a changed domain or port in Constant takes effect on the
     * next connect. An unresolvable name throws UnknownHostException.
     */
    private static SocketAddress getSocketAddress() throws UnknownHostException {
        InetAddress addr = InetAddress.getByName(Constant.getInstance().getUPLOAD_FILE_SERVER_DOMAIN());
        return new InetSocketAddress(addr, Constant.getInstance().getUPLOAD_FILE_SERVER_PORT());
    }

    /**
     * Returns an open channel, or null if the address lookup failed or all three opens threw. In
     * the worst case it sleeps 1000 ms in total, and the sleeps can throw InterruptedException.
     */
    private SocketChannel connectToServer() throws InterruptedException {
        tryToGetServerSocketAddress();
        if(serverSocketAddress == null) {
            return null;
        }

        // A failed connect closes its channel, so each try opens a new one.
        SocketChannel socketChannel = null;
        boolean success = false;
        //try 1
        try {
            socketChannel = SocketChannel.open(serverSocketAddress);
            success =true;
        } catch (Exception e) {}

        //try 2: wait 500 ms before retrying
        if(!success) {
            Thread.sleep(500);
            try {
                socketChannel = SocketChannel.open(serverSocketAddress);
                success =true;
            } catch (Exception e) {}
        }

        //try 3: wait 500 ms before retrying
        if(!success) {
            Thread.sleep(500);
            try {
                socketChannel = SocketChannel.open(serverSocketAddress);
                success = true;
            } catch (Exception e) {}
        }

        if(success) {
            return socketChannel;
        } else {
            return null;
        }
    }

    /**
     * Synchronized on the class, so concurrent lookups write the shared field one at a time. A
     * failure prints the trace and stores null, which makes connectToServer give up.
     */
    synchronized private static void tryToGetServerSocketAddress() {
        try {
            serverSocketAddress = getSocketAddress();
        } catch (UnknownHostException e) {
            e.printStackTrace();
            serverSocketAddress = null;
        }
    }
}
