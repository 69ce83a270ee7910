/*
 * Packs data files into one byte array and lists data files for upload. toBytes turns a
 * comma-separated minute list into directories through Program.getDataPathByMinute and collects
 * the plain files directly inside them. compress then writes a file count and, for each file, its
 * name length, name, length and contents. getNewestMinuteFiles walks a data directory's
 * subdirectories in descending name order, gathers up to limit of their entries, deletes empty
 * subdirectories on the way, and maps each gathered entry's name to its children.
 */
package com.valrovan.damingecg.ble;

import android.util.Log;

import com.valrovan.damingecg.utils.Program;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * 压缩工具 
 * 此类是合并功能，就是把文件依次读入字节流,
 * 并在每个文件的字节前写入该文件名和大小
 *
 */
public class CompressTool {
	
	/**
	 * 合并文件
	 * 
	 * @throws IOException
	 */
	public static byte[] toBytes(String minuteDatas, String uid) throws IOException {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
        List<File> sourceList = new ArrayList<File>();
		
        getFilePaths(sourceList, minuteDatas, uid);

        compress(os, sourceList);
        // DataOutputStream has no buffer of its own, so every byte compress wrote is already in os
        // here.
        byte[] ret = os.toByteArray();
        os.close();

        return ret;
	}

	public static List<File> getFileListByMinutes(String minuteDatas, String uid) {
		List<File> sourceList = new ArrayList<File>();
		getFilePaths(sourceList, minuteDatas, uid);
		return sourceList;
	}

	public static Map<String, List<File>> getNewestMinuteFiles(String dataPath, String limit, String page) {
		return getDataFilePaths(dataPath, limit, page);
	}
	
	/**
	 * 把源文件依次变为byte[]写入字节流
	 * 
	 * @param os 字节流对象
	 * @param sourceList 源文件的文件列表
	 * @throws IOException
	 */
	public static void compress(ByteArrayOutputStream os, List<File> sourceList) throws IOException {  
        DataOutputStream out = new DataOutputStream(os);
        // Layout is big-endian ints: for files "a.dat" (10 bytes) and "b.dat" (4 bytes) this gives
        // 2, then 5, "a.dat", 10, ten bytes, then 5, "b.dat", 4, four bytes.
        out.writeInt(sourceList.size());  //文件总数
        for(int i = 0; i < sourceList.size(); i++) {
            File fi = sourceList.get(i);
            String fileName = fi.getName();
            out.writeInt(fileName.length());  //文件名长度
            // writeBytes writes only the low byte of each char, so the length prefix counts
            // characters at one byte each.
            out.writeBytes(fileName);	 //文件名  
            
            out.writeInt((int) fi.length());  //文件长度
			BufferedInputStream in = new BufferedInputStream(
					new FileInputStream(fi));
			try {
				// Bytes are copied one at a time until read returns -1; the BufferedInputStream
				// keeps each read from going to the file.
				int nchar = in.read();
				while (nchar != -1) {
					out.write(nchar);
					nchar = in.read();
				}
			} finally {
				if (in != null)
					in.close();
			}
        }
	}
	
	/**
	 * 按逗号分隔的分钟列表，获得对应数据目录下的文件列表
	 */
	private static void getFilePaths(List<File> list, String minuteDatas, String uid) {
		List<String> dirs = new ArrayList<String>();
		// Empty pieces, such as the middle one in "0901,,0902", are skipped by the length check
		// below.
		String[] minutes = minuteDatas.split(",");
		
		for (int i = 0; i < minutes.length; i++) {
			if (minutes[i].length() > 0)
			dirs.add(Program.getDataPathByMinute(minutes[i], uid));
		}

		for(int i = 0; i < dirs.size(); i++) {
			File path = new File(dirs.get(i));
			// Paths that are missing or are not directories add nothing, and subdirectories are
			// not entered.
			if (path.isDirectory()) {
				File[] fis = path.listFiles();
				if (fis != null) {
					for (int j = 0; j < fis.length; j++) {
						if (!fis[j].isDirectory())
						list.add(fis[j]);
					}
				}
			}
		}
	}

	private static Map<String, List<File>> getDataFilePaths(String dataPath, String limit, String page) {
		List<File> filelist = new ArrayList<File>();
		List<File> filefinallist = new ArrayList<File>();
		// The reversed comparator makes the map iterate keys from largest name to smallest.
		Map<String, List<File>> retFilelist = new TreeMap<String, List<File>>(new Comparator<String>() {
			@Override
			public int compare(String obj1, String obj2) {
				// 降序排序
				return obj2.compareTo(obj1);
			}
		});
		File filePath = new File(dataPath);
		Log.i("uploadfile","getDataFilePaths path:"+dataPath);
		Log.i("uploadfile","getDataFilePaths file exitsts:"+filePath.exists());

		// A missing dataPath yields an empty map.
		if(filePath.exists()){
			File[] fs = filePath.listFiles();
			String[] strs = new String[fs.length];
			for(int i=0;i<fs.length;i++){
				strs[i] = fs[i].getName();
			}

			Log.i("uploadfile","files strs:"+strs.length);
			// Sorting ascending and looping from the end visits the subdirectories in descending
			// name order.
			Arrays.sort(strs);

			boolean tof = false;
			for(int i=strs.length-1; i>=0; i--){

				Log.i("uploadfile", "file.getAbsolutePath():" + filePath.getAbsolutePath() + "/" + strs[i]);
				//查找此目录下所有文件名
				File fi = new File(filePath.getAbsolutePath() + "/" + strs[i]);
				Log.i("uploadfile","fi.exists():"+fi.exists());
				// Plain files next to the date directories are skipped.
				if(fi.isDirectory()){

					File[] fis =fi.listFiles();
					// An empty subdirectory is deleted and adds nothing toward the limit.
					if(fis.length == 0){
						deleteDir(fi);
						continue;
					}
					Log.i("uploadfile","fis:"+fis.length);
					// Children are taken in reverse listFiles order, which is not sorted.
					for(int m=fis.length-1; m>=0; m--){
						filelist.add(fis[m]);
						//多少条数据,即多少个时间目录
						if(filelist.size() == Integer.valueOf(limit).intValue()){
							tof = true;
							break;
						}
					}
				}

				if(tof)
					break;

			}
		}
		Log.i("uploadfile","getDataFilePaths filelist size:"+filelist.size());
		// Each gathered entry maps its name to its own children in reverse listFiles order; a
		// plain file maps to an empty list, and a repeated name replaces the earlier entry.
		if(filelist.size() > 0){
			for(File path:filelist){
				File fi = new File(path.getAbsolutePath());
				if(fi.isDirectory()){
					File[] fis =fi.listFiles();
					for(int j=fis.length-1; j>=0; j--){
						filefinallist.add(fis[j]);
					}
				}
				retFilelist.put(path.getName(), filefinallist);
				// A new list per key keeps the map values from sharing one list.
				filefinallist = new ArrayList<File>();
			}
		}
		return retFilelist;
	}

	/**
	 * Deletes depth-first and stops at the first child that cannot be deleted, returning false and
	 * leaving the rest in place.
	 */
	private static boolean deleteDir(File dir) {
		if (dir.isDirectory()) {
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++) {
				boolean success = deleteDir(new File(dir, children[i]));
				if (!success) {
					return false;
				}
			}
		}

		return dir.delete();
	}
}
