// Stand-in for the app's HTTPS server: a user's latest steps, posture, falls and ECG of one day,
// read from the upload stand-ins (stubs.upload.FileServer, stubs.upload.OssServer) when they run
// in this JVM.
package stubs.server;

import com.valrovan.damingecg.global.Constant;

import stubs.upload.FileServer;
import stubs.upload.OssServer;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * What the app's UploadService sent of one user's day, as DataStorageService writes it:
 * "userName/StepCalories_yyyyMMddHHmm.edx" (records of time, steps, calories),
 * "userName/Posture_...", "userName/TumbleData_..." to the upload server and
 * "userName/ECG_..." to the object store, all gzip.
 */
class LiveData {

    /** The step count of the latest record, or 0. */
    int steps;
    /** The latest posture code (20 standing, 21 sitting, 23 to 27 lying), or -1 when none came. */
    int posture = -1;
    /** Falls recorded. */
    int falls;
    /** The ECG samples of the latest minute uploaded, in the order the patch sent them. */
    final List<Integer> ecg = new ArrayList<Integer>();

    private long stepsTime = -1;
    private String postureMinute = "";
    private String ecgMinute = "";

    /** What userName uploaded on day ("yyyyMMdd"); empty when no upload stand-in runs in this JVM. */
    static LiveData of(String userName, String day) {
        LiveData data = new LiveData();
        FileServer files = FileServer.running();
        if (files != null) {
            for (Map.Entry<String, byte[]> file : files.getFiles().entrySet()) {
                data.read(file.getKey(), userName + "/", day, file.getValue());
            }
        }
        OssServer objects = OssServer.running();
        if (objects != null) {
            String bucket = Constant.getInstance().getOSS_BUCKETNAME() + "/";
            for (Map.Entry<String, byte[]> object : objects.getObjects().entrySet()) {
                if (object.getKey().startsWith(bucket)) {
                    data.read(object.getKey().substring(bucket.length()), userName + "/", day, object.getValue());
                }
            }
        }
        return data;
    }

    /** Takes in one stored file, if it is one of the user's files of the day. */
    private void read(String key, String folder, String day, byte[] gz) {
        if (!key.startsWith(folder) || !key.endsWith(".edx")) {
            return;
        }
        String name = key.substring(folder.length(), key.length() - 4);
        int cut = name.lastIndexOf('_');
        if (cut < 0 || !name.startsWith(day, cut + 1)) {
            return;
        }
        String type = name.substring(0, cut);
        String minute = name.substring(cut + 1);
        try {
            DataInputStream in = new DataInputStream(new GZIPInputStream(new ByteArrayInputStream(gz)));
            if ("StepCalories".equals(type)) {
                readSteps(in);
            } else if ("TumbleData".equals(type)) {
                readFalls(in);
            } else if ("Posture".equals(type) && minute.compareTo(postureMinute) > 0) {
                List<Integer> values = readValues(in);
                if (!values.isEmpty()) {
                    posture = values.get(values.size() - 1);
                    postureMinute = minute;
                }
            } else if ("ECG".equals(type) && minute.compareTo(ecgMinute) > 0) {
                List<Integer> values = readValues(in);
                if (!values.isEmpty()) {
                    ecg.clear();
                    ecg.addAll(values);
                    ecgMinute = minute;
                }
            }
        } catch (IOException e) {
            // A file that is not what the app writes is left out.
        }
    }

    /** Records of time (long), steps and calories (ints). */
    private void readSteps(DataInputStream in) throws IOException {
        try {
            while (true) {
                long time = in.readLong();
                int count = in.readInt();
                in.readInt();
                if (time >= stepsTime) {
                    stepsTime = time;
                    steps = count;
                }
            }
        } catch (EOFException end) {
            // all read
        }
    }

    /** Records of time (long), 1 and the two limits (ints), one a fall. */
    private void readFalls(DataInputStream in) throws IOException {
        try {
            while (true) {
                in.readLong();
                in.readInt();
                in.readInt();
                in.readInt();
                falls++;
            }
        } catch (EOFException end) {
            // all read
        }
    }

    /** A header of two ints and the minute's start (long), then one int a value. */
    private static List<Integer> readValues(DataInputStream in) throws IOException {
        List<Integer> values = new ArrayList<Integer>();
        in.readInt();
        in.readInt();
        in.readLong();
        try {
            while (true) {
                values.add(in.readInt());
            }
        } catch (EOFException end) {
            // all read
        }
        return values;
    }
}
