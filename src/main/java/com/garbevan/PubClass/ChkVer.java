/*
 * Asks the user to confirm an update, then downloads a fixed APK into the public Downloads folder
 * and opens the system installer on it. The caller builds ChkVer with a Context and calls
 * dialogAskUpdate, and only the positive button starts a connDlAndInstall task. That task shows a
 * horizontal progress dialog, streams the HTTP body to disk in the background while publishing
 * kilobyte counts, and on success starts a view intent for the saved file and finishes the calling
 * activity. The download and the installer launch share the file path held by the task.
 */
package com.garbevan.PubClass;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;

import androidx.core.content.FileProvider;

import com.garbevan.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ChkVer {
    // 詢問是否更新, 下載新版本並開啟安裝
    private Context mContext;
    private static String D_URL_APK = "https://downloads.example/shop/StoreHM.apk";

    /**
     * Runs once per update. It takes no input, publishes pairs of kilobyte counts, and its Boolean
     * result decides whether the installer is launched.
     */
    private class connDlAndInstall extends AsyncTask<Void, Integer, Boolean> {
        private ProgressDialog progress;
        /**
         * Set by the dialog's cancel button on the UI thread and checked by the download loop
         * before each chunk is written.
         */
        private boolean isStopDownload;
        private String savePathFile;

        public connDlAndInstall() {
            isStopDownload = false;
            // The file name is fixed, so each download overwrites the previous one at the same
            // path that onPostExecute later opens.
            savePathFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "StoreHM.apk").getPath();

            progress = new ProgressDialog(mContext);
            progress.setTitle(R.string.sysprompt);
            progress.setMessage("资料传输中. . .");
            progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progress.setProgressNumberFormat("%d KB / %d KB");
            // Back and outside touches do nothing, so the negative button is the only way to stop
            // the download.
            progress.setCancelable(false);
            progress.setButton(ProgressDialog.BUTTON_NEGATIVE, mContext.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    isStopDownload = true;
                    dialog.dismiss();
                }
            });
        }

        @Override
        protected void onPreExecute() {
            progress.setProgress(0);
            progress.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            InputStream is = null;
            OutputStream os = null;
            HttpURLConnection connection = null;
            try {
                URL url = new URL(D_URL_APK);
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();

                // expect HTTP 200 OK, so we don't mistakenly save error report instead of the file
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                    return false;

                // this will be useful to display download percentage might be -1: server did not report the length
                int fileLength = connection.getContentLength();

                // download the file
                is = connection.getInputStream();
                os = new FileOutputStream(savePathFile);

                byte data[] = new byte[1024];
                long total = 0;
                int count;
                // This array is reused for every update: index 0 holds the kilobytes received so
                // far and index 1 holds the total.
                Integer[] iValue = {0, 0};
                while ((count = is.read(data)) != -1) {
                    // allow canceling with back button
                    if (isCancelled() || isStopDownload) {
                        is.close();
                        // Returning false skips the installer, and the finally block still closes
                        // both streams and disconnects.
                        return false;
                    }

                    total += count;

                    // publishing the progress....
                    if (fileLength > 0) {// only if total length is known
                        // Integer division truncates, so after 1536 bytes of a 1,048,576-byte file
                        // this publishes 1 of 1024.
                        iValue[0] = (int) (total / 1024);
                        iValue[1] = fileLength / 1024;

                        publishProgress(iValue);
                    }

                    // The write comes after the cancel check, so a chunk read just before a cancel
                    // is never written.
                    os.write(data, 0, count);
                }

            } catch (Exception e) {
                // Any network or file error ends up here, and onPostExecute then only dismisses
                // the progress dialog.
                return false;
            } finally {
                try {
                    if (os != null)
                        os.close();

                    if (is != null)
                        is.close();

                } catch (IOException ignored) {
                }

                if (connection != null)
                    connection.disconnect();
            }
            return true;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);

            // The maximum is set on every update because the total only arrives together with each
            // progress pair.
            this.progress.setMax(progress[1]);
            this.progress.setProgress(progress[0]);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            //資料傳輸完成
            progress.dismiss();

            if (!result)
                return;

            //更新完成開啟安裝
            File apkFile = new File(savePathFile);
            try {
                Uri uri;

                // From API 24, a file URI cannot be handed to another app. A content URI from the
                // FileProvider registered under the package name plus ".fileprovider" is used
                // instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    String authority = mContext.getPackageName() + ".fileprovider";

                    uri = FileProvider.getUriForFile(mContext, authority, apkFile);
                } else {
                    uri = Uri.fromFile(apkFile);
                }

                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setDataAndType(uri, "application/vnd.android.package-archive");
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

                // This lets the installer read the content URI issued by the FileProvider.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                mContext.startActivity(intent);
                ((Activity) mContext).finish();

            } catch (Exception ex) {
            }
        }
    }

    public ChkVer(Context pContext) {
        mContext = pContext;
    }

    public void dialogAskUpdate() {
        //Dialog to ask whether to update or NOT
        DialogInterface.OnClickListener builderListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int buttonId) {
                dialog.dismiss();

                switch (buttonId) {
                    // Only the positive button is registered, so this is the one branch that does
                    // anything.
                    case DialogInterface.BUTTON_POSITIVE:
                        //下載新版本
                        new connDlAndInstall().execute();
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("系统提示").setMessage("有新版本是否更新?");
        builder.setPositiveButton(R.string.confirm_yes, builderListener);

        // The dialog cannot be cancelled and has a single button, so confirming is the only way to
        // close it.
        builder.setCancelable(false);

        builder.create().show();
    }
}
