/*
 * Robolectric tests that drive Downloader through AppActivity.download against a local HTTP
 * server. A download posts to the main looper, so each test idles the looper to run it. The test
 * then joins the worker thread and idles again, so the handler takes the worker's messages before
 * the dialog text is read. /res.zip answers at once with 5000 known bytes. /slow.zip blocks until
 * the release latch opens, which keeps the worker waiting while the cancel test presses the
 * button.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import com.ly.xmsl.R;
import com.sun.net.httpserver.HttpServer;
import com.velbedor.util.Downloader;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloaderTest {
	/**
	 * Each byte is i cast to byte, so the values wrap every 256. The saved file must match this
	 * pattern byte for byte, and at 5000 bytes the body is longer than Downloader's 4096-byte
	 * buffer.
	 */
	private static final byte[] BODY = new byte[5000];
	static {
		for (int i = 0; i < BODY.length; i++) {
			BODY[i] = (byte) i;
		}
	}

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final AppActivity activity = Robolectric.setupActivity(AppActivity.class);
	private final CountDownLatch release = new CountDownLatch(1);
	private HttpServer server;
	private File saved;

	@Before
	public void serve() throws Exception {
		// Port 0 lets the system choose a free port; url() reads back the one chosen.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/res.zip", exchange -> {
			exchange.sendResponseHeaders(200, BODY.length);
			exchange.getResponseBody().write(BODY);
			exchange.close();
		});
		server.createContext("/slow.zip", exchange -> {
			try {
				release.await();
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			exchange.sendResponseHeaders(200, BODY.length);
			exchange.getResponseBody().write(BODY);
			exchange.close();
		});
		server.start();
		saved = new File(folder.getRoot(), "res.zip");
	}

	@After
	public void stop() {
		// Opening the latch frees a /slow.zip exchange that is still waiting before the server
		// stops.
		release.countDown();
		server.stop(0);
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/** Starts a download as the Lua scripts do and lets its dialog open. */
	private void download(String url) {
		AppActivity.download(url, saved.getPath());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for the worker, then lets the dialog take its messages. */
	private String finish() throws InterruptedException {
		// The join is capped at 10 s, so a worker that hangs leads to a failed assertion and does
		// not stall the run.
		Downloader.mDownloadThread.join(10000);
		shadowOf(Looper.getMainLooper()).idle();
		return Downloader.mDlgDlTv.getText().toString();
	}

	@Test
	public void downloadSavesTheFileAndShowsItComplete() throws Exception {
		download(url("/res.zip"));

		assertEquals(activity.getString(R.string.download_res_complete), finish());
		assertEquals(100, Downloader.mDlgDlProgressBar.getProgress());
		assertArrayEquals(BODY, Files.readAllBytes(saved.toPath()));
	}

	@Test
	public void missingFileOrClosedPortShowsTheError() throws Exception {
		// No context matches /missing.zip, so the server answers 404 and the worker sends 203.
		download(url("/missing.zip"));
		assertEquals(activity.getString(R.string.download_res_error), finish());

		// Binding to port 0 and then closing leaves a port with nothing listening, so the
		// connection attempt throws IOException.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		download("http://127.0.0.1:" + closed.getLocalPort() + "/res.zip");
		assertEquals(activity.getString(R.string.download_res_error), finish());
	}

	@Test
	public void cancelButtonStopsTheDownload() throws Exception {
		download(url("/slow.zip"));
		// The click comes while the server is still holding the response. Opening the latch
		// afterwards lets bytes flow, but the file must stay short of 5000 bytes.
		Downloader.mDlgDownload.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		release.countDown();

		assertNotEquals(activity.getString(R.string.download_res_complete), finish());
		assertNotEquals(BODY.length, saved.length());
	}
}
