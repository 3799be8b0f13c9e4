package com.mivorio.dev230101.app308462;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 *	Fetches a URI over HTTP into a file. The body is written beside the target and renamed to it
 *	at the end, so a stopped or failed download leaves no file at the target path.
 */
public final class Downloader
{
	/**
	 *	Told the total size and the progress of a download; reportProgress returns true when the
	 *	download should stop.
	 */
	public interface DownloadListener
	{
		int getBufferSize();

		boolean reportProgress(long totalBytesDownloaded);

		void setTotalBytes(long totalBytes);
	} // DownloadListener

	private Downloader()
	{
	} // Downloader

	/**
	 *	Sends acceptHeader as Accept when it is given. An answer that is not 2xx, or whose
	 *	Content-Type is among unacceptableMimeTypes, is an IOException that says so.
	 */
	public static void download(String fromUri, File file, String acceptHeader, Collection<String> unacceptableMimeTypes, DownloadListener listener) throws IOException
	{
		HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
		File partFile = new File(file.getPath() + ".part");
		try {
			if (acceptHeader != null)
				connection.setRequestProperty("Accept", acceptHeader);
			int code = connection.getResponseCode();
			if (code < 200 || code > 299)
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
			String contentType = connection.getContentType();
			String mimeType = (contentType == null) ? "" : contentType.split(";")[0].trim();
			if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType))
				throw new IOException("Unacceptable content type " + mimeType + ": " + fromUri);
			long totalBytes = connection.getContentLengthLong();
			if (totalBytes >= 0)
				listener.setTotalBytes(totalBytes);
			boolean stopped = false;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partFile)) {
				byte[] buffer = new byte[8192];
				long bytesDownloaded = 0;
				long bytesReported = 0;
				int count;
				while ( !stopped && (count = in.read(buffer)) >= 0) {
					out.write(buffer, 0, count);
					bytesDownloaded += count;
					if (bytesDownloaded - bytesReported >= listener.getBufferSize()) {
						bytesReported = bytesDownloaded;
						stopped = listener.reportProgress(bytesDownloaded);
					}
				}
				if ( !stopped)
					stopped = listener.reportProgress(bytesDownloaded);
			}
			if ( !stopped && !partFile.renameTo(file))
				throw new IOException("Unable to write " + file);
		} finally {
			partFile.delete();
			connection.disconnect();
		}
	} // download
} // Downloader
