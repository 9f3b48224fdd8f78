/*
 * Runs download-progress UI on the thread of its Looper, driven by message codes. 200 builds and
 * shows the progress dialog, 201 updates the text and bar from a Bundle, and 202 and 203 show
 * completion or error text. All dialog state lives in static fields of Downloader, so a 200 must
 * be handled before any 201 to 203 message.
 */
package com.velbedor.util;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ly.xmsl.R;

class DownloadHandler extends Handler {
	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 200:
			View v = LayoutInflater.from(Downloader.sContext).inflate(R.layout.dialog_download_progress, null);
			Downloader.mDlgDownload = new AlertDialog.Builder(Downloader.sContext)
					.setTitle(R.string.download_res_ing)
					.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Removes queued 201 messages so no progress update lands after
								// cancel. Then it stops the download thread and flags the
								// runnable, if one exists, to cancel.
								Downloader.mDownloadHandler.removeMessages(201);
								Downloader.mDownloadThread.stopDownload();
								if(Downloader.mRunnable != null)
									Downloader.mRunnable.needCancel = true;
							}
						})
					.setView(v).show();
			Downloader.mDlgDlTv = (TextView) v.findViewById(R.id.tv_download);
			Downloader.mDlgDlProgressBar = (ProgressBar) v.findViewById(R.id.pb_download);
			Downloader.mDlgDlProgressBar.setProgress(0);
			// The back key and outside taps don't close the dialog, so the Cancel button is the
			// user's only way out.
			Downloader.mDlgDownload.setCancelable(false);
			break;
		case 201:
			Bundle b = msg.getData();
			long downloadSize = b.getLong("downloadsize");
			long downloadPos = b.getLong("downloadpos");
			// Integer division shows sizes in KiB. Example: 1536000 bytes shows as 1500.
			String content = String.format(Downloader.sContext.getString(R.string.download_res_position),
							downloadPos/1024, downloadSize/1024);
			Downloader.mDlgDlTv.setText(content);
			// Multiplying before dividing keeps the percent from truncating to 0. Example: 512000
			// of 2048000 gives 25. A downloadSize of 0 throws ArithmeticException.
			long progressPercent = 100*downloadPos/downloadSize;
			Downloader.mDlgDlProgressBar.setProgress((int)progressPercent);
			break;
		case 202:
			content = Downloader.sContext.getString(R.string.download_res_complete);
			Downloader.mDlgDlTv.setText(content);
			break;
		case 203:
			content = Downloader.sContext.getString(R.string.download_res_error);
			Downloader.mDlgDlTv.setText(content);
			break;
		default:
			break;
		}
	}
}
