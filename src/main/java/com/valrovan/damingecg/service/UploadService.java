/*
 * Runs uploads on one background thread that onStartCommand starts once and wakes on every later
 * start. Each loop of the thread calls uploadOnce, then waits on the thread's own lock. uploadOnce
 * sends every pending batch through uploadBatch and, only when no upload_task row is left, the
 * zipped leftovers through uploadHistory. onDestroy cancels the thread and may close the batch
 * channel from the main thread while the upload thread is using it, which is why sendingBatch and
 * uploadThread are volatile. Every long step checks isCancelled, so a round ends early once the
 * service is gone.
 */
package com.valrovan.damingecg.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;

import com.valrovan.damingecg.base.BaseApplication;
import com.valrovan.damingecg.ble.BatchUploadItem;
import com.valrovan.damingecg.ble.CompressTool;
import com.valrovan.damingecg.data.BatchUploadTaskInfo;
import com.valrovan.damingecg.data.UserData;
import com.valrovan.damingecg.global.Constant;
import com.valrovan.damingecg.manager.BatchUploadTaskManager;
import com.valrovan.damingecg.manager.LastUploadManager;
import com.valrovan.damingecg.manager.UploadTaskManager;
import com.valrovan.damingecg.utils.BatchFileNioClient;
import com.valrovan.damingecg.utils.FileNioClient;
import com.valrovan.damingecg.utils.OssFileUtil;
import com.valrovan.damingecg.utils.Program;
import com.valrovan.damingecg.utils.ZipFileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Uploads what DataStorageService stored, on a thread of its own, once a minute and on every
 * start: the minutes of upload_task in batches (ECG files to OSS, the rest to the upload server
 * in one batch), then, when no task is left, the leftover minute folders zipped by the hour.
 * What the server acknowledges is deleted. Nothing is sent without a network, nor off Wi-Fi when
 * the user's settings allow Wi-Fi only. A failed round sets "uploadFailed" in the
 * SharedPreferences "upload_llx" (a good one clears it) and is tried again on the next round.
 */
public class UploadService extends BaseService {

    /** Minutes of data sent in one batch. */
    private static final int MINUTES_PER_BATCH = 10;
    /**
     * The longest wait between rounds; a start command cuts it short.
     */
    private static final long UPLOAD_PERIOD = 60 * 1000L;

    private BatchUploadTaskManager batchUploadTaskManager;
    private UploadTaskManager uploadTaskManager;
    private LastUploadManager lastUploadManager;
    /**
     * One client for all batches, kept in a field so onDestroy can close its channel from the main
     * thread.
     */
    private final BatchFileNioClient batchFileNioClient = new BatchFileNioClient();
    /**
     * Written on the main thread and read on the upload thread through isCancelled.
     */
    private volatile UploadThread uploadThread;
    /** True while a batch is on the wire, so onDestroy knows there is a channel to close. */
    private volatile boolean sendingBatch = false;

    @Override
    public void onCreate() {
        super.onCreate();
        batchUploadTaskManager = new BatchUploadTaskManager(this, MINUTES_PER_BATCH);
        uploadTaskManager = new UploadTaskManager(this);
        lastUploadManager = new LastUploadManager(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            UserData data = (UserData) intent.getSerializableExtra("userData");
            if (data != null) {
                userData = data;
            }
            Constant constant = (Constant) intent.getSerializableExtra("constantData");
            if (constant != null) {
                Constant.setConstant(constant);
            }
        }
        // There is only ever one thread, so later starts wake it instead of running a second round
        // in parallel.
        if (uploadThread == null) {
            uploadThread = new UploadThread();
            uploadThread.start();
        } else {
            // If the thread is waiting it runs a round now; if a round is running, the next round
            // starts without the wait.
            uploadThread.wakeUp();
        }
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (uploadThread != null) {
            // Cancelling stops the loop. A round in progress sees it through isCancelled, which
            // also becomes true once uploadThread is null.
            uploadThread.cancel();
            uploadThread = null;
        }
        if (sendingBatch) {
            // sendingBatch is set by the upload thread around sendBatchData, so the channel is
            // closed here only while a batch is being sent.
            batchFileNioClient.closeChannel();
        }
        super.onDestroy();
    }

    /** Runs one upload round, then waits UPLOAD_PERIOD or until woken, until cancelled. */
    private class UploadThread extends Thread {
        /**
         * Written by cancel under the lock, but read without the lock by the loop test and by
         * isCancelled, hence volatile.
         */
        private volatile boolean cancelled = false;
        /**
         * Guarded by the thread's own lock. wakeUp sets it, so a wake that comes during a round is
         * not lost.
         */
        private boolean woken = false;

        @Override
        public void run() {
            while (!cancelled) {
                uploadOnce();
                synchronized (this) {
                    // Tested under the lock, so a wakeUp or cancel that came while the round ran
                    // skips the wait.
                    if (!woken && !cancelled) {
                        try {
                            // wait releases the lock so wakeUp and cancel can notify; it returns
                            // early on a notify, otherwise after UPLOAD_PERIOD.
                            wait(UPLOAD_PERIOD);
                        } catch (InterruptedException e) {
                            // An interrupt ends the thread for good, just as a cancel does.
                            return;
                        }
                    }
                    // Cleared after every wait, so one wakeUp gives exactly one extra round.
                    woken = false;
                }
            }
        }

        synchronized void wakeUp() {
            woken = true;
            notifyAll();
        }

        synchronized void cancel() {
            cancelled = true;
            notifyAll();
        }

        boolean isCancelled() {
            return cancelled;
        }
    }

    /**
     * One round for the current user. Nothing is tried without a user, without a network, or off
     * Wi-Fi when uploads are allowed on Wi-Fi only.
     */
    private void uploadOnce() {
        String uid = userData.myName;
        if (Program.isEmpty(uid)) {
            return;
        }
        int netType = BaseApplication.getNetworkType();
        // An early return leaves uploadFailed untouched, so a round skipped for lack of a network
        // neither sets nor clears the prompt.
        if (netType == BaseApplication.NW_TYPE_NONE
                || (isUploadWifiOnly() && netType != BaseApplication.NW_TYPE_WIFI)) {
            return;
        }
        // The wake lock is held for the whole round and released in finally, even when a step
        // throws.
        acquireWakeLock();
        boolean success = true;
        try {
            BatchUploadTaskInfo batch;
            // Takes batches one at a time until none is left, one fails, or the service is
            // cancelled. A failed batch keeps its row for the next round.
            while (success && !isCancelled()
                    && (batch = batchUploadTaskManager.fetchOneBatchUploadTaskByUser(uid)) != null) {
                success = uploadBatch(batch);
            }
            // Leftover folders are touched only when the user has no upload_task row left, so a
            // minute still waiting for its batch is not zipped as history.
            if (success && !isCancelled() && uploadTaskManager.fetchUploadTaskByUser(uid).isEmpty()) {
                success = uploadHistory(uid);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception counts as a failed round.
            success = false;
        } finally {
            releaseWarkLock();
        }
        // The flag tells of the latest round; BaseActivity clears it once it has shown it.
        if (!isCancelled()) {
            // A cancelled round leaves the flag as it was, since its outcome is not known.
            getSharedPreferences("upload_llx", Context.MODE_PRIVATE).edit()
                    .putBoolean("uploadFailed", !success).apply();
        }
    }

    private boolean isCancelled() {
        // Reads the field once; after onDestroy sets it to null, the round sees itself as
        // cancelled even before the loop test.
        UploadThread thread = uploadThread;
        return thread == null || thread.isCancelled();
    }

    /**
     * Sends one batch's files: each ECG file to OSS, the others together to the upload server.
     * On success the minute folders and the batch row are deleted.
     */
    private boolean uploadBatch(BatchUploadTaskInfo batch) throws Exception {
        OssFileUtil ossFileUtil = new OssFileUtil(this);
        // Every file of the batch's minutes, as CompressTool lists them from minuteDatas.
        List<File> files = CompressTool.getFileListByMinutes(batch.minuteDatas, batch.uid);
        List<BatchUploadItem> items = new ArrayList<BatchUploadItem>();
        for (File file : files) {
            // ECG files are picked out by the "ECG_" name prefix. Each is sent on its own, and the
            // batch stops at the first failed one.
            if (file.getName().startsWith(DataStorageService.TYPE_ECG + "_")) {
                if (!ossFileUtil.upload(Constant.getInstance().getOSS_BUCKETNAME(),
                        getServerPath(batch.uid) + "/" + file.getName(), file.getAbsolutePath())) {
                    return false;
                }
                // Sent: a retry of this batch does not send it again.
                file.delete();
            } else {
                // Other files are read whole into memory. A file whose read returns null is left
                // out of the batch.
                byte[] data = ossFileUtil.file2byte(file.getAbsolutePath());
                if (data != null) {
                    items.add(new BatchUploadItem(batch.uid, file.getName(), data, file.getAbsolutePath()));
                }
            }
        }
        // A batch made only of ECG files sends nothing here and goes straight to cleanup.
        if (!items.isEmpty()) {
            sendingBatch = true;
            boolean sent;
            try {
                sent = batchFileNioClient.sendBatchData(items);
            } finally {
                sendingBatch = false;
            }
            if (!sent) {
                return false;
            }
        }
        // minuteDatas is a comma-separated list. Empty parts, such as one after a trailing comma,
        // are skipped so no empty minute path is deleted.
        for (String minute : batch.minuteDatas.split(",")) {
            if (minute.length() > 0) {
                ZipFileUtil.deleteDirectory(Program.getDataPathByMinute(minute, batch.uid));
            }
        }
        // The row is deleted only after the folders, so any failure before this point keeps the
        // batch for a retry.
        batchUploadTaskManager.deleteBatchUploadTask(String.valueOf(batch.id), 0);
        lastUploadManager.setLastUpload(batch.uid, batch.minute);
        return true;
    }

    /**
     * Minute folders with no task left (kept from an earlier install or a lost task) are zipped,
     * an hour per round, and each zip is sent to the upload server and deleted once acknowledged.
     */
    private boolean uploadHistory(String uid) throws Exception {
        String root = Program.getSDLangLangDataPath() + File.separator + uid;
        // Packs the leftover minute folders under root into zips before any of them is sent.
        ZipFileUtil.zipFile(root, true);
        File zip;
        while (!isCancelled() && (zip = ZipFileUtil.getNeedUploadFile(root)) != null) {
            // The zip's name is published while it is sent, so the cleanup leaves that file alone;
            // the finally block clears the name even if the send throws.
            GlobalStatus.getInstance().setCurrentUploadFile(zip.getName());
            boolean sent;
            try {
                sent = new FileNioClient().sendData(getServerPath(uid), zip);
            } finally {
                GlobalStatus.getInstance().setCurrentUploadFile(null);
            }
            // A failed send keeps the zip on the card and ends the round as failed.
            if (!sent) {
                return false;
            }
            // Deleted only after sendData reports success, and only then does the loop go on to
            // the next zip.
            zip.delete();
        }
        return true;
    }

    /** The user's folder on the servers: the profile's uploadPath, when set, then the user. */
    private String getServerPath(String uid) {
        String uploadPath = userData.uploadPath;
        // An empty value and the text "null" both count as unset: an uploadPath of "ecg" with user
        // "u1" gives "ecg/u1", and an unset one gives "u1".
        if (Program.isEmpty(uploadPath) || "null".equals(uploadPath)) {
            return uid;
        }
        return uploadPath + "/" + uid;
    }
}
