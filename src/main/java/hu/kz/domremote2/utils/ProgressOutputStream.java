/*
 * Wraps an output stream; after each write succeeds, it adds the written length to a running count
 * and reports that count with the total supplied by the caller.
 */
package hu.kz.domremote2.utils;

import java.io.IOException;
import java.io.OutputStream;

public class ProgressOutputStream extends OutputStream {
	public interface Listener {
		public void progress(long completed, long total);
	}
	
	Listener listener;
	
	OutputStream underlying;
	long completed = 0;
	long totalSize = 0;
	
	public ProgressOutputStream(OutputStream underlying, Listener listener, long total) {
		this.underlying = underlying;
		this.listener=listener;

		completed = 0;
		totalSize = total;
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		underlying.write(b, off, len);
		
		// A write that throws is not counted, because tracking runs only after the underlying call
		// returns.
		track(len);
	}

	@Override
	public void write(byte[] b) throws IOException {
		underlying.write(b);
		
		track(b.length);
	}

	@Override
	public void write(int b) throws IOException {
		underlying.write(b);
		
		track(1);
	}

	@Override
	public void flush() throws IOException {
		underlying.flush();
	}

	@Override
	public void close() throws IOException {
		underlying.close();
	}

	private void track(int len) {
		completed += len;
		// The listener is called without a null check, so it must not be null.
		listener.progress(completed, totalSize);
	}
}
