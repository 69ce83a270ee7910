/*
 * Moves files between the device and an OSS object store through one `OSSClient`, and turns
 * gzip-packed numeric recordings into tab-separated text. The constructors pick the endpoint, and
 * the shared credential provider supplies the access key pair. `upload`, `isFileExist`,
 * `getObject` and `getObjectCSV` each make one blocking request. Both download methods derive the
 * local file path from the object key through `getLocalFileFileName`, which uses `getUserName` and
 * `getFileName`. The static helpers work only on strings or local files and need no client.
 */
package com.valrovan.damingecg.utils;

import android.content.Context;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSCredentialProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSPlainTextAKSKCredentialProvider;
import com.alibaba.sdk.android.oss.model.GetObjectRequest;
import com.alibaba.sdk.android.oss.model.GetObjectResult;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.valrovan.damingecg.global.Constant;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.zip.GZIPInputStream;

/**
 * Each instance owns one client bound to the endpoint chosen by its constructor, and every request
 * method on it runs synchronously on the calling thread.
 */
public class OssFileUtil {

    private OSS client;

    /**
     * Built from the access key and secret key in `Constant` during field initialization, so it
     * exists before either constructor body hands it to the client.
     */
    private OSSCredentialProvider credentialProvider = new OSSPlainTextAKSKCredentialProvider(Constant.getInstance().getOSS_ACCESSKEY(), Constant.getInstance().getOSS_SECRETKEY());

    private int DELIMITER = Integer.MAX_VALUE;

    /**
     * 初始化OssFileUtil类
     *
     * @param context 上下文
     */
    public OssFileUtil(Context context) {
        // The default endpoint from `Constant` is used; the image endpoint is reached only through
        // the two-argument constructor.
        client = new OSSClient(context, Constant.getInstance().getOSS_ENDPOINT(), credentialProvider);
    }

    public OssFileUtil(Context context, boolean b) {
        // The boolean's value is never read; calling this overload at all is what selects the
        // image endpoint.
        client = new OSSClient(context, Constant.getInstance().getOSS_IMAGE_ENDPOINT(), credentialProvider);
    }
    /**
     * 上传文件
     *
     * @param uploadKey    上传到服务器的名字
     * @param uploadFilePath 上传文件路径
     */
    public boolean upload(final String bucket, final String uploadKey,final String uploadFilePath) {
        // Stays null if `putObject` throws, so any client, service or file error is logged and
        // reported as false rather than propagated.
        PutObjectResult result = null;
        try {
            // 构造上传请求
            PutObjectRequest put = new PutObjectRequest(bucket, uploadKey, uploadFilePath);
            //同步上传
            result = client.putObject(put);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Success requires both a result and a non-null ETag in it.
        return result != null && result.getETag() != null;
    }
    /**
     * 根据key判断文件是否在服务器上
     */

    public boolean isFileExist(String key) {
        try {
            // The bucket is always the one from `Constant`, not a parameter, so a false result may
            // mean either that the object is missing or that the check itself failed with a client
            // or service error.
            return client.doesObjectExist(Constant.getInstance().getOSS_BUCKETNAME(), key);
        } catch (ClientException e) {
            e.printStackTrace();
        } catch (ServiceException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 单独下载服务器指定位置文件到手机SD卡的某个位置(目录更深，通过getParentFile获取目录)
     *
     * @param key          OSS上文件Url路径或者键值文件全名
     * @return
     */
    public boolean getObject(final String bucketName, String key) {

        boolean isSuccess = false;
        //获取Object请求
        GetObjectRequest get = new GetObjectRequest(bucketName, key);

        try {
            //发送同步请求
            GetObjectResult result = client.getObject(get);
            // Assumes the object is gzip-compressed; the body is decoded into text rows, not saved
            // as raw bytes.
            isSuccess = downloadToCSV(result, key);
        } catch (ClientException e) {
            e.printStackTrace();
        } catch (com.alibaba.sdk.android.oss.ServiceException e) {
            e.printStackTrace();
        }

        return isSuccess;
    }


    /**
     * 单独下载服务器指定位置文件到手机SD卡的某个位置(目录更深，通过getParentFile获取目录)
     *
     * @param key          OSS上文件Url路径或者键值文件全名
     * @return
     */
    public boolean getObjectCSV(final String bucketName, String key) {

        boolean isSuccess = false;
        //获取Object请求
        GetObjectRequest get = new GetObjectRequest(bucketName, key);

        try {
            //发送同步请求
            GetObjectResult result = client.getObject(get);
            // Unlike `getObject`, this copies the downloaded bytes to disk unchanged.
            isSuccess = downloadSave(result, key);
        } catch (ClientException e) {
            e.printStackTrace();
        } catch (com.alibaba.sdk.android.oss.ServiceException e) {
            e.printStackTrace();
        }
        return isSuccess;
    }

    public void getObjectByAsync(final String bucketName, String key) {
        GetObjectRequest get = new GetObjectRequest(bucketName, key);
    }

    private OSSCompletedCallback<GetObjectRequest, GetObjectResult> asyncCallback = new OSSCompletedCallback<GetObjectRequest, GetObjectResult>() {

        @Override
        public void onSuccess(GetObjectRequest request, GetObjectResult result) {
            // The failure callback does nothing, so only successful fetches produce a local file.
            downloadToCSV(result, request.getObjectKey());
        }

        @Override
        public void onFailure(GetObjectRequest request, ClientException clientExcepion, ServiceException serviceException) {
        }
    };

    /**
     * Decompresses the object body and writes one "time<TAB>value" line per 4-byte int, saving to
     * the path from `getLocalFileFileName`. Returns false on any `IOException`, including a body
     * that is not gzip, which fails in the `GZIPInputStream` constructor.
     */
    private boolean downloadToCSV(GetObjectResult result, String objectKey) {
        //获取输入流
        InputStream inputStream = result.getObjectContent();

        String fileName = getFileName(objectKey);
        if (fileName.endsWith(".edx")) {
            fileName = fileName.replace(".edx", ".csv");
        }
        // 如果要获得文件流还要先解压缩,解压缩完成后的数据流给它截取数据id(int型)--记录号(long型)
        String localFileName = getLocalFileFileName(objectKey);
        File storeFile = new File(localFileName);

        // `mkdir` creates only the last directory level; if a higher level is missing, creating
        // the output stream throws and the method returns false.
        if (!storeFile.getParentFile().exists()) {
            storeFile.getParentFile().mkdir();
        }
        GZIPInputStream gzipInputStream = null;
        BufferedInputStream bufferedInputStream = null;
        DataInputStream dataInputStream = null;
        FileOutputStream fileoutputStream = null;
        OutputStreamWriter outputStreamWriter = null;
        BufferedWriter bufferedWriter = null;
        try {
            gzipInputStream = new GZIPInputStream(inputStream);

            bufferedInputStream = new BufferedInputStream(gzipInputStream);

            dataInputStream = new DataInputStream(bufferedInputStream);

            fileoutputStream = new FileOutputStream(localFileName);

            outputStreamWriter = new OutputStreamWriter(fileoutputStream);

            bufferedWriter = new BufferedWriter(outputStreamWriter);

            // The decompressed stream is UploadValueEntryFile's: two marker ints, an 8-byte long
            // used as the first row's time, then 4-byte ints, one per row, all big-endian. Input
            // shorter than these 16 bytes throws EOFException here, and the outer catch returns
            // false after the output file has already been created.
            dataInputStream.readFully(new byte[8]);
            long time = dataInputStream.readLong();
            //设置一个标志,来判断数据什么时候读完,不能用空是否为空来判断,这样先出错,突然提示文件结束
            boolean isEnd = true;
            // Example: header long 1000 followed by ints 5 and 7 gives "1000\t5" then "1004\t7";
            // each row's time is the previous one plus 4. A trailing fragment of fewer than 4
            // bytes also raises `EOFException` and is dropped.
            while (isEnd) {
                try {
                    bufferedWriter.write(time + "\t" + dataInputStream.readInt() + "\n");
                    time = time + 4;
                } catch (EOFException e) {
                    // The end of data is detected only through `EOFException`, so the buffered
                    // rows must be flushed here before the loop stops.
                    bufferedWriter.flush();
                    isEnd = false;
                }
            }
            // The `finally` block still runs after this return, closing the streams.
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            // Writers are closed before readers; closing `bufferedWriter` already closes the
            // wrapped writer and file stream, so the later `close` calls on them repeat an earlier
            // close.
            if (bufferedWriter != null) {
                try {
                    bufferedWriter.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (outputStreamWriter != null) {
                try {
                    outputStreamWriter.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (fileoutputStream != null) {
                try {
                    fileoutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (dataInputStream != null) {
                try {
                    dataInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (bufferedInputStream != null) {
                try {
                    bufferedInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (gzipInputStream != null) {
                try {
                    gzipInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * @param filePath --原始的压缩文件全路径
     * @param localFile  未使用,解压结果固定写入 1.csv
     * @return 返回是否成功
     */
    public static boolean lldToCSV(String filePath, String localFile) {

        // Reads a local gzip file rather than a downloaded object, and, unlike `downloadToCSV`,
        // starts the row time from the very first 8 bytes with no skipped prefix.
        boolean isSuccess = false;

        File file = new File(filePath);


        FileInputStream fileInputStream = null;
        try {
            fileInputStream = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            // If the source file cannot be opened, this returns before any output file is created.
            return false;
        }
        // The output path is fixed, so each call overwrites the same `1.csv` under
        // `getSDLangLangPath()`.
        File storeFile = new File(Program.getSDLangLangPath() + File.separator + "1.csv");

        if (!storeFile.getParentFile().exists()) {
            storeFile.getParentFile().mkdir();
        }
        GZIPInputStream gzipInputStream = null;
        FileOutputStream fileoutputStream = null;
        OutputStreamWriter outputStreamWriter = null;
        BufferedWriter bufferedWriter = null;
        BufferedInputStream bufferedInputStream = null;
        DataInputStream dataInputStream = null;
        try {
            gzipInputStream = new GZIPInputStream(fileInputStream);

            bufferedInputStream = new BufferedInputStream(gzipInputStream);

            dataInputStream = new DataInputStream(bufferedInputStream);

            fileoutputStream = new FileOutputStream(Program.getSDLangLangPath() + File.separator + "1.csv");

            outputStreamWriter = new OutputStreamWriter(fileoutputStream);

            bufferedWriter = new BufferedWriter(outputStreamWriter);

            // Input shorter than 8 bytes throws `EOFException` here, which the outer catch turns
            // into false.
            long time = dataInputStream.readLong();
            //设置一个标志,来判断数据什么时候读完,不能用空是否为空来判断,这样先出错,突然提示文件结束
            boolean isEnd = true;
            while (isEnd) {
                try {
                    bufferedWriter.write(time + "\t" + dataInputStream.readInt() + "\n");
                    time = time + 4;
                } catch (EOFException e) {
                    bufferedWriter.flush();
                    isEnd = false;
                }
            }

            // Set only after the read loop ends through end of stream; any other `IOException`
            // leaves it false.
            isSuccess = true;
        } catch (IOException e) {
            e.printStackTrace();
            isSuccess = false;
        } finally {
            // 依次关闭所有流
            if (bufferedWriter != null) {
                try {
                    bufferedWriter.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (outputStreamWriter != null) {
                try {
                    outputStreamWriter.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (fileoutputStream != null) {
                try {
                    fileoutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (dataInputStream != null) {
                try {
                    dataInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (bufferedInputStream != null) {
                try {
                    bufferedInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (gzipInputStream != null) {
                try {
                    gzipInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return isSuccess;
    }


    /**
     * Streams the raw body to the derived local path with no decompression. The local name still
     * gets `.edx` replaced by `.csv`, because that replacement happens in `getLocalFileFileName`.
     */
    private boolean downloadSave(GetObjectResult result, String objectKey) {
        InputStream inputStream = result.getObjectContent();

        String fileName = getFileName(objectKey);
        if (fileName.endsWith(".edx")) {
            fileName = fileName.replace(".edx", ".csv");
        }
        String localFileName = getLocalFileFileName(objectKey);
        File storeFile = new File(localFileName);
        if (!storeFile.getParentFile().exists()) {
            storeFile.getParentFile().mkdir();
        }

        FileOutputStream fileoutputStream = null;
        try {
            fileoutputStream = new FileOutputStream(localFileName);
            byte[] b = new byte[1024];
            int len;
            // Copies in 1024-byte chunks until `read` returns -1, writing only the `len` bytes
            // actually filled in each pass.
            while ((len = inputStream.read(b)) != -1) {
                fileoutputStream.write(b, 0, len);
            }
            inputStream.close();
            // After this close on success, the `finally` block closes the same stream again.
            fileoutputStream.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fileoutputStream != null)
                try {
                    fileoutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }
        return false;
    }

    /**
     * 获取文件的名称
     *
     * @return
     */
    public static String getFileName(String mkey) {
        // `replaceAll` takes a regex, so the four-backslash literal matches one backslash; keys
        // with Windows separators are normalized before the last segment is taken.
        if (mkey.indexOf("\\") > -1) {
            mkey = mkey.replaceAll("\\\\", "/");
        }
        // Example: "a\\b\\c.edx" becomes "a/b/c.edx" and yields "c.edx". A key with no separator
        // returns whole, since `lastIndexOf` gives -1 and the substring starts at 0.
        return mkey.substring(mkey.lastIndexOf("/") + 1, mkey.length());
    }

    /**
     * 获取指定位置文件下载到手机SD卡位置处文件路径
     *
     * @param objectKey 传递过来的指定位置文件OSS服务器存储位置的Key
     * @return 返回一个存储在手机上指定路径的地址URL
     */
    public static String getLocalFileFileName(String objectKey) {

        // Example: key "bkt/u1/rec.edx" gives user "u1" and file "rec.edx", and therefore the path
        // "<data path>/u1/rec.csv".
        String userName = getUserName(objectKey);
        String localFileName = getFileName(objectKey);

        if (localFileName.endsWith(".edx")) {
            // `replace` swaps every occurrence of ".edx", not just the suffix, so "a.edx.edx"
            // becomes "a.csv.csv". Both branches build the path the same way.
            localFileName = localFileName.replace(".edx", ".csv");
            return Program.getSDLangLangDataPath() + File.separator + userName + "/" + localFileName;
        }
        return Program.getSDLangLangDataPath() + File.separator + userName + "/" + localFileName;
    }

    /**
     * 获取文件源，用户名
     *
     * @param mkey OSS上传文件刻录到OSS服务器上的Key
     * @return
     */
    public static String getUserName(String mkey) {
        // Collapses doubled slashes and drops empty and literal "null" segments. Example:
        // "bkt//null/u1/rec.edx" keeps the segments bkt, u1 and rec.edx, so the result is "u1",
        // the directory holding the file.
        String[] split = mkey.replaceAll("\\\\", "/").replaceAll("//", "/").split("/");
        StringBuffer stringBuffer = new StringBuffer();
        for (String aSplit : split) {
            if (aSplit != null && !"".equals(aSplit) && !"null".equals(aSplit)) {
                stringBuffer.append(aSplit).append("/");
            }
        }
        // Precondition: at least two non-empty segments. A one-segment key makes the index below
        // -1 and throws `ArrayIndexOutOfBoundsException`. A key with no kept segments leaves the
        // buffer empty, so `deleteCharAt(-1)` throws.
        String[] strings = stringBuffer.deleteCharAt(stringBuffer.lastIndexOf("/")).toString().split("/");
        return strings[strings.length - 2];
    }

    /**
     * 获取OSS 上文件的创建日期
     *
     * @param imageFileName 文件名
     * @return
     */
    public static String getUploadFileCreateDate(String imageFileName) {
        // The date digits must sit between the last "_" and the last "."; with no "_" the index is
        // -1 and the digits are taken from the start of the name.
        int index = imageFileName.lastIndexOf("_");
        String dateStr = imageFileName.substring(index + 1, imageFileName.lastIndexOf("."));
        StringBuffer sb = new StringBuffer();

        // Needs at least 12 digits laid out year, month, day, hour, minute. Example:
        // "x_123456789012.png" gives "1234-56-78 90:12". Shorter text, or a name without ".",
        // throws `StringIndexOutOfBoundsException`.
        sb.append(dateStr.substring(0, 4)).append("-").append(dateStr.substring(4, 6)).append("-")
                .append(dateStr.substring(6, 8)).append(" ").append(dateStr.substring(8, 10))
                .append(":").append(dateStr.substring(10, 12));
        return sb.toString();
    }

    /**
     * 将指定路径文件转化成byte数组
     *
     * @param filePath
     * @return
     */
    public byte[] file2byte(String filePath) {
        FileInputStream in;
        try {
            File file = new File(filePath);
            in = new FileInputStream(file);
            // Loads the whole file into memory in 1024-byte reads, so the array is as large as the
            // file.
            ByteArrayOutputStream out = new ByteArrayOutputStream();

            byte[] temp = new byte[1024];
            int size = 0;
            while ((size = in.read(temp)) != -1) {
                out.write(temp, 0, size); // 读取的内容，写到输出流
            }
            in.close();
            out.close();
            // 将输出流转化成字节数组，返回
            return out.toByteArray();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // A null return means the file was missing or a read failed; an existing empty file yields
        // an empty array, not null.
        return null;
    }



}
