/*
 * Sends one upload request over an already connected SocketChannel and reads back the server's
 * text reply. The request is built in a single buffer and written out in full, then the socket's
 * output is shut down. So sendData must come before receiveData on the same channel, and the
 * channel cannot carry a second request. receiveData closes the channel when it finishes.
 */
package com.valrovan.damingecg.utils;

import com.valrovan.damingecg.global.Constant;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

/**
 * The single-file side of the upload server's protocol, as BatchFileNioClientHandler speaks it:
 * head length (int), head, file name length (int), file name, data length (int), data, all ints
 * big-endian and every length counted in bytes; then the output is shut down and the server's
 * reply is read until it closes the connection.
 */
public class FileNioClientHandler {

	/**
	 * Sends one file's bytes under the given head (a type or a relative path on the server).
	 */
	public void sendData(SocketChannel sc, String head, String filename, byte[] filebytes) throws IOException
	{
		// String.getBytes uses the platform default charset, and the length prefixes count those
		// encoded bytes, not characters.
		byte[] headbytes = head.getBytes();
		byte[] filenamebytes = filename.getBytes();
		// For example, head "ecg", file name "a.edx" and 10 data bytes give 4 + 3 + 4 + 5 + 4 + 10
		// = 30 bytes.
		ByteBuffer allsendbuffer = ByteBuffer.allocate(4 + headbytes.length + 4 + filenamebytes.length + 4 + filebytes.length);
		allsendbuffer.putInt(headbytes.length);
		allsendbuffer.put(headbytes);
		allsendbuffer.putInt(filenamebytes.length);
		allsendbuffer.put(filenamebytes);
		allsendbuffer.putInt(filebytes.length);
		allsendbuffer.put(filebytes);
		// flip sets the limit to the bytes just put and the position to 0, so writing starts at
		// the first length field.
		allsendbuffer.flip();
		// A blocking channel may still write less than asked, so this loops until all is sent.
		while (allsendbuffer.hasRemaining()) {
			sc.write(allsendbuffer);
		}
		// End of stream marks the end of the request; the channel stays readable for receiveData.
		sc.socket().shutdownOutput();
	}

	/**
	 * Sends the whole file under its own name.
	 */
	public void sendData(SocketChannel sc, String head, File file) throws IOException
	{
		sendData(sc, head, file.getName(), makeFileToByte(file));
	}

	/**
	 * Reads the reply until the server closes the connection and decodes it with the server's
	 * charset. Returns null on any failure; the channel is closed either way.
	 */
	public String receiveData(SocketChannel sc) throws IOException
	{
		ByteArrayOutputStream by = new ByteArrayOutputStream();
		try {
			ByteBuffer buffer = ByteBuffer.allocate(64);
			int count;
			// read returns -1 once the server has closed its side, which ends the loop; a read of
			// 0 bytes adds nothing.
			while ((count = sc.read(buffer)) >= 0) {
				by.write(buffer.array(), 0, count);
				buffer.clear();
			}
			return new String(by.toByteArray(), Constant.getInstance().getUPLOAD_FILE_SERVER_FILE_CODE());
		} catch (Exception e) {
			return null;
		} finally {
			try {
				sc.close();
			} catch (Exception e) {
			}
		}
	}

	private byte[] makeFileToByte(File file) throws IOException
	{
		FileInputStream in = new FileInputStream(file);
		try {
			byte[] content = new byte[(int) file.length()];
			int offset = 0;
			int bytesRead;
			// One read may return fewer bytes than asked, so reading repeats until the array is
			// full or the stream ends.
			while (offset < content.length && (bytesRead = in.read(content, offset, content.length - offset)) > 0) {
				offset += bytesRead;
			}
			return content;
		} finally {
			in.close();
		}
	}
}
