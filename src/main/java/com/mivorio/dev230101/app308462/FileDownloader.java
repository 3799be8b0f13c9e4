/*
 * Downloads one URI per queued intent to a file or directory path while holding a Wi-Fi lock, and
 * reports DOWNLOADING, PROGRESS, DOWNLOADED, ERROR and CANCELLED as local broadcasts that carry
 * the starting intent's extras. onStartCommand runs on the main thread and handles a cancel intent
 * at once, setting the cancelled flag on the service and on the current ProgressListener.
 * onHandleIntent runs on the worker thread, calls downloadFile, and passes the listener to
 * Downloader.download, whose reportProgress calls return that flag. The fields are volatile
 * because both threads touch them, and broadcastManager is only usable after onCreate.
 */
package com.mivorio.dev230101.app308462;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService
{
	LocalBroadcastManager broadcastManager;
	private volatile boolean cancelled;
	/**
	 * Together with fromUri, this describes the download most recently started by onHandleIntent,
	 * and onStartCommand matches cancel requests against it.
	 */
	private volatile long timestamp;
	private volatile String fromUri;
	volatile ProgressListener progressListener;

	public FileDownloader()
	{
		super("FileDownloader");
	} // FileDownloader

	/**
	 * Returns the target file, or null when either argument is null or an IOException occurs; in
	 * the IOException case an ERROR broadcast has already been sent. A directory path gets a file
	 * name guessed from the URI.
	 */
	private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent)
	{
		if (fromUri != null && toPath != null) {
			File file = new File(toPath);
			if (file.isDirectory()) {
				String filename = URLUtil.guessFileName(fromUri, null, null);
				if (filename != null) {
					file = new File(file, filename);
				} else {
					throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
				}
			}
			// An existing file is returned without downloading, and onHandleIntent then reports it
			// as DOWNLOADED just as it does a freshly fetched one.
			if ( !overwrite && file.exists())
				return file;
			final WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			final WifiManager.WifiLock wlock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
			try {
				try {
					if (wlock != null) {
						// Without reference counting, one release undoes any number of acquires,
						// and the finally block releases only a held lock, which covers an acquire
						// that threw.
						wlock.setReferenceCounted(false);
						try {
							wlock.acquire();
						} catch (UnsupportedOperationException e) {
							e.printStackTrace();
						}
					}
					Intent intent = new Intent();
					intent.setAction("com.mivorio.dev230101.app308462.FileDownloader.broadcast.DOWNLOADING");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					if (originalIntent != null) {
						intent.putExtras(originalIntent.getExtras());
					}
					intent.putExtra("com.mivorio.dev230101.app308462.extra.FROM_URI", fromUri);
					intent.putExtra("com.mivorio.dev230101.app308462.extra.TO_PATH", file.getAbsolutePath());
					broadcastManager.sendBroadcast(intent);
					// A fresh listener for each download, published in a volatile field so that
					// onStartCommand and onDestroy on the main thread can flag it.
					progressListener = new ProgressListener(fromUri, new Intent(originalIntent));
					Downloader.download(fromUri, file, acceptHeader, unacceptableMimeTypes, progressListener);
					return file;
				} catch (IOException e) {
					e.printStackTrace();
					broadcastError(fromUri, e.getMessage(), originalIntent);
				}
			} finally {
				if (wlock != null && wlock.isHeld()) {
					wlock.release();
				}
			}
		}
		return null;
	} // downloadFile

	private void broadcastCancelled(String fromUri, Intent originalIntent)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev230101.app308462.FileDownloader.broadcast.CANCELLED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		if (originalIntent != null) {
			broadcastIntent.putExtras(originalIntent);
		}
		broadcastIntent.putExtra("com.mivorio.dev230101.app308462.extra.FROM_URI", fromUri);
		broadcastManager.sendBroadcast(broadcastIntent);
	} // broadcastCancelled

	private void broadcastError(String fromUri, String errorMessage, Intent originalIntent)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev230101.app308462.FileDownloader.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		if (originalIntent != null) {
			broadcastIntent.putExtras(originalIntent);
		}
		broadcastIntent.putExtra("com.mivorio.dev230101.app308462.extra.FROM_URI", fromUri);
		broadcastIntent.putExtra("com.mivorio.dev230101.app308462.extra.ERROR_MESSAGE", errorMessage);
		broadcastManager.sendBroadcast(broadcastIntent);
	} // broadcastError

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	} // onCreate

	@Override
	public void onDestroy()
	{
		// Destroying the service mid-download flags both the service and the listener, so the next
		// progress report asks the download to stop.
		cancelled = true;
		if (progressListener != null) progressListener.cancelled = true;
		super.onDestroy();
	} // onDestroy

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// A cancel request was handled in onStartCommand; it is queued only so that the service
		// stops when it is the latest start.
		if ("com.mivorio.dev230101.app308462.FileDownloader.action.CANCEL".equals(intent.getAction()))
			return;
		fromUri = intent.getStringExtra("com.mivorio.dev230101.app308462.extra.FROM_URI");
		timestamp = intent.getLongExtra("com.mivorio.dev230101.app308462.extra.TIMESTAMP", 0);
		String toPath = intent.getStringExtra("com.mivorio.dev230101.app308462.extra.TO_PATH");
		String acceptHeader = intent.getStringExtra("com.mivorio.dev230101.app308462.extra.ACCEPT_HEADER");
		ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.mivorio.dev230101.app308462.extra.UNACCEPTABLE_MIME_TYPES");
		// Overwriting is the default when the extra is absent.
		boolean overwrite = intent.getBooleanExtra("com.mivorio.dev230101.app308462.extra.OVERWRITE", true);
		if (fromUri != null && toPath != null) {
			File file = downloadFile(fromUri, toPath, acceptHeader, unacceptable, overwrite, intent);
			// Cancellation is checked before the result, so a cancelled run reports CANCELLED even
			// if a file came back; a cancel handled in onStartCommand has already broadcast once,
			// so receivers may see two.
			if (cancelled) {
				broadcastCancelled(fromUri, intent);
			} else if (file != null) {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.mivorio.dev230101.app308462.FileDownloader.broadcast.DOWNLOADED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				if (intent != null) {
					broadcastIntent.putExtras(intent.getExtras());
				}
				broadcastIntent.putExtra("com.mivorio.dev230101.app308462.extra.FROM_URI", fromUri);
				broadcastIntent.putExtra("com.mivorio.dev230101.app308462.extra.TO_PATH", file.getAbsolutePath());
				broadcastManager.sendBroadcast(broadcastIntent);
			}
		} else {
			broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
		}
	} // onHandleIntent

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null) {
			String action = intent.getAction();
			if (action != null && action.equals("com.mivorio.dev230101.app308462.FileDownloader.action.CANCEL")) {
				String fromUri = intent.getStringExtra("com.mivorio.dev230101.app308462.extra.FROM_URI");
				long timestamp = intent.getLongExtra("com.mivorio.dev230101.app308462.extra.TIMESTAMP", 0);
				// a cancel request older than the current download is ignored
				boolean isLatest = (timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp);
				// A cancel without a URI stops whatever is running, an empty URI matches nothing,
				// and any other URI must equal the current download's URI and be latest.
				if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && isLatest)) {
					cancelled = true;
					if (progressListener != null) progressListener.cancelled = true;
					// Reports the running download's URI, not the one in the request.
					broadcastCancelled(this.fromUri, intent);
					stopSelf();
				}
			}
		}
		// The cancel intent is still queued through the superclass, which is why onHandleIntent
		// returns early for it.
		return super.onStartCommand(intent, flags, startId);
	} // onStartCommand

	final class ProgressListener implements Downloader.DownloadListener
	{
		volatile boolean cancelled;
		private Intent originalIntent;
		private String fromUri;
		private long totalBytes;

		ProgressListener(String fromUri, Intent originalIntent)
		{
			super();
			this.fromUri = fromUri;
			this.originalIntent = originalIntent;
		} // ProgressListener

		// 5% of the total size, but at least 2 MiB
		@Override
		public final int getBufferSize()
		{
			// For 100 MiB (104857600 bytes) this gives 5242880 bytes; for 10 MiB, 5% is 524288, so
			// the 2 MiB floor wins, as it does while totalBytes is still 0 before setTotalBytes.
			return Math.max((int) (totalBytes * 0.05d), 2097152);
		} // getBufferSize

		// returns true when the download should stop
		@Override
		public final boolean reportProgress(long totalBytesDownloaded)
		{
			// Once cancelled, no further progress is broadcast, and returning true tells the
			// download to stop.
			if ( !cancelled) {
				broadcastProgress(fromUri, totalBytesDownloaded, totalBytes, originalIntent);
			}
			return cancelled;
		} // reportProgress

		@Override
		public final void setTotalBytes(long totalBytes)
		{
			this.totalBytes = totalBytes;
		} // setTotalBytes

		private void broadcastProgress(String fromUri, long bytesDownloaded, long totalBytes, Intent originalIntent)
		{
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("com.mivorio.dev230101.app308462.FileDownloader.broadcast.PROGRESS");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

			if (originalIntent != null) {
				broadcastIntent.putExtras(originalIntent.getExtras());
			}
			broadcastIntent.putExtra("com.mivorio.dev230101.app308462.extra.FROM_URI", fromUri);
			broadcastIntent.putExtra("com.mivorio.dev230101.app308462.extra.PROGRESS_BYTES", bytesDownloaded);
			broadcastIntent.putExtra("com.mivorio.dev230101.app308462.extra.TOTAL_BYTES", totalBytes);
			broadcastManager.sendBroadcast(broadcastIntent);
		} // broadcastProgress
	}
} // FileDownloader
