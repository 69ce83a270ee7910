/*
 * Sends files over a SocketChannel as length-prefixed binary frames and reads back a text reply.
 * Each sendData overload gets the file bytes (from a path, a File or a ready array) and writes one
 * frame of head, file name and data. sendBatchData wraps a username and many files with a total
 * length, a type flag, a fixed code and an "EN" tail. Every send method half-closes output after
 * writing, so the peer sees end of stream. receiveData then reads until the peer closes and closes
 * the channel itself, so a channel carries one request and one reply.
 */
package com.valrovan.damingecg.utils;

import android.util.Log;

import com.valrovan.damingecg.ble.BatchUploadItem;
import com.valrovan.damingecg.global.Constant;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.List;

public class BatchFileNioClientHandler {

	//for send single file
	public void sendData(SocketChannel sc, String head, String filelocaladdress, String filename) throws IOException
	{
		Log.i("batchFile",filelocaladdress+"    ~~~~~~~~    "+filename);
		byte[] filebytes =  makeFileToByte(filelocaladdress);
		byte[] filenamebytes = filename.getBytes();
		// Lengths are byte counts from getBytes() in the platform default charset, not character
		// counts. The frame is int head length, head, int name length, name, int data length,
		// data; the flip below limits the write to the bytes actually put.
		int allsize = head.getBytes().length + 8 + 8 + filenamebytes.length + 8 + filebytes.length;
		ByteBuffer allsendbuffer = ByteBuffer.allocate(allsize);
		allsendbuffer.putInt(head.getBytes().length);
		allsendbuffer.put(head.getBytes());

		allsendbuffer.putInt(filenamebytes.length);
		allsendbuffer.put(filename.getBytes());

		allsendbuffer.putInt(filebytes.length);

		allsendbuffer.put(ByteBuffer.wrap(filebytes));

		allsendbuffer.flip();
		sc.write(allsendbuffer);
		allsendbuffer.clear();

		// Half-closes the socket so the peer reads end of stream and knows the frame is complete,
		// while input stays open for receiveData.
		sc.socket().shutdownOutput();
	}

	//for send single file
	public void sendData(SocketChannel sc, String head, File file) throws IOException
	{
		byte[] filebytes =  makeFileToByte(file);
        String filename = file.getName();
		byte[] filenamebytes = filename.getBytes();
		// Same frame layout as the path overload, with the name taken from the File itself.
		int allsize = head.getBytes().length + 8 + 8 + filenamebytes.length + 8 + filebytes.length;
		ByteBuffer allsendbuffer = ByteBuffer.allocate(allsize);
		allsendbuffer.putInt(head.getBytes().length);
		allsendbuffer.put(head.getBytes());

		allsendbuffer.putInt(filenamebytes.length);
		allsendbuffer.put(filename.getBytes());

		allsendbuffer.putInt(filebytes.length);

		allsendbuffer.put(ByteBuffer.wrap(filebytes));

		allsendbuffer.flip();
		sc.write(allsendbuffer);
		allsendbuffer.clear();

		sc.socket().shutdownOutput();
	}
	//for send single file
	public void sendData(SocketChannel sc, String head, String filename, byte[] filebytes) throws IOException
	{
		// Same frame as the other overloads, but the caller supplies the bytes, so no file is
		// read.
		byte[] filenamebytes = filename.getBytes();
		int allsize = head.getBytes().length + 8 + 8 + filenamebytes.length + 8 + filebytes.length;
		ByteBuffer allsendbuffer = ByteBuffer.allocate(allsize);
		allsendbuffer.putInt(head.getBytes().length);
		allsendbuffer.put(head.getBytes());

		allsendbuffer.putInt(filenamebytes.length);
		allsendbuffer.put(filename.getBytes());

		allsendbuffer.putInt(filebytes.length);

		allsendbuffer.put(ByteBuffer.wrap(filebytes));

		allsendbuffer.flip();
		sc.write(allsendbuffer);
		allsendbuffer.clear();

		sc.socket().shutdownOutput();
	}

	//for receive information
	public String receiveData(SocketChannel sc) throws IOException{
		ByteArrayOutputStream by = new ByteArrayOutputStream();
		int count;
		try{
			// With a 7-byte buffer, each read's count bytes are copied out before clear() reuses
			// it. A read of 0 adds an empty chunk and the loop goes on; only -1 ends it.
			ByteBuffer buffer = ByteBuffer.allocate(7);
			while((count=sc.read(buffer))>=0){//读取直到对端关闭连接
				buffer.flip();
				byte[] chunk = new byte[count];
				buffer.get(chunk);
				by.write(chunk);
				buffer.clear();
			}

			byte[] replyBytes = by.toByteArray();
			// Decodes with the charset name from Constant; an unknown name throws and ends in the
			// null return below.
			String result = new String(replyBytes,  Constant.getInstance().getUPLOAD_FILE_SERVER_FILE_CODE());
			return result;
		}catch(Exception ee){
			// Any failure while reading or decoding yields null instead of an exception.
			return null;
		}finally{
			// Runs on success and failure alike and closes the socket and channel, so the channel
			// cannot be reused; errors while closing are ignored.
			try{
				sc.socket().shutdownInput();
				sc.socket().close();
				sc.close();
			}catch(Exception eee){

			}
			try{
				by.close();
			}catch(Exception eee){

			}
		}
	}

	private byte[] makeFileToByte(String filelocalsaddress) throws IOException{
		File file = new File(filelocalsaddress);
		FileInputStream fileInputStream = new FileInputStream(file);
		// The length is cast to int, so only files under 2 GB fit. The loop stops when the array
		// is full or read reports end of file; if the file shrank, the rest of the array stays
		// zero.
		int filesize = (int)file.length();
		byte[] filebytes = new byte[filesize];
		int offset = 0;
		int bytesRead;
		while (offset < filesize && (bytesRead = fileInputStream.read(filebytes, offset, filesize - offset)) > 0) {
			offset += bytesRead;
		}
		fileInputStream.close();
		return filebytes;
	}
	private byte[] makeFileToByte(File sourceFile) throws IOException{
		FileInputStream fileInputStream = new FileInputStream(sourceFile);
		BufferedInputStream bis = new BufferedInputStream(fileInputStream);
		// Same read loop as the path overload, through a buffered stream.
		int filesize = (int)sourceFile.length();
		byte[] content = new byte[filesize];
		int offset = 0;
		int bytesRead;
		while (offset < filesize && (bytesRead = bis.read(content, offset, filesize - offset)) > 0) {
			offset += bytesRead;
		}

		bis.close();
		fileInputStream.close();
		return content;
	}

	//for send batch data(name, data)
	public void sendBatchData(SocketChannel sc, List<BatchUploadItem> items) throws IOException
	{
		ByteBuffer allsendbuffer = null;
		try
		{
			/*	格式：总长度(int)、类型(int)、code长度(int)、code("langlang")、
				用户名长度(int)、用户名、每个文件：文件名长度(int)、文件名、数据长度(int)、数据，
				结尾：2(int)、"EN"
				*/
			int codelength = 8+4+"langlang".getBytes().length;
			// Example: the code part is 8 (total and type ints) + 4 (code length int) + 8
			// ("langlang") = 20. Username "ab" and one 10-byte file "x.txt" give message = 4 + 2 +
			// (5 + 4 + 10 + 4) = 29, tail 6, totalSize 55, type 1. An empty list makes get(0)
			// throw.
			int messageLength = 4+items.get(0).username.getBytes().length + getTotalByteOfBatch(items);
			int tailLength = 6;
			int totalSize = codelength+messageLength+tailLength;
			allsendbuffer = ByteBuffer.allocate(totalSize);
			// totalSize counts its own four bytes, so it is the whole frame length including the
			// tail.
			allsendbuffer.putInt(totalSize);
			if(items.size()>1)//2:批量，1：单个
			{
				allsendbuffer.putInt(2);
			}
			else
			{
				allsendbuffer.putInt(1);
			}
			allsendbuffer.putInt("langlang".getBytes().length);
			allsendbuffer.put("langlang".getBytes());
			allsendbuffer.putInt(items.get(0).username.getBytes().length);
			allsendbuffer.put(items.get(0).username.getBytes());
			for(int i=0, sizeitem = items.size(); i<sizeitem; i++)
			{
				BatchUploadItem item = items.get(i);
				//文件名
				allsendbuffer.putInt(item.filename.getBytes().length);
				allsendbuffer.put(item.filename.getBytes());
				//文件实际流
				allsendbuffer.putInt(item.fileData.length);
				allsendbuffer.put(item.fileData);
			}

			allsendbuffer.putInt(2);
			allsendbuffer.put("EN".getBytes());//固定”EN“结束标识

			allsendbuffer.flip();
			sc.write(allsendbuffer);
		}
		catch(Exception ee)
		{
			// Errors are printed, not rethrown, so callers never see a failed batch send.
			ee.printStackTrace();
		}
		finally {
			try
			{
				if(allsendbuffer!=null)
				{
					allsendbuffer.clear();

				}
				// Runs even after a failed send, so the peer still gets end of stream.
				sc.socket().shutdownOutput();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	private int getTotalByteOfBatch(List<BatchUploadItem> items)
	{
		int total = 0;
		for(int i=0; i<items.size(); i++)
		{
			BatchUploadItem item = items.get(i);
			// Each file adds its name bytes and data bytes plus a 4-byte length prefix for each.
			total+=(item.filename.getBytes().length+4 + item.fileData.length+4);
		}
		return total;
	}
    //for send batch data(name, data)
    public void sendBatchData(SocketChannel sc, List<File> files, String username) throws IOException
    {
		List<BatchUploadItem> items = new ArrayList<BatchUploadItem>();
		for(int i=0; i<files.size(); i++)
		{
			File file = files.get(i);
			// Every file is read fully into memory before anything is sent; a read error
			// propagates from here, so nothing is written or shut down. Each item gets the
			// username, but the frame uses only the first item's.
			items.add(new BatchUploadItem(username, file.getName(), makeFileToByte(file), file.getAbsolutePath()));
		}
    	sendBatchData(sc, items);
    }
}
