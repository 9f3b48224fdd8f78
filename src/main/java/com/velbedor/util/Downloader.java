/*
 * Downloads one URL to a file on a worker thread and reports to a handler made on the main looper.
 * download() stores the context, then on the main thread creates the handler, queues message 200
 * and starts the thread. The worker sends 201 with the byte counts after each chunk. When the
 * stream ends without a cancel it sends 202, and it sends 203 on a non-200 reply or an I/O error.
 * All of this state is in static fields, so each call replaces the handler, runnable and thread
 * that earlier downloads wrote to.
 */
package com.velbedor.util;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one file on a worker thread; DownloadHandler shows its progress in a dialog.
 */
public class Downloader {
	public static Context sContext = null;
	public static DownloadHandler mDownloadHandler = null;
	public static DownloadThread mDownloadThread = null;
	public static DownloadRunnable mRunnable = null;
	public static AlertDialog mDlgDownload = null;
	public static TextView mDlgDlTv = null;
	public static ProgressBar mDlgDlProgressBar = null;

	public static void download(Context context, final String url, final String savePath) {
		sContext = context;
		// DownloadHandler runs on the thread that creates it, and it shows the dialog.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				mDownloadHandler = new DownloadHandler();
				// 200 is queued before the thread starts. Both go through the same main-looper
				// queue in send order, so 200 reaches the handler ahead of any 201 from the
				// worker.
				mDownloadHandler.sendEmptyMessage(200);
				mRunnable = new DownloadRunnable(url, savePath);
				mDownloadThread = new DownloadThread(mRunnable);
				mDownloadThread.start();
			}
		});
	}

	public static class DownloadThread extends Thread {
		DownloadThread(Runnable runnable) {
			super(runnable);
		}

		public void stopDownload() {
			interrupt();
		}
	}

	public static class DownloadRunnable implements Runnable {
		public volatile boolean needCancel = false;
		private final String mUrl;
		private final String mSavePath;

		DownloadRunnable(String url, String savePath) {
			mUrl = url;
			mSavePath = savePath;
		}

		/**
		 * Either flag stops the loop. needCancel is volatile so a write from another thread is
		 * seen here, and stopDownload() sets the interrupt flag; both are checked only between
		 * reads.
		 */
		private boolean isCanceled() {
			return needCancel || Thread.currentThread().isInterrupted();
		}

		public void run() {
			HttpURLConnection conn = null;
			try {
				conn = (HttpURLConnection) new URL(mUrl).openConnection();
				// Any other status, such as 404 for a path the server lacks, sends 203 and opens
				// no output file.
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
					mDownloadHandler.sendEmptyMessage(203);
					return;
				}
				// This is -1 when the server sends no length, and it goes on unchanged in every
				// 201; for a 5000-byte body the last 201 carries 5000 and 5000.
				long downloadSize = conn.getContentLength();
				long downloadPos = 0;
				InputStream in = conn.getInputStream();
				FileOutputStream out = new FileOutputStream(mSavePath);
				try {
					byte[] buffer = new byte[4096];
					int len;
					while (!isCanceled() && (len = in.read(buffer)) != -1) {
						out.write(buffer, 0, len);
						downloadPos += len;
						// obtainMessage sets this handler as the target, and each chunk gets its
						// own Message and Bundle.
						Message msg = mDownloadHandler.obtainMessage(201);
						Bundle b = new Bundle();
						b.putLong("downloadsize", downloadSize);
						b.putLong("downloadpos", downloadPos);
						msg.setData(b);
						mDownloadHandler.sendMessage(msg);
					}
				} finally {
					out.close();
					in.close();
				}
				// A cancel, even one after the last read, suppresses 202, so a cancelled download
				// sends no completion message.
				if (!isCanceled()) {
					mDownloadHandler.sendEmptyMessage(202);
				}
			} catch (IOException e) {
				e.printStackTrace();
				// A refused connection throws from getResponseCode() and lands here as 203, unless
				// a cancel came first.
				if (!isCanceled()) {
					mDownloadHandler.sendEmptyMessage(203);
				}
			} finally {
				if (conn != null) {
					conn.disconnect();
				}
			}
		}
	}
}
