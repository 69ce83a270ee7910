/*
 * Runs the real storage and upload services under Robolectric. storeSomeData feeds
 * DataStorageService broadcast live values, then reads and backdates the upload tasks it left in
 * the upload database. startUpload then runs UploadService against a local FileServer and
 * OssServer. Outcomes are checked by polling the task tables, the files the servers received and
 * the "upload_llx" preferences for up to 20 seconds, because sending runs off the test thread.
 * ShadowInetAddresses is installed so the OSS client treats the local host as a name rather than a
 * numeric address.
 */
package com.valrovan.damingecg.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;

import com.valrovan.damingecg.TestServers;
import com.valrovan.damingecg.data.UserData;
import com.valrovan.damingecg.db.UploadInfoDBOpenHelper;
import com.valrovan.damingecg.global.Constant;
import com.valrovan.damingecg.global.SettingInfo;
import com.valrovan.damingecg.manager.WarningHteManager;
import com.valrovan.damingecg.shadows.ShadowInetAddresses;
import com.valrovan.damingecg.utils.BatchFileNioClientHandler;
import com.valrovan.damingecg.utils.DateUtilSDF;
import com.valrovan.damingecg.utils.OssFileUtil;
import com.valrovan.damingecg.utils.Program;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import stubs.upload.FileServer;
import stubs.upload.OssServer;

/**
 * J11: live values in through DataStorageService, stored per minute, then sent by UploadService to
 * the stand-in upload server (batches) and object store (ECG); and the paths where nothing may
 * leave the phone: the server refusing, and Wi-Fi-only settings on a mobile network.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowInetAddresses.class)
public class UploadJobTest {

    /**
     * The same name goes into the service intents, the minute folders and the keys the servers
     * store files under.
     */
    private static final String USER = "tester";

    private Application app;
    private FileServer fileServer;
    private OssServer ossServer;
    /**
     * The controller is kept so tearDown can destroy the service. It stays null in tests that
     * never start the upload.
     */
    private ServiceController<UploadService> uploadService;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Wi-Fi is the default network, so upload is allowed unless a test changes it.
        TestServers.setNetwork(ConnectivityManager.TYPE_WIFI);
        fileServer = new FileServer();
        fileServer.start();
        ossServer = new OssServer();
        ossServer.start();
    }

    @After
    public void tearDown() {
        if (uploadService != null) {
            uploadService.destroy();
        }
        fileServer.stop();
        ossServer.stop();
    }

    @Test
    public void storedMinutesReachTheServersAndTheTasksAreCleared() throws Exception {
        List<String> minutes = storeSomeData();
        File minuteDir = new File(Program.getDataPathByMinute(minutes.get(0), USER));
        // Checking the stored file first shows that storage worked before any upload is judged.
        assertTrue(new File(minuteDir, "HeartRate_" + minutes.get(0) + ".edx").exists());

        startUpload();
        waitFor(new Condition() {
            public boolean met() {
                // Upload counts as done only when both task tables are empty.
                return count("upload_task") == 0 && count("batch_upload_task") == 0;
            }
        });

        String minute = minutes.get(minutes.size() - 1);
        assertNotNull(fileServer.getFile(USER + "/HeartRate_" + minute + ".edx"));
        assertNotNull(fileServer.getFile(USER + "/StepCalories_" + minute + ".edx"));
        assertNotNull(fileServer.getFile(USER + "/Posture_" + minute + ".edx"));
        // 72 passed the upper limit of 71: one warning, kept and sent.
        assertEquals(1, new WarningHteManager(app).getWarningCount(new Date(), USER));
        // The warning file's name carries more after this prefix, so only the list of keys is
        // searched.
        assertTrue(fileServer.getFiles().keySet().toString().contains(USER + "/HteWarning_"));
        String ecgKey = USER + "/ECG_" + minute + ".edx";
        // ECG goes to the object store under the configured bucket, not to the file server.
        assertNotNull(ossServer.getObject(Constant.getInstance().getOSS_BUCKETNAME(), ecgKey));
        // A minute's folder is deleted once its data has been sent.
        assertFalse(new File(Program.getDataPathByMinute(minute, USER)).exists());
        assertFalse(app.getSharedPreferences("upload_llx", Context.MODE_PRIVATE).getBoolean("uploadFailed", false));

        // The ECG object comes back as "time<TAB>sample" rows from the minute's start, 4 ms apart.
        assertTrue(new OssFileUtil(app).getObject(Constant.getInstance().getOSS_BUCKETNAME(), ecgKey));
        // getObject downloads the object to a local file whose name is derived from the key.
        BufferedReader reader = new BufferedReader(new FileReader(OssFileUtil.getLocalFileFileName(ecgKey)));
        String[] first = reader.readLine().split("\t");
        String[] second = reader.readLine().split("\t");
        reader.close();
        // The minute is in yyyyMMddHHmm form, so adding "00" seconds makes the first row's time
        // the minute's start in milliseconds.
        assertEquals(DateUtilSDF.parse(minute + "00", "yyyyMMddHHmmss").getTime(),
                Long.parseLong(first[0]));
        // Rows 4 ms apart mean the 250 samples of one broadcast cover one second.
        assertEquals(Long.parseLong(first[0]) + 4, Long.parseLong(second[0]));
        // The first sample is ecg[0], which is 100.
        assertEquals("100", first[1]);
    }

    @Test
    public void aRefusingServerKeepsTheDataAndFlagsTheFailure() throws Exception {
        fileServer.setRefuse(true);
        List<String> minutes = storeSomeData();

        startUpload();
        waitFor(new Condition() {
            public boolean met() {
                return app.getSharedPreferences("upload_llx", Context.MODE_PRIVATE).getBoolean("uploadFailed", false);
            }
        });

        assertTrue(fileServer.getFiles().isEmpty());
        // The batch task stays in its table so it can be sent later.
        assertEquals(1, count("batch_upload_task"));
        // The minute's folder is kept, since nothing reached the server.
        assertTrue(new File(Program.getDataPathByMinute(minutes.get(0), USER)).isDirectory());
    }

    @Test
    public void wifiOnlySendsNothingOnAMobileNetwork() throws Exception {
        // With the upload network setting at 1 and a mobile network, the service must not send
        // anything.
        new SettingInfo(app, USER).setUploadNetwork(1);
        TestServers.setNetwork(ConnectivityManager.TYPE_MOBILE);
        List<String> minutes = storeSomeData();

        startUpload();
        // There is no state change to wait for when nothing should happen, so two fixed seconds
        // give the service time to send by mistake.
        Thread.sleep(2000);

        assertTrue(fileServer.getFiles().isEmpty());
        assertTrue(ossServer.getObjects().isEmpty());
        // Every stored minute still has its upload task.
        assertEquals(minutes.size(), count("upload_task"));
        // Holding back on a mobile network is not marked as a failed upload.
        assertFalse(app.getSharedPreferences("upload_llx", Context.MODE_PRIVATE).getBoolean("uploadFailed", false));
    }

    @Test
    public void leftoverFoldersThatCannotBeZippedLeaveNoZipToSend() throws Exception {
        // Two folders of one hour holding the same file name: the zip fails at the second one.
        for (String minute : new String[]{"202001010510", "202001010511"}) {
            File dir = new File(Program.getDataPathByMinute(minute, USER));
            assertTrue(dir.mkdirs());
            assertTrue(new File(dir, "HeartRate.edx").createNewFile());
        }

        startUpload();
        waitFor(new Condition() {
            public boolean met() {
                // The check is contains, not a true value: either value shows the service has
                // finished its attempt.
                return app.getSharedPreferences("upload_llx", Context.MODE_PRIVATE).contains("uploadFailed");
            }
        });

        assertTrue(fileServer.getFiles().isEmpty());
        // The folder that could not be zipped is left in place.
        assertTrue(new File(Program.getDataPathByMinute("202001010510", USER)).isDirectory());
    }

    @Test
    public void aFileNameOfMultiByteCharactersArrivesWhole() throws Exception {
        // The test connects straight to the file server's port, without UploadService, to test the
        // handler's framing alone.
        SocketChannel channel = SocketChannel.open(new InetSocketAddress(InetAddress.getLoopbackAddress(), Constant.FILE_SERVER_PORT));
        BatchFileNioClientHandler handler = new BatchFileNioClientHandler();
        handler.sendData(channel, "用户", "心电.edx", new byte[]{1, 2, 3});

        // The server's reply must be SUCCESS, and the bytes must be stored under the user and file
        // name joined by a slash.
        assertEquals(FileServer.SUCCESS, handler.receiveData(channel));
        assertArrayEquals(new byte[]{1, 2, 3}, fileServer.getFile("用户/心电.edx"));
    }

    /**
     * Runs DataStorageService over a few broadcasts of each live value, stops it so the minute is
     * stored, and ages the upload tasks past BatchUploadTaskManager's ten minutes. Returns the
     * stored minutes.
     */
    private List<String> storeSomeData() {
        ServiceController<DataStorageService> storage = Robolectric.buildService(DataStorageService.class, startIntent(DataStorageService.class));
        // create and startCommand run the service as it would start. No setup is needed because
        // the values arrive by broadcast.
        storage.create().startCommand(0, 1);
        int[] ecg = new int[250];
        for (int i = 0; i < ecg.length; i++) {
            // The samples run 100 to 349, so the first value read back from the object store is
            // 100.
            ecg[i] = 100 + i;
        }
        for (int second = 0; second < 3; second++) {
            // Heart values 70, 71 and 72: only the third one is above the limit of 71.
            app.sendBroadcast(new Intent("com.valrovan.damingecg.UPDATE_HEART_FROM_SERVICE").putExtra("heart", 70 + second));
            app.sendBroadcast(new Intent("ACTION_ECG_DATA_AVAILABLE").putExtra("ECGData", ecg));
            app.sendBroadcast(new Intent("ACTION_UPDATE_STEP_AND_CALORIES").putExtra("currentStep", 10 + second).putExtra("currentCal", 1));
            app.sendBroadcast(new Intent("ACTION_POSTURE_DATA_AVAILABLE").putExtra("POSTURE_DATA", new int[]{20, 1}));
            // Idling the main looper delivers this second's broadcasts before the next ones are
            // sent.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Destroying the service stores the minute it has been collecting.
        storage.destroy();

        List<String> minutes = new ArrayList<String>();
        SQLiteDatabase db = new UploadInfoDBOpenHelper(app).getWritableDatabase();
        // Subtracting 11 minutes puts every task past the ten-minute age, so UploadService picks
        // them up at once.
        db.execSQL("update upload_task set crt_datetime = datetime(crt_datetime, '-11 minutes')");
        // Ordering by _id puts the first minute stored first and the last one last.
        Cursor cursor = db.rawQuery("select minute_data from upload_task order by _id", null);
        while (cursor.moveToNext()) {
            minutes.add(cursor.getString(0));
        }
        cursor.close();
        db.close();
        assertFalse(minutes.isEmpty());
        return minutes;
    }

    private void startUpload() {
        uploadService = Robolectric.buildService(UploadService.class, startIntent(UploadService.class));
        uploadService.create().startCommand(0, 1);
    }

    private Intent startIntent(Class<?> service) {
        UserData userData = new UserData();
        userData.myName = USER;
        userData.accountCode = "10001";
        // A limit of 71 makes the third heart broadcast, 72, the only one that raises a warning.
        userData.limitHeartUp = 71;
        return new Intent(app, service).putExtra("userData", userData).putExtra("constantData", Constant.getInstance());
    }

    private int count(String table) {
        SQLiteDatabase db = new UploadInfoDBOpenHelper(app).getWritableDatabase();
        // The table name is joined into the SQL. Only the test's own table names are passed in.
        Cursor cursor = db.rawQuery("select count(*) from " + table, null);
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        db.close();
        return count;
    }

    private interface Condition {
        boolean met();
    }

    private static void waitFor(Condition condition) throws InterruptedException {
        // After 20 seconds, assertTrue fails the test with "timed out" instead of letting it spin
        // forever.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.met()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(100);
        }
    }
}
