/*
 * Builds every file path the app uses below one folder on external storage, appends text logs
 * there, and holds small byte helpers for decoding device packets. All methods are static and keep
 * no state. logToSDCard is synchronized on the class so that log appends from different threads do
 * not interleave.
 */
package com.valrovan.damingecg.utils;

import android.os.Environment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.regex.Pattern;

/**
 * SD-card paths, log files, string and byte helpers shared across the app.
 */
public class Program {

    /** Folder under the SD card root that holds all of the app's files. */
    public static final String LANGLANG_DIR = "LangLang";

    /**
     * The mobile rule of registering and of adding a family member: 1, a digit from 3 to 9 and 9
     * more digits.
     */
    private static final String REGEX_MOBILE = "^1[3-9]\\d{9}";

    /** The SD card (external storage) root. */
    public static String getSDPath() {
        // Environment.getExternalStorageDirectory gives the primary shared storage root, and the
        // path is built whether or not the card is mounted.
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /** The app folder on the SD card. */
    public static String getSDLangLangPath() {
        return getSDPath() + File.separator + LANGLANG_DIR;
    }

    /** Screenshots and saved images. */
    public static String getSDLangLangImagePath() {
        return getSDLangLangPath() + File.separator + "image";
    }

    /** Text logs written by logToSDCard and EventLogger. */
    public static String getSDLanglangLogPath() {
        return getSDLangLangPath() + File.separator + "log";
    }

    /** Health data, one folder per user below it. */
    public static String getSDLangLangDataPath() {
        return getSDLangLangPath() + File.separator + "data";
    }

    /**
     * Folder of one minute's data: data/uid/yyyyMMdd/yyyyMMddHHmm. The day folder is the first 8
     * characters of minuteData, or all of it when shorter.
     */
    public static String getDataPathByMinute(String minuteData, String uid) {
        // For a 12-character minuteData, the day folder is its first 8 characters, so all the
        // minutes of one day share a folder; a minuteData of 8 or fewer characters is used whole
        // at both levels.
        String day = minuteData.length() > 8 ? minuteData.substring(0, 8) : minuteData;
        return getSDLangLangDataPath() + File.separator + uid + File.separator + day
                + File.separator + minuteData;
    }

    /**
     * The minute's file for one data type, named as UploadFile.getName: dataType_minuteData.edx.
     */
    public static String getSDEDXPathByDataType(String dataType, String minuteData, String uid) {
        // For example, dataType "ecg" with minuteData M gives the file ecg_M.edx inside the minute
        // folder above.
        return getDataPathByMinute(minuteData, uid) + File.separator + dataType + "_" + minuteData
                + ".edx";
    }

    /**
     * Flat variant of getDataPathByMinute, without the day folder: data/uid/yyyyMMddHHmm.
     */
    public static String getDataPathByMinutes(String minuteData, String uid) {
        return getSDLangLangDataPath() + File.separator + uid + File.separator + minuteData;
    }

    /**
     * The minute's file for one data type in the flat folder of getDataPathByMinutes.
     */
    public static String getSDEDXPathByDataTypes(String dataType, String minuteData, String uid) {
        return getDataPathByMinutes(minuteData, uid) + File.separator + dataType + "_" + minuteData
                + ".edx";
    }

    /**
     * Appends content to fileName in the log folder, creating the folder if needed.
     */
    public static synchronized void logToSDCard(String content, String fileName) {
        File dir = new File(getSDLanglangLogPath());
        // mkdirs creates the whole chain, so the first log also creates the app folder. Its result
        // is not checked, so a failure shows up only as the IOException that writerFile prints.
        if (!dir.exists()) {
            dir.mkdirs();
        }
        writerFile(getSDLanglangLogPath() + File.separator + fileName, content);
    }

    /**
     * Appends content to the file at filePath. Failures are only printed.
     */
    public static void writerFile(String filePath, String content) {
        FileWriter writer = null;
        try {
            // The true argument opens the file in append mode, so each call adds to the end and an
            // existing file is never truncated.
            writer = new FileWriter(filePath, true);
            writer.write(content);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /** True for null or "". */
    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    /** True for an 11-digit mainland mobile number, such as "13912345678". */
    public static boolean checkMobile(String mobile) {
        // matches needs the whole string to fit, so a 12-digit number fails; the pattern is
        // compiled anew on every call.
        return Pattern.compile(REGEX_MOBILE).matcher(mobile).matches();
    }

    /** The byte read as unsigned, 0..255. */
    public static int convertByteToUnsignedInt(byte b) {
        // Masking with 0xFF undoes sign extension, so byte -1 becomes 255 instead of -1.
        return b & 0xFF;
    }

    /** The byte read as unsigned, 0..255; 0x80 gives 128. */
    public static int byteToInt(byte b) {
        return convertByteToUnsignedInt(b);
    }

    /** Two bytes as an unsigned big-endian 16-bit value, 0..65535. */
    public static int bytesToInt(byte high, byte low) {
        // For example, high 0x01 and low 0x2C give 256 + 44 = 300.
        return ((high & 0xFF) << 8) | (low & 0xFF);
    }

    /**
     * Low byte of the sum of every byte but the last, which is where the packet carries its
     * checksum.
     */
    public static byte getCheckSum(byte[] data) {
        int sum = 0;
        for (int i = 0; i < data.length - 1; i++) {
            // Bytes are added as signed values, but the low 8 bits of the sum are the same as with
            // unsigned adding; an array of length 0 or 1 gives 0.
            sum += data[i];
        }
        return (byte) sum;
    }

    /*
     * The patch sends 12 samples of 6 bits (0..63) in 9 bytes: every 4 samples s0..s3 are packed
     * most significant bit first into 3 bytes a, b, c:
     *   a = s0 << 2 | s1 >> 4
     *   b = (s1 & 0x0F) << 4 | s2 >> 2
     *   c = (s2 & 0x03) << 6 | s3
     * The four restorers below undo this, one sample each, and return it with the top two bits 0.
     */

    /** s0: the top 6 bits of a (bits 7..2, starting at 0x80). */
    public static byte restore0x80(byte a) {
        // The 0xFF mask before the shift keeps the top bits from filling with ones, so a = 0xFC
        // gives 63.
        return (byte) ((a & 0xFF) >> 2);
    }

    /** s1: the low 2 bits of a (mask 0x03) above the top 4 bits of b. */
    public static byte restore0x03(byte a, byte b) {
        // Traced example: samples 63, 0, 63, 0 pack to a = 0xFC, b = 0x0F, c = 0xC0, and this
        // returns (0 << 4) | (0x0F >> 4) = 0.
        return (byte) (((a & 0x03) << 4) | ((b & 0xFF) >> 4));
    }

    /** s2: the low 4 bits of b (bits 3..0, starting at 0x08) above the top 2 bits of c. */
    public static byte restore0x08(byte b, byte c) {
        // With the same example, (0x0F << 2) | (0xC0 >> 6) = 60 + 3 = 63.
        return (byte) (((b & 0x0F) << 2) | ((c & 0xFF) >> 6));
    }

    /** s3: the low 6 bits of c (mask 0x3F). */
    public static byte restore0x3F(byte c) {
        return (byte) (c & 0x3F);
    }
}
