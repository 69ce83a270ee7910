/*
 * Uploads byte payloads, files or batch items to a server over a blocking SocketChannel and
 * reports whether the server replied "SUCCESS". Each public send connects through connectToServer,
 * which resolves the server address once and makes up to three attempts. It then hands the channel
 * to a handler that writes the payload and reads a reply string, and closes the channel in
 * finally. Exceptions raised while sending are swallowed, so callers simply see false.
 * sendBatchData(items) keeps its channel in the shared socketChannel field, which closeChannel
 * also acts on; the other sends use a local channel.
 */
package com.valrovan.damingecg.utils;

import com.valrovan.damingecg.ble.BatchUploadItem;
import com.valrovan.damingecg.global.Constant;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.nio.channels.SocketChannel;
import java.util.List;

public class BatchFileNioClient {
	/**
	 * The reply that marks an upload as accepted, compared exactly.
	 */
	public static final String RET_SUCCESS = "SUCCESS";
	
	/**
	 * Resolved lazily and reused by every later call. It stays null after a failed lookup, so the
	 * next upload tries to resolve it again.
	 */
	private SocketAddress     serverSocketAddress;
	/**
	 * Shared by sendBatchData(items) and closeChannel only.
	 */
	SocketChannel socketChannel = null;
    // ----------------------------------------------------------------------
    // Public Methods
    // ----------------------------------------------------------------------
    public boolean sendData( String type, String filename, byte[] data ) throws Exception
    {
    	boolean isSuccess = false;
		SocketChannel socketChannel = null;
        FileNioClientHandler fileNioClientHandler = new FileNioClientHandler();
        try
        {
    		// A null channel means all three connects failed, so nothing is sent and false is
    		// returned.
    		socketChannel = connectToServer();
    		if (socketChannel != null && serverSocketAddress != null) {
                fileNioClientHandler.sendData( socketChannel, type, filename, data );
                String ret = fileNioClientHandler.receiveData( socketChannel );
                // RET_SUCCESS.equals already returns false for null, so any other reply counts as
                // failure.
                if (ret != null && RET_SUCCESS.equals(ret)) {
                	isSuccess = true;
                }
    		}
        }
        catch ( Exception ex )
        {
        } finally {
        	// Closes the socket, then the channel. If that throws, the same pair is tried once
        	// more and any error is ignored.
        	try {
        		socketChannel.socket().close();
	            socketChannel.close();
        	} catch (Exception e) {
        		try {
					socketChannel.socket().close();
	                socketChannel.close();
        		} catch (Exception eee) {
        			
        		}
        	}
            
        }
        return isSuccess;
    }
    
    /**
     * Synchronized because it writes the shared socketChannel field.
     */
    public synchronized boolean sendBatchData( List<BatchUploadItem> items) throws Exception {
    	boolean isSuccess = false;
        BatchFileNioClientHandler batchFileNioClientHandler = new BatchFileNioClientHandler();
        try
        {
        	socketChannel = connectToServer();
    		if (socketChannel != null && serverSocketAddress != null) {
    			batchFileNioClientHandler.sendBatchData( socketChannel, items);
                String ret = batchFileNioClientHandler.receiveData( socketChannel );
                if (ret != null && RET_SUCCESS.equals(ret)) {
                	isSuccess = true;
                }
    		}
        }
        catch ( Exception ex )
        {
        } finally {
        	try {
        		socketChannel.socket().close();
	            socketChannel.close();
	            // Cleared so the field does not keep a closed channel between calls.
	            socketChannel = null;
        	} catch (Exception e) {
        		try {
					socketChannel.socket().close();
		            socketChannel.close();
		            socketChannel = null;
        		} catch (Exception eee) {
        			
        		}
        	}
        }
        return isSuccess;
    }
    
    /**
     * Shuts down both directions before closing. Any exception, including one from an unset field,
     * is printed and otherwise ignored.
     */
    public void closeChannel() {
        try
        {
        	socketChannel.socket().shutdownInput();
        	socketChannel.socket().shutdownOutput();
        	socketChannel.socket().close();
        	socketChannel.close();
        	socketChannel = null;
        }
        catch ( Exception ex )
        {
            ex.printStackTrace();
        }
    }
    
    /**
     * Sends every file in one connection, tagged with operatorId, and succeeds only on a SUCCESS
     * reply.
     */
    public boolean sendBatchData(List<File> files,String operatorId) throws Exception
    {
    	boolean isSuccess = false;
		SocketChannel socketChannel = null;
        BatchFileNioClientHandler batchFileNioClientHandler = new BatchFileNioClientHandler();
        try
        {
            socketChannel = connectToServer();
    		if (socketChannel != null && serverSocketAddress != null) {
                batchFileNioClientHandler.sendBatchData( socketChannel, files, operatorId );
                String ret = batchFileNioClientHandler.receiveData( socketChannel );
                if (ret != null && RET_SUCCESS.equals(ret)) {
                	isSuccess = true;
                }
    		}
        }
        catch ( Exception ex )
        {
        } finally {
        	try {
        		socketChannel.socket().close();
	            socketChannel.close();
        	} catch (Exception e) {
        		try {
					socketChannel.socket().close();
	                socketChannel.close();
        		} catch (Exception eee) {
        			
        		}
        	}
        }
        return isSuccess;
    }
    
    /**
     * Sends a single file in its own connection.
     */
    public boolean sendData(String type,File file) throws Exception
    {
    	boolean isSuccess = false;
		SocketChannel socketChannel = null;
        FileNioClientHandler fileNioClientHandler = new FileNioClientHandler();
        try
        {
            socketChannel = connectToServer();
    		if (socketChannel != null && serverSocketAddress != null) {
                fileNioClientHandler.sendData( socketChannel, type, file );
                String ret = fileNioClientHandler.receiveData( socketChannel );
                if (ret != null && RET_SUCCESS.equals(ret)) {
                	isSuccess = true;
                }
    		}
        }
        catch ( Exception ex )
        {
        } finally {
        	try {
        		socketChannel.socket().close();
	            socketChannel.close();
        	} catch (Exception e) {
        		try {
					socketChannel.socket().close();
					socketChannel.close();
        		} catch (Exception eee) {
        			
        		}
        	}
            
        }
        return isSuccess;
    }
    
    /**
     * 解析上传服务器的域名和端口
     */
    private static SocketAddress getSocketAddress() throws UnknownHostException
    {
        // The domain and port come from the Constant singleton. InetAddress.getByName may block
        // for a DNS lookup.
        return new InetSocketAddress( InetAddress.getByName( Constant.getInstance().getUPLOAD_FILE_SERVER_DOMAIN() ), Constant.getInstance().getUPLOAD_FILE_SERVER_PORT() );
    }
    
    /**
     * Each attempt opens a new channel with an 8000 ms connect timeout, and attempts are separated
     * by 1500 ms sleeps. Three timeouts therefore cost about 8+1.5+8+1.5+8 = 27 s before null is
     * returned. An interrupt during a sleep propagates as InterruptedException.
     */
    private SocketChannel connectToServer() throws InterruptedException {
    	if (serverSocketAddress == null) {
    		// 解析SOCKET
    		tryToGetServerSocketAddress();
    	}
    	if (serverSocketAddress == null) {
    		// 解析地址仍然为空，本次上传直接返回失败
    		return null;
    	}
    	// 连接服务器，最多只连接3次，超过3次的话，则放弃本次上传
    	// A failed connect closes its channel, so each try opens a new one.
    	SocketChannel socketChannel = null;
    	boolean isSuccess = false;
    	try {
    	    socketChannel = SocketChannel.open();
    	    socketChannel.socket().connect(serverSocketAddress, 8000);
	        // A 12000 ms read timeout is set only after the connect succeeds.
	        socketChannel.socket().setSoTimeout(12000);
	        isSuccess = true;
	    } catch (Exception e) {
	    	
	    }
    	if (!isSuccess) {
    		// 第一次连接失败，睡眠1.5秒再试
    		Thread.sleep(1500);
        	try {
        	    socketChannel = SocketChannel.open();
        	    socketChannel.socket().connect(serverSocketAddress, 8000);
    	        socketChannel.socket().setSoTimeout(12000);
    	        isSuccess = true;
    	    } catch (Exception e) {
    	    	
    	    }	
    	}
    	if (!isSuccess) {
    		// 仍然没成功，最后再连一次
    		Thread.sleep(1500);
    		try {
    	        socketChannel = SocketChannel.open();
    	        socketChannel.socket().connect(serverSocketAddress, 8000);
	            socketChannel.socket().setSoTimeout(12000);
	            isSuccess = true;
    		} catch (Exception e) {
    			isSuccess = false;
    		}
    	}
		// Callers read null as "upload failed" and skip sending.
		return isSuccess ? socketChannel : null;
    }
    
    /**
     * 解析服务器地址，失败时置为空
     */
    private synchronized void tryToGetServerSocketAddress() {
    	try {
			serverSocketAddress = getSocketAddress();
		} catch (UnknownHostException e) {
			e.printStackTrace();
			// Leaving the address null makes connectToServer return null for this upload.
			serverSocketAddress = null;
		}
    }
}
