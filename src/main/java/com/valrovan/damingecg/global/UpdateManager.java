/*
 * Runs an app update in three steps. showDownloadDialog opens the dialog and starts a worker
 * thread, the thread streams the APK into the cache directory, and it posts DOWN_OVER or DOWN_FAIL
 * to a handler. The handler closes the dialog and then either starts the installer or shows a
 * failure toast. interceptFlag is the only state the dialog's cancel listener and the thread
 * share. A cancelled download deletes its file and posts nothing.
 */
package com.valrovan.damingecg.global;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.FileProvider;

import com.valrovan.damingecg.R;
import com.valrovan.damingecg.base.BaseApplication;
import com.valrovan.damingecg.dialog.UpdateVersionDialog;
import com.valrovan.damingecg.utils.UIUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the version the server names (userData.version) from the app server's
 * "download/damingecg-<version>.apk" while UpdateVersionDialog shows, then hands the file to the
 * system installer, which asks the user to install it.
 */
public class UpdateManager {

    /**
     * Message codes that the worker thread sends to mHandler, which acts on no other value.
     */
    private static final int DOWN_OVER = 1;
    private static final int DOWN_FAIL = 2;
    /** Authority of the FileProvider that shares the download (xml/update_paths). */
    private static final String AUTHORITY_SUFFIX = ".fileprovider";

    /** Set to stop a download under way; the caller clears it before showDownloadDialog. */
    public boolean interceptFlag = false;

    private Context mContext;
    private UpdateVersionDialog downloadDialog;
    private File apkFile;

    /**
     * The no-argument Handler constructor binds to the Looper of the thread that creates this
     * UpdateManager. That thread must have a Looper, and every message runs there.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The dialog is closed first for either outcome; the isShowing check covers a dialog
            // the user has already cancelled.
            if (downloadDialog != null && downloadDialog.isShowing()) {
                downloadDialog.dismiss();
            }
            if (msg.what == DOWN_OVER) {
                installApk();
            } else if (msg.what == DOWN_FAIL) {
                UIUtil.setToast(mContext, mContext.getString(R.string.download_fail));
            }
        }
    };

    public UpdateManager(Context context) {
        mContext = context;
    }

    /**
     * Shows the download dialog and starts the download. A required update (versionMark "1")
     * cannot be cancelled; otherwise cancelling the dialog stops the download.
     */
    public void showDownloadDialog() {
        downloadDialog = new UpdateVersionDialog(mContext);
        // Any versionMark other than "1", including null, leaves the dialog cancellable, because
        // equals is called on the literal.
        downloadDialog.setCancelable(!"1".equals(BaseApplication.userData.versionMark));
        downloadDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                interceptFlag = true;
            }
        });
        downloadDialog.show();
        // The download starts after show on its own thread, so this method returns at once.
        downloadApk();
    }

    private void downloadApk() {
        final String name = "damingecg-" + BaseApplication.userData.version + ".apk";
        final String url = Constant.getInstance().getRequestUrl() + "download/" + name;
        // The file goes into the update folder under the cache directory; mkdirs does nothing when
        // the folder already exists.
        File dir = new File(mContext.getCacheDir(), "update");
        dir.mkdirs();
        apkFile = new File(dir, name);
        new Thread() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                try {
                    conn = (HttpURLConnection) new URL(url).openConnection();
                    // Ten seconds for connecting and ten for each read. A timeout throws into the
                    // catch, which deletes the file and posts DOWN_FAIL.
                    conn.setConnectTimeout(10 * 1000);
                    conn.setReadTimeout(10 * 1000);
                    // Any status but 200 fails before the output file is opened, so nothing is
                    // written.
                    if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        mHandler.sendEmptyMessage(DOWN_FAIL);
                        return;
                    }
                    InputStream in = conn.getInputStream();
                    OutputStream out = new FileOutputStream(apkFile);
                    byte[] buf = new byte[4096];
                    int n;
                    try {
                        // The flag is checked before every 4 KB read, so a cancel stops the copy
                        // within one read. read returns -1 at the end of the stream, which ends
                        // the loop.
                        while (!interceptFlag && (n = in.read(buf)) > 0) {
                            out.write(buf, 0, n);
                        }
                    } finally {
                        // Both streams close even when a read or write throws, and the exception
                        // still reaches the outer catch.
                        out.close();
                        in.close();
                    }
                    if (interceptFlag) {
                        // Cancelled: a part file is no version to install.
                        apkFile.delete();
                    } else {
                        mHandler.sendEmptyMessage(DOWN_OVER);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Removes any part already written, so no partial file stays in the cache.
                    apkFile.delete();
                    mHandler.sendEmptyMessage(DOWN_FAIL);
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        }.start();
    }

    /** Opens the installer on the downloaded file, shared read-only through the FileProvider. */
    private void installApk() {
        // The authority is the package name plus .fileprovider. The URI can be built only when
        // that provider shares the update folder.
        Uri uri = FileProvider.getUriForFile(mContext, mContext.getPackageName() + AUTHORITY_SUFFIX, apkFile);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // NEW_TASK lets a context that is not an activity start the installer, and the read grant
        // lets the installer open the content URI.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        mContext.startActivity(intent);
    }
}
