/*
 * Packs one data folder, with its sibling folders that share a name key, into a single zip beside
 * them, and finds zips waiting to upload in a two-level folder tree. zipFile prunes empty folders
 * and asks getNeedZipFile for the last-sorted second-level folder holding a .edx file. It gathers
 * the matching siblings' children and writes them through zipFiles and the recursive private
 * zipFile into one ZipOutputStream, then can remove the source folders with deleteDirectory. The
 * count and upload helpers scan the same two levels in reverse sorted order, and only the public
 * zipFile is synchronized on the class lock.
 */
package com.valrovan.damingecg.utils;

import android.util.Log;

import com.valrovan.damingecg.service.GlobalStatus;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipFileUtil {
	/**
	 * Sizes both the stream buffers and the copy array, so each read moves at most 1024 bytes into
	 * the current entry.
	 */
	private static final int BUFF_SIZE = 1024; // 缓冲区大小
	/**
	 * 将文件夹下的问题所打包并删除源文件
	 * @param path
	 * @param deleteFiles
	 * @return
	 */
	public static synchronized boolean zipFile(String path, boolean deleteFiles) {
		// Empty folders are removed first, so an empty folder under path is gone before the scan
		// and the grouping below.
		deleteEmptyFile(path);
		File fileD = getNeedZipFile(new File(path));
		if(fileD == null){
			return false;
		}
		// The first ten characters of the chosen folder's name are the grouping key: every sibling
		// folder whose name contains that key anywhere, not only as a prefix, goes into the same
		// zip.
		String fileName = fileD.getName().substring(0, 10);
		final List<File> fileToZip = new ArrayList<File>();
		List<File> deleteFile = new ArrayList<File>();
		// The zip is written into the chosen folder's parent, which sits one level below path, so
		// the upload and count scans see it at their second level when given the same root.
		File zippedFile = new File(fileD.getParent() + File.separator + "HistoryData_"+fileD.getName()+".zip");
		Log.i("zipFile", zippedFile.getName()+"!!!!!!!!!!!!!"+zippedFile.getAbsolutePath());
		File[] allFiles = fileD.getParentFile().listFiles();
		for (final File archive:allFiles) {
			if (!archive.isDirectory() || archive.getName().indexOf(fileName) <= -1) {
				continue;
			}
			final File[] zippedFiles = archive.listFiles();
			for (final File toZip : zippedFiles) {
				// Only each folder's children are added, so entry names start with the file's own
				// name and the folder name is not kept in the archive.
				fileToZip.add(toZip);
			}
			deleteFile.add(archive);
		}
		if(fileToZip.size() > 0){
			try {
				zipFiles(fileToZip, zippedFile);
				// Source folders are removed only after zipFiles returns, so a failed write keeps
				// the data in place.
				if(deleteFiles){
					for(File f:deleteFile){
						deleteDirectory(f.getAbsolutePath());
					}
				}
				return true;
			} catch (IOException e) {
				e.printStackTrace();
				// A zip left half written would be taken for a finished one.
				zippedFile.delete();
				return false;
			}
		}else{
			return false;
		}
		
		
	}
	

	/**
	 * 打包集合文件成ZIP
	 * @param files 要打包的文件
	 * @param zipFile 目的文件路径
	 * @throws IOException
	 */
	public static void zipFiles(List<File> files, File zipFile) throws IOException { 
		// All files share one stream; close at the end finishes the archive by writing its central
		// directory.
		final ZipOutputStream zipOutputSteam = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile), BUFF_SIZE));
		for (final File file : files) {
			zipFile(file, zipOutputSteam, "");
		}
		zipOutputSteam.close();

	}

	/**
	 * 打包文件夹
	 * @param source 文件
	 * @param zipOutputSteam 压缩输出流
	 * @param parentPath zip内部文件所在父目录
	 * @throws IOException 
	 */
	private static void zipFile(final File source, final ZipOutputStream zipOutputSteam, final String parentPath) throws IOException {
		// Top-level entries get just their name; a file y inside folder x becomes x, then
		// File.separator, then y, which on Android is x/y.
		final String entryPathName = parentPath + ((parentPath.trim().length() == 0) ? "" : File.separator) + source.getName();
		if (!source.isDirectory()){
			final byte[] data = new byte[BUFF_SIZE];
			final BufferedInputStream bis = new BufferedInputStream(new FileInputStream(source), BUFF_SIZE);
			zipOutputSteam.putNextEntry(new ZipEntry(entryPathName));
			int count;
			while ((count = bis.read(data)) != -1){
				zipOutputSteam.write(data, 0, count);
			}
			bis.close();
			zipOutputSteam.flush();
			zipOutputSteam.closeEntry();
		} else { // 如果是目录，则递归读取目录下的文件并压缩
			// A directory with no files adds no entry, so empty folders are not kept in the zip.
			final File[] fileArray = source.listFiles();
			for (final File file : fileArray) {
				zipFile(file, zipOutputSteam, entryPathName);
			}
		}
	}
	
	
	/**
	 * 删除文件夹
	 * @param dir
	 * @return
	 */
	public static boolean deleteDirectory(String dir) {
		if (!dir.endsWith(File.separator)) {
			dir = dir + File.separator;
		}
		File dirFile = new File(dir);
		if ((!dirFile.exists()) || (!dirFile.isDirectory())) {
			// 如果dir对应的文件不存在，或者不是一个目录，则退出
			return false;
		}
		boolean flag = true;

		File[] files = dirFile.listFiles();
		if (files == null) {
			return false;
		}
		// Deletion is depth first: every file and subfolder goes before the folder itself, since
		// File.delete removes only empty directories. The loop stops at the first failure and
		// returns false, leaving the rest in place.
		for (int i = 0; i < files.length; i++) {
			if (files[i].isFile()) {
				flag = deleteFile(files[i].getAbsolutePath());
				if (!flag)
					break;
			} else {
				flag = deleteDirectory(files[i].getAbsolutePath());
				if (!flag)
					break;
			}
		}

		if (!flag) {
			return false;
		}
		if (dirFile.delete()) {
			return true;
		} else {
			return false;
		}

	}

	public static boolean deleteFile(String filePath) {
		File f = new File(filePath);
		if (!f.exists()) {
			return false;
		}

		if (f.exists() && f.isFile()) {
			return f.delete();
		} else {
			return deleteDirectory(filePath);
		}
	}
	/**
	 * 清除路径下空文件夹
	 * @param path
	 */
	public static void deleteEmptyFile(String path){
		try{
			File pathFile = new File(path);
			if (pathFile.exists() == false) {
				return;
			}
			if (pathFile.isDirectory() == true) {
				if (pathFile.listFiles() == null) {
					return;
				}
				// Only folders that are empty when visited are deleted; a parent emptied during
				// this pass stays until the next call. Any exception is swallowed.
				if (pathFile.listFiles().length > 0) {
					for (File file : pathFile.listFiles()) {
						if (file.isDirectory()) {
							deleteEmptyFile(file.getAbsolutePath());
						}
					}
				} else {
					pathFile.delete();
				}
			}
		}catch(Exception e){
			
		}
	}
	/**
	 * 找出 需要压缩的文件夹 压缩文件的父目录 没有数据文件夹 返回null
	 * @param root
	 * @return
	 */
	public static File getNeedZipFile(File root){
		Log.i("root", root.getAbsolutePath());
		if(root.exists() && root.isDirectory()){
			File[] paths = root.listFiles();
			if(paths == null){
				return null;
			}
			if(paths.length > 0){
				// File sorts by pathname and the loops walk from the end, so the lexicographically
				// largest first- and second-level names are checked first.
				Arrays.sort(paths);
			}
			for(int i = paths.length-1; i > -1; i--){
				File[] secondPath = paths[i].listFiles();
				if(secondPath == null){
					continue;
				}else if(secondPath.length > 0){
					Arrays.sort(secondPath);
				}
				for(int j = secondPath.length-1;j > -1; j--){
					File file = secondPath[j];
					if(file.isDirectory()){
						for(File f:file.listFiles()){
							if(f.getName().endsWith(".edx")){
								// Returns the second-level folder that holds the .edx file, not
								// the file itself.
								return f.getParentFile();
							}
						}
					}
				}
			}
		}
		return null;
	}
	/**
	 * 获取需要压缩文件的个数
	 * @param root
	 * @return
	 */
	public static int getNeedZipFileCount(String root){
		int count = 0;
		File f = new File(root);
		Log.i("root", f.getAbsolutePath());
		if(f.exists() && f.isDirectory()){
			File[] paths = f.listFiles();
			if(paths == null){
				return count;
			}
			if(paths.length > 0){
				Arrays.sort(paths);
			}
			for(int i = paths.length-1; i > -1; i--){
				File[] secondPath = paths[i].listFiles();
				if(secondPath == null){
					continue;
				}else if(secondPath.length > 0){
					Arrays.sort(secondPath);
				}
				for(int j = secondPath.length-1;j > -1; j--){
					File file = secondPath[j];
					// Each second-level directory and each second-level .zip file adds one.
					if(file.isDirectory() || file.getName().endsWith(".zip")){
						count++;
					}
				}
			}
		}
		return count;
	}
	/**
	 * 获取文件夹下一个需要上传的ZIP文件
	 * @param root
	 * @return
	 */
	public static File getNeedUploadFile(String root){
		File f = new File(root);
		if(f.exists() && f.isDirectory()){
			File[] paths = f.listFiles();
			if(paths == null){
				return null;
			}
			if(paths.length > 0){
				Arrays.sort(paths);
			}
			for(int i = paths.length-1; i > -1; i--){
				File[] secondPath = paths[i].listFiles();
				if(secondPath == null){
					continue;
				}else if(secondPath.length > 0){
					Arrays.sort(secondPath);
				}
				for(int j = secondPath.length-1;j > -1; j--){
					File file = secondPath[j];
					// Returns the last-sorted second-level zip whose bare name differs from the
					// name GlobalStatus reports for the one-press upload; directories are skipped.
					if(file.isFile() && file.getName().endsWith(".zip") && !file.getName().equals(GlobalStatus.getInstance().getCurrentUploadFileForOnePress())){
						return file;
					}
				}
			}
		}
		return null;
	}
	/**
	 * 获取一键上传的文件
	 * @param root
	 * @return
	 */
	public static File getNeedUploadFileForOnePress(String root){
		File f = new File(root);
		if(f.exists() && f.isDirectory()){
			File[] paths = f.listFiles();
			if(paths == null){
				return null;
			}
			if(paths.length > 0){
				Arrays.sort(paths);
			}
			for(int i = paths.length-1; i > -1; i--){
				File[] secondPath = paths[i].listFiles();
				if(secondPath == null){
					continue;
				}else if(secondPath.length > 0){
					Arrays.sort(secondPath);
				}
				for(int j = secondPath.length-1;j > -1; j--){
					File file = secondPath[j];
					// Same scan as getNeedUploadFile, but this one skips the zip that GlobalStatus
					// names as the current upload.
					if(file.isFile() && file.getName().endsWith(".zip") && !file.getName().equals(GlobalStatus.getInstance().getCurrentUploadFile())){
						return file;
					}
				}
			}
		}
		return null;
	}
}
