/*
 * A HEAD request first learns the size, and the target file is pre-sized to it. Then threadCount
 * threads each fetch one byte range with a Range header and write it at its own offset through a
 * separate RandomAccessFile. downloadSize and finished are shared counters guarded by the
 * downloader's monitor. The thread that finishes last reports the result, and failed turns the
 * whole download into a failure if any part failed. Every listener call is posted to the main
 * looper.
 */
package qoo.qiyigoo.tools.download;

import android.content.Context;
import android.os.Handler;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a file in threadCount ranged parts, each on its own thread, into one file; the
 * listener hears of it on the main thread.
 */
public class FileDownloader {

	public interface DownloadListener {
		void onDownloadStart(boolean isContinue, int downloadSize);

		void onDownloadSize(int downloadSize);

		void onDownloadComplete(int fileSize);

		void onDownloadFail(int downloadSize);

		void onDownloadStop(int downloadSize);

		void onDownloadCancel(int downloadSize);

		void onDownloadContinue(boolean isSuccess);
	}

	private String url;
	private File file;
	private int threadCount;
	private DownloadListener listener;
	private Handler handler;
	private int fileSize = 0, downloadSize = 0, finished = 0;
	private boolean failed = false;

	public FileDownloader(Context context, String url, String path,
			int threadCount) {
		this.url = url;
		this.file = new File(path);
		this.threadCount = threadCount;
		handler = new Handler(context.getMainLooper());
	}

	public void setDownloadListener(DownloadListener listener) {
		this.listener = listener;
	}

	public void startDown() {
		new Thread() {
			public void run() {
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(url)
							.openConnection();
					conn.setRequestMethod("HEAD");
					int code = conn.getResponseCode();
					fileSize = conn.getContentLength();
					conn.disconnect();
					// A missing or non-positive Content-Length counts as failure, because the
					// parts are cut from the total size.
					if (code != 200 || fileSize <= 0) {
						post(false);
						return;
					}
					file.getParentFile().mkdirs();
					RandomAccessFile raf = new RandomAccessFile(file, "rw");
					// Sizing the file up front lets every part write at its own offset, in any
					// order.
					raf.setLength(fileSize);
					raf.close();
					handler.post(new Runnable() {
						public void run() {
							if (listener != null)
								listener.onDownloadStart(false, 0);
						}
					});
					// Parts of block bytes; the last one takes what is left.
					int block = (fileSize + threadCount - 1) / threadCount;
					for (int i = 0; i < threadCount; i++) {
						final int start = i * block;
						// Example: fileSize 10 and threadCount 3 give block 4 and ranges 0-3, 4-7
						// and 8-9. A threadCount of 0 throws on the division and is reported as a
						// failure.
						final int end = Math.min(fileSize, start + block) - 1;
						new Thread() {
							public void run() {
								downPart(start, end);
							}
						}.start();
					}
				} catch (Exception e) {
					e.printStackTrace();
					post(false);
				}
			}
		}.start();
	}

	private void downPart(int start, int end) {
		boolean ok = true;
		// An empty range still counts as finished. For example, fileSize 2 with threadCount 3
		// gives block 1, so the third part has start 2 and end 1.
		if (start <= end) {
			try {
				HttpURLConnection conn = (HttpURLConnection) new URL(url)
						.openConnection();
				conn.setRequestProperty("Range", "bytes=" + start + "-" + end);
				InputStream in = conn.getInputStream();
				// Only 206 Partial Content is accepted; a server that ignores Range and answers
				// 200 fails the part instead of writing the whole file at this offset.
				ok = conn.getResponseCode() == 206;
				RandomAccessFile raf = new RandomAccessFile(file, "rw");
				raf.seek(start);
				byte[] buffer = new byte[4096];
				int len, left = end - start + 1;
				// Reads at most left bytes, so a part never writes past its end.
				while (ok && left > 0 && (len = in.read(buffer, 0, Math.min(buffer.length, left))) != -1) {
					raf.write(buffer, 0, len);
					left -= len;
					synchronized (this) {
						downloadSize += len;
					}
					final int size = downloadSize;
					handler.post(new Runnable() {
						public void run() {
							if (listener != null)
								listener.onDownloadSize(size);
						}
					});
				}
				// A stream that ends early leaves left above zero and fails the part.
				ok = ok && left == 0;
				raf.close();
				in.close();
			} catch (Exception e) {
				e.printStackTrace();
				ok = false;
			}
		}
		synchronized (this) {
			failed = failed || !ok;
			// Only the last of the threadCount parts gets past this point, so the result is posted
			// once.
			if (++finished < threadCount)
				return;
		}
		post(!failed);
	}

	private void post(final boolean complete) {
		handler.post(new Runnable() {
			public void run() {
				if (listener == null)
					return;
				if (complete)
					listener.onDownloadComplete(fileSize);
				else
					listener.onDownloadFail(downloadSize);
			}
		});
	}
}
