// Stand-in for the app's HTTPS server: the heart data a user uploaded, read from the upload file
// server's stand-in (stubs.upload.FileServer) when both run in this JVM.
package stubs.server;

import stubs.upload.FileServer;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.GZIPInputStream;

/**
 * One user's heart rates and heart-rate warnings of one day, from the minute files the app's
 * UploadService sends in batches ("userName/HeartRate_yyyyMMddHHmm.edx",
 * "userName/HteWarning_yyyyMMddHHmm.edx", gzip, as data.UploadValueEntryFile writes them).
 */
class HeartData {

    /** Rates per minute ("yyyyMMddHHmm"), in the order the patch sent them; minutes in time order. */
    final TreeMap<String, List<Integer>> rates = new TreeMap<String, List<Integer>>();
    /** Warnings by time (epoch milliseconds): {rate, lower limit, upper limit}. */
    final TreeMap<Long, int[]> warnings = new TreeMap<Long, int[]>();

    /** What userName uploaded on day ("yyyyMMdd"); empty when no upload server runs in this JVM. */
    static HeartData of(String userName, String day) {
        HeartData data = new HeartData();
        FileServer files = FileServer.running();
        if (files == null) {
            return data;
        }
        String rates = userName + "/HeartRate_" + day;
        String warnings = userName + "/HteWarning_" + day;
        for (Map.Entry<String, byte[]> file : files.getFiles().entrySet()) {
            String key = file.getKey();
            try {
                if (key.startsWith(rates) && key.endsWith(".edx")) {
                    data.readRates(key.substring(userName.length() + 11, key.length() - 4), file.getValue());
                } else if (key.startsWith(warnings) && key.endsWith(".edx")) {
                    data.readWarnings(file.getValue());
                }
            } catch (IOException e) {
                // A file that is not what the app writes is left out.
            }
        }
        return data;
    }

    /** A header of two ints and the minute's start (long), then one int a rate. */
    private void readRates(String minute, byte[] gz) throws IOException {
        DataInputStream in = open(gz);
        in.readInt();
        in.readInt();
        in.readLong();
        List<Integer> list = new ArrayList<Integer>();
        try {
            while (true) {
                list.add(in.readInt());
            }
        } catch (EOFException end) {
            // all read
        }
        if (!list.isEmpty()) {
            rates.put(minute, list);
        }
    }

    /** Records of time (long), rate, lower limit and upper limit (ints). */
    private void readWarnings(byte[] gz) throws IOException {
        DataInputStream in = open(gz);
        try {
            while (true) {
                long time = in.readLong();
                warnings.put(time, new int[]{in.readInt(), in.readInt(), in.readInt()});
            }
        } catch (EOFException end) {
            // all read
        }
    }

    private static DataInputStream open(byte[] gz) throws IOException {
        return new DataInputStream(new GZIPInputStream(new ByteArrayInputStream(gz)));
    }

    boolean isEmpty() {
        return rates.isEmpty() && warnings.isEmpty();
    }

    /** Whether a warning was a rate above its upper limit (else below the lower one). */
    static boolean isFast(int[] warning) {
        return warning[2] > 0 && warning[0] > warning[2];
    }
}
