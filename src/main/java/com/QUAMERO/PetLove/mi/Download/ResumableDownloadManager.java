/*
 * Downloads run one thread per url. launchNewDownloadTask starts a thread only if it is the first
 * to put itself into tasks. download then streams the HTTP body into the ".part" file, resuming
 * from its current length with a Range request, and renames it when complete. Every listener call
 * happens on that download thread. A worker keeps writing only while tasks still maps its url to
 * it, so removing the entry stops it at the next chunk.
 */
package com.QUAMERO.PetLove.mi.Download;

import android.net.Uri;
import android.os.Environment;

import com.QUAMERO.PetLove.mi.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * downloads each url on a thread of its own into the download folder, under the url's last path
 * segment; the unfinished part is kept as name + ".part", and a new launch asks only for the rest.
 */
public class ResumableDownloadManager {
	/**
	 * onError gets the HTTP status for anything but 200 or 206; onPause covers any IOException,
	 * including a failed connection or a short body.
	 */
	public interface DownloadEventListener {
		void onStart(String url);

		void onProgressUpdate(String url, int progress);

		void onPause(String url);

		void onFinish(String url, String fileName);

		void onError(String url, int errorCode);
	}

	private static final String PART = ".part";
	private static ResumableDownloadManager instance;

	// url -> the thread that downloads it; a finished task stays until finishDownloadTask
	private final Map<String, Thread> tasks = new ConcurrentHashMap<String, Thread>();

	/**
	 * Synchronized, so concurrent first calls still share one instance.
	 */
	public static synchronized ResumableDownloadManager getInstance() {
		if (instance == null)
			instance = new ResumableDownloadManager();
		return instance;
	}

	public String getDownloadDir() {
		// MainActivity.mActivity must be set before any download. The trailing "/" lets fileOf
		// append a bare name.
		return MainActivity.mActivity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getPath() + "/";
	}

	private File fileOf(String url) {
		return new File(getDownloadDir() + Uri.parse(url).getLastPathSegment());
	}

	public void launchNewDownloadTask(final String url, final DownloadEventListener listener) {
		Thread task = new Thread(new Runnable() {
			public void run() {
				download(url, listener);
			}
		});
		// A url already mapped gets no second thread. A paused worker has removed itself, so a
		// relaunch resumes. A finished one stays mapped until finishDownloadTask.
		if (tasks.putIfAbsent(url, task) == null)
			task.start();
	}

	private void download(String url, DownloadEventListener listener) {
		File file = fileOf(url);
		File part = new File(file.getPath() + PART);
		boolean finished = false;
		HttpURLConnection conn = null;
		try {
			listener.onStart(url);
			// This is 0 when no part file exists, so the request starts from the beginning.
			long done = part.length();
			conn = (HttpURLConnection) new URL(url).openConnection();
			if (done > 0)
				conn.setRequestProperty("Range", "bytes=" + done + "-");
			int status = conn.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK && status != HttpURLConnection.HTTP_PARTIAL) {
				listener.onError(url, status);
				return;
			}
			// The server ignored Range and is sending the whole body, so start over; the stream
			// below then opens without append and overwrites the part.
			if (status == HttpURLConnection.HTTP_OK)
				done = 0;
			long length = conn.getContentLengthLong();
			// For example, 15000 bytes already saved plus a 206 reply with length 15000 gives a
			// total of 30000.
			long total = length < 0 ? 0 : done + length; // 0: size unknown, no progress
			// Starting at -1 lets even a first 0% be reported.
			int progress = -1;
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(part, done > 0);
			try {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) != -1) {
					if (tasks.get(url) != Thread.currentThread())
						return; // deleted meanwhile
					out.write(buffer, 0, n);
					done += n;
					// Reports only when the whole percent rises. For example, 8192 of 30000 gives
					// 27.
					if (total > 0 && done * 100 / total > progress) {
						progress = (int) (done * 100 / total);
						listener.onProgressUpdate(url, progress);
					}
				}
				// A body that ends early pauses the download and keeps the part for a resume; with
				// an unknown size there is no check.
				if (done < total)
					throw new IOException("connection closed after " + done + " of " + total + " bytes");
			} finally {
				out.close();
				in.close();
			}
			// A failed rename returns with no callback, and finished stays false.
			if (tasks.get(url) != Thread.currentThread() || !part.renameTo(file))
				return;
			finished = true;
			listener.onFinish(url, file.getName());
		} catch (IOException e) {
			listener.onPause(url);
		} finally {
			if (conn != null)
				conn.disconnect();
			// remove(url, thread) leaves alone any entry a newer launch has made; a finished task
			// stays mapped.
			if (!finished)
				tasks.remove(url, Thread.currentThread());
		}
	}

	public void finishDownloadTask(String url) {
		// Lets the same url be downloaded again later.
		tasks.remove(url);
	}

	public void deleteDownloadTask(String url) {
		// The entry goes first, so a running worker stops before its next write.
		tasks.remove(url);
		File file = fileOf(url);
		file.delete();
		new File(file.getPath() + PART).delete();
	}

	public void DeleteExistApk() {
		// listFiles gives null when the folder is missing or unreadable.
		File[] files = new File(getDownloadDir()).listFiles();
		if (files == null)
			return;
		for (File file : files) {
			if (file.getName().endsWith(".apk"))
				file.delete();
		}
	}
}
