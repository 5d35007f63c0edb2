/*
 * Runs the update in two dialogs: checkUpdateInfo shows the version notes, and confirming opens a
 * progress dialog and starts one thread running downloadApk. That thread posts progress and its
 * end result back to the activity's UI thread, where the dialog is dismissed and the apk installed
 * or a failure toast shown. The cancel flag is the only field written by the UI thread and read by
 * the download thread, hence volatile.
 */
package com.jalrevex.math.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrevex.math.R;
import com.jalrevex.math.module.VerInfo;
import com.jalrevex.math.widget.JYToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Offers the new version that the caller has put into VerInfo (version, info, url). On confirm the
 * apk at VerInfo.url is downloaded into the app's cache dir on a background thread, with a progress
 * dialog, and then handed to the package installer.
 */
public class UpdateManager {

    private static final String APK_MIME_TYPE = "application/vnd.android.package-archive";

    /**
     * Source of strings, the cache dir and the install intent; it may be a different context from
     * mActivity.
     */
    private Context mContext;

    /** Owner of the dialogs, and the thread the download reports back to. */
    private Activity mActivity;

    /**
     * Built anew by each showDownloadDialog and dismissed by the final post of downloadApk.
     */
    private AlertDialog mDownloadDialog;

    /**
     * This view and mProgressText belong to the latest download dialog; showProgress writes to
     * them only on the UI thread.
     */
    private ProgressBar mProgressBar;

    private TextView mProgressText;

    /** Set by the download dialog's cancel button; the download thread stops at its next read. */
    private volatile boolean mCancelled;

    public UpdateManager(Context context, Activity activity) {
        mContext = context;
        mActivity = activity;
    }

    public void checkUpdateInfo() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        // The title string takes VerInfo.version as its format argument.
        builder.setTitle(mContext.getString(R.string.update_title, VerInfo.version));
        builder.setMessage(VerInfo.info);
        builder.setPositiveButton(R.string.update_now, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                showDownloadDialog();
            }
        });
        // With a null listener the button only closes the dialog.
        builder.setNegativeButton(R.string.update_later, null);
        builder.create().show();
    }

    private void showDownloadDialog() {
        View view = LayoutInflater.from(mActivity).inflate(R.layout.dialog_update_progress, null);
        mProgressBar = view.findViewById(R.id.update_progress);
        mProgressText = view.findViewById(R.id.tv_update_progress);
        // Reset before each download, so an earlier cancel does not stop the new one.
        mCancelled = false;
        // Back and outside taps are ignored, so the cancel button is the one way out; pressing it
        // closes the dialog and sets the flag, which the loop checks before each read.
        mDownloadDialog = new AlertDialog.Builder(mActivity)
                .setTitle(R.string.update_downloading)
                .setView(view)
                .setCancelable(false)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mCancelled = true;
                    }
                })
                .create();
        mDownloadDialog.show();

        new Thread(new Runnable() {
            @Override
            public void run() {
                downloadApk();
            }
        }).start();
    }

    /**
     * Runs on the download thread. A non-200 answer, an I/O error or a cancel leaves no install.
     */
    private void downloadApk() {
        // The name carries the version, so a second download of the same version overwrites the
        // earlier file.
        final File apkFile = new File(mContext.getCacheDir(), "jalrevex_math_" + VerInfo.version + ".apk");
        boolean done = false;
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(VerInfo.url).openConnection();
            conn.setConnectTimeout(5 * 1000);
            // Any other status skips the copy, so done stays false and a failure toast follows.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                // -1 when the server sends no length; then no progress is posted.
                int length = conn.getContentLength();
                InputStream in = conn.getInputStream();
                FileOutputStream out = new FileOutputStream(apkFile);
                byte[] buffer = new byte[4096];
                int count = 0;
                int lastPercent = -1;
                int len;
                while (!mCancelled && (len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                    count += len;
                    // Posts only when the whole percent changes, computed in long arithmetic:
                    // 1,500,000 of 3,000,000 bytes gives 50.
                    if (length > 0 && count * 100L / length != lastPercent) {
                        lastPercent = (int) (count * 100L / length);
                        showProgress(lastPercent);
                    }
                }
                out.close();
                in.close();
                // A cancel set during the last read still counts as not done, so the written file
                // is never installed.
                done = !mCancelled;
            }
            conn.disconnect();
        } catch (IOException e) {
            e.printStackTrace();
        }

        final boolean success = done;
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mDownloadDialog.dismiss();
                // A cancel shows nothing; only a failure that was not cancelled gets the toast.
                if (success) {
                    installApk(apkFile);
                } else if (!mCancelled) {
                    JYToast.makeText(mContext, R.string.update_download_failed, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void showProgress(final int percent) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mProgressBar.setProgress(percent);
                mProgressText.setText(percent + "%");
            }
        });
    }

    private void installApk(File apkFile) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(apkFile), APK_MIME_TYPE);
        // Lets the installer start even when mContext is not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }
}
