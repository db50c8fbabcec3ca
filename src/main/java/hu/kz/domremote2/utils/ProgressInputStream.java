/*
 * Wraps an input stream and reports the running byte count to an optional listener after every
 * read call, including the call that reaches end of stream.
 */
package hu.kz.domremote2.utils;

import java.io.IOException;
import java.io.InputStream;

public class ProgressInputStream extends InputStream {
	public interface Listener {
		public void progress(long completed, long total);
	}
	
	Listener listener;
	
	InputStream underlying;
	long completed = 0;
	long totalSize = 0;
	
	public ProgressInputStream(InputStream underlying, Listener listener) throws IOException {
		this.underlying = underlying;
		this.listener=listener;

		// The total is whatever available() reports at construction, an estimate that can be 0 or
		// smaller than the real length.
		totalSize = underlying.available();		
	}

	@Override
	public int read(byte[] b) throws IOException {
		int read = underlying.read(b);
		// End of stream (-1) and zero-byte reads add nothing to the count.
		if (read > 0)
			completed += read;
		if (listener != null)
			listener.progress(completed, totalSize);
		return read;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		int read = underlying.read(b, off, len);
		if (read > 0)
			completed += read;
		if (listener != null)
			listener.progress(completed, totalSize);
		return read;
	}

	@Override
	public int read() throws IOException {
		int read = underlying.read();
		if (read != -1)
			completed += 1;
		if (listener != null)
			listener.progress(completed, totalSize);
		return read;
	}

	@Override
	public void close() throws IOException {
		underlying.close();
	}
}
