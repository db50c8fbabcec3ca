/*
 * Plays an MJPEG camera stream in a SurfaceView. startPlayback starts one PlaybackThread, which
 * opens the HTTP connection, wraps it in MjpegInputStream, reads and decodes frames one by one,
 * keeps the newest for takePicture and draws it through the surface holder. The surface callbacks
 * and draw share the holder's lock and the surface flag and size, so frames are dropped while no
 * surface exists. stopPlayback ends the worker by clearing its running flag, interrupting it and
 * disconnecting its connection.
 */
package hu.kz.domremote2.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Base64;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Shows an MJPEG camera: a worker thread GETs the source URL (user:pass@ in the URL goes as Basic
 * authentication), reads the multipart/x-mixed-replace JPEG frames, decodes each one and draws it
 * into the surface. It reconnects in a loop until stopPlayback.
 * Messages to the handler (msg.what): 0 cannot connect, 1 reconnecting, 2 connected.
 */
public class MjpegView extends SurfaceView implements SurfaceHolder.Callback {
	private static final int MSG_CANNOT_CONNECT = 0;
	private static final int MSG_RECONNECTING = 1;
	private static final int MSG_CONNECTED = 2;

	/**
	 * Any value other than SIZE_BEST_FIT or SIZE_FULLSCREEN is drawn like SIZE_STANDARD, since
	 * destRect tests only those two.
	 */
	private static final int SIZE_STANDARD = 1;
	private static final int SIZE_BEST_FIT = 4;
	private static final int SIZE_FULLSCREEN = 8;

	/**
	 * Timeouts in milliseconds for HttpURLConnection; RETRY_DELAY is the pause after a failed
	 * connect before the next try.
	 */
	private static final int CONNECT_TIMEOUT = 5000;
	private static final int READ_TIMEOUT = 10000;
	private static final int RETRY_DELAY = 3000;

	private String source;
	private Handler handler;
	private int displayMode = SIZE_STANDARD;
	private boolean showFps = false;
	private boolean surfaceReady = false;
	private int surfaceWidth, surfaceHeight;

	private PlaybackThread thread;
	/**
	 * Written by the worker thread and read by takePicture on the caller's thread, hence volatile.
	 */
	private volatile Bitmap lastFrame;
	/** A picture asked for before the first frame. */
	private volatile String pendingPicture;
	/**
	 * Set by the worker about once a second and read by draw.
	 */
	private volatile String fpsText;
	private final Paint fpsPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint fpsBackground = new Paint();

	public MjpegView(Context context, AttributeSet attrs) {
		super(context, attrs);
		getHolder().addCallback(this);
		setFocusable(true);
		fpsPaint.setColor(Color.WHITE);
		fpsPaint.setTextSize(14 * getResources().getDisplayMetrics().density);
		fpsBackground.setColor(Color.BLACK);
	}

	public void setSource(String url) {
		source = url;
	}

	public void setMessageHandler(Handler handler) {
		this.handler = handler;
	}

	/** 1 native size centred, 4 best fit keeping the aspect ratio, 8 stretched to the view. */
	public void setDisplayMode(int mode) {
		displayMode = mode;
	}

	public void showFps(boolean show) {
		showFps = show;
	}

	public synchronized void startPlayback() {
		// setSource must come first. A call while a worker exists does nothing, so a view runs at
		// most one worker at a time.
		if(source == null || thread != null)
			return;
		thread = new PlaybackThread(source);
		thread.start();
	}

	public synchronized void stopPlayback() {
		if(thread == null)
			return;
		thread.cancel();
		// The field is cleared at once, so a following startPlayback can start a new worker while
		// the old one is still winding down.
		thread = null;
	}

	/** Writes the frame shown last as a PNG file; the caller makes the directory. */
	public void takePicture(String pngPath) {
		// Read once into a local so that a frame arriving during the save does not swap the bitmap
		// mid-way.
		Bitmap frame = lastFrame;
		if(frame == null) {
			// Only one path is remembered; a second call before the first frame replaces it.
			pendingPicture = pngPath; // saved from the first frame that arrives
			return;
		}
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(pngPath);
			// PNG is lossless, so Bitmap.compress ignores the quality value.
			frame.compress(Bitmap.CompressFormat.PNG, 90, fos);
		} catch (IOException e) {
			Log.w("domRemote", "MjpegView: cannot save " + pngPath, e);
		} finally {
			if(fos != null)
				try { fos.close(); } catch (IOException e) { /* ignore */ }
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Guarded by the same holder lock as draw, so draw never locks the canvas of a surface
		// that is being destroyed.
		synchronized (holder) {
			surfaceReady = true;
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		synchronized (holder) {
			surfaceWidth = width;
			surfaceHeight = height;
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		synchronized (holder) {
			surfaceReady = false;
		}
	}

	private Rect destRect(int bmw, int bmh) {
		int w = surfaceWidth, h = surfaceHeight;
		if(displayMode == SIZE_FULLSCREEN)
			return new Rect(0, 0, w, h);
		if(displayMode == SIZE_BEST_FIT) {
			// Best fit example: surface 1080x720, frame 640x480, scale = min(1.6875, 1.5) = 1.5,
			// giving 960x720 at x = 60, y = 0. In standard mode the same frame sits at 220,120.
			float scale = Math.min((float)w / bmw, (float)h / bmh);
			bmw = Math.round(bmw * scale);
			bmh = Math.round(bmh * scale);
		}
		int x = (w - bmw) / 2, y = (h - bmh) / 2;
		return new Rect(x, y, x + bmw, y + bmh);
	}

	private void draw(Bitmap frame) {
		SurfaceHolder holder = getHolder();
		synchronized (holder) {
			// The width stays 0 until surfaceChanged has run; until then frames are not drawn.
			if(!surfaceReady || surfaceWidth == 0)
				return;
			Canvas c = holder.lockCanvas();
			// lockCanvas can return null when the surface is not usable; the frame is then
			// dropped.
			if(c == null)
				return;
			try {
				c.drawColor(Color.BLACK);
				Rect dest = destRect(frame.getWidth(), frame.getHeight());
				c.drawBitmap(frame, null, dest, null);
				String fps = fpsText;
				if(showFps && fps != null) {
					float tw = fpsPaint.measureText(fps), th = fpsPaint.getTextSize();
					// The label sits at the picture's top right, inset by half the text size, on a
					// black box padded by a quarter of the text size.
					float x = dest.right - tw - th / 2, y = dest.top + th / 2;
					c.drawRect(x - th / 4, y, x + tw + th / 4, y + th * 1.3f, fpsBackground);
					c.drawText(fps, x, y + th, fpsPaint);
				}
			} finally {
				// Unlocking in finally releases the canvas even if drawing throws.
				holder.unlockCanvasAndPost(c);
			}
		}
	}

	private class PlaybackThread extends Thread {
		private final String url;
		private volatile boolean running = true;
		private volatile HttpURLConnection connection;

		PlaybackThread(String url) {
			super("MjpegView");
			this.url = url;
		}

		void cancel() {
			// The flag is cleared first so both loops stop and send stays quiet. The interrupt
			// wakes a sleeping pause, and disconnect makes a blocked read fail.
			running = false;
			interrupt();
			HttpURLConnection c = connection;
			if(c != null)
				c.disconnect();
		}

		private void send(int what) {
			Handler h = handler;
			if(running && h != null)
				h.sendEmptyMessage(what);
		}

		@Override
		public void run() {
			// The first failure in a row reports MSG_CANNOT_CONNECT. Later failures only retry
			// quietly, until a success resets the flag.
			boolean failureReported = false;
			boolean first = true;
			while(running) {
				// Every pass except the first announces a reconnect.
				if(!first)
					send(MSG_RECONNECTING);
				first = false;
				MjpegInputStream in = null;
				try {
					in = open();
				} catch (IOException e) {
					Log.w("domRemote", "MjpegView: cannot connect to the camera: " + e);
					if(!failureReported)
						send(MSG_CANNOT_CONNECT);
					failureReported = true;
					pause(RETRY_DELAY);
					continue;
				}
				failureReported = false;
				send(MSG_CONNECTED);
				try {
					long second = System.currentTimeMillis();
					int frames = 0;
					while(running) {
						byte[] jpeg = in.readFrame();
						// decodeByteArray returns null for bytes it cannot decode; such a frame is
						// skipped and not counted.
						Bitmap bm = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
						if(bm == null)
							continue;
						lastFrame = bm;
						String pending = pendingPicture;
						if (pending != null) {
							pendingPicture = null;
							takePicture(pending);
						}
						frames++;
						long now = System.currentTimeMillis();
						// FPS is computed with integer division: 30 frames over 1250 ms gives 30 *
						// 1000 / 1250 = "24 fps".
						if(now - second >= 1000) {
							fpsText = String.format(Locale.US, "%d fps", frames * 1000 / (now - second));
							second = now;
							frames = 0;
						}
						draw(bm);
					}
				} catch (IOException e) {
					// After cancel, the disconnect makes the read fail on purpose, so that case is
					// not logged.
					if(running)
						Log.w("domRemote", "MjpegView: stream lost: " + e);
				} finally {
					// in is set here because open succeeded, and connection still refers to that
					// same connection.
					try { in.close(); } catch (IOException e) { /* ignore */ }
					connection.disconnect();
				}
			}
		}

		private MjpegInputStream open() throws IOException {
			URL u = new URL(url);
			HttpURLConnection c = (HttpURLConnection) u.openConnection();
			// Stored before any network call, so cancel can disconnect a connect that is still in
			// progress.
			connection = c;
			c.setConnectTimeout(CONNECT_TIMEOUT);
			c.setReadTimeout(READ_TIMEOUT);
			c.setUseCaches(false);
			if(u.getUserInfo() != null)
				c.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(u.getUserInfo().getBytes("UTF-8"), Base64.NO_WRAP));
			// getResponseCode sends the request. Any status but 200 becomes an IOException, which
			// run treats as a failed connect.
			int code = c.getResponseCode();
			if(code != HttpURLConnection.HTTP_OK) {
				c.disconnect();
				throw new IOException("HTTP " + code);
			}
			return new MjpegInputStream(c.getInputStream());
		}

		private void pause(long ms) {
			try {
				// An interrupt from cancel ends the sleep early.
				Thread.sleep(ms);
			} catch (InterruptedException e) {
				// cancel() interrupts; the loop checks running
			}
		}
	}

	/**
	 * Reads the JPEG pictures of a multipart stream one by one: skips the boundary and part
	 * headers up to the start-of-image marker, then takes Content-Length bytes when the part
	 * header gives it, or reads up to the end-of-image marker.
	 */
	static class MjpegInputStream extends BufferedInputStream {
		/**
		 * MAX_HEADER bounds the bytes skipped before a picture starts; MAX_FRAME bounds a picture
		 * at 8 MiB.
		 */
		private static final int MAX_HEADER = 8192;
		private static final int MAX_FRAME = 8 * 1024 * 1024;

		MjpegInputStream(InputStream in) {
			// read() is called byte by byte, so the large buffer serves most of those calls from
			// memory.
			super(in, 64 * 1024);
		}

		private int next() throws IOException {
			int b = read();
			if(b < 0)
				throw new EOFException("end of stream");
			return b;
		}

		byte[] readFrame() throws IOException {
			ByteArrayOutputStream header = new ByteArrayOutputStream();
			int prev = next(), cur = next();
			// The bytes before the FF D8 start marker (boundary line and part headers) are
			// collected so that Content-Length can be read from them.
			while(!(prev == 0xFF && cur == 0xD8)) {
				header.write(prev);
				if(header.size() > MAX_HEADER)
					throw new IOException("no JPEG picture in the stream");
				prev = cur;
				cur = next();
			}
			// ISO-8859-1 maps each byte to one char, so the header bytes turn into text unchanged.
			int length = contentLength(header.toString("ISO-8859-1"));
			// The two marker bytes are already consumed, so Content-Length 5000 means 4998 more
			// bytes are read after restoring FF D8. Lengths of 2 or less, or above MAX_FRAME, fall
			// back to scanning.
			if(length > 2 && length <= MAX_FRAME) {
				byte[] frame = new byte[length];
				frame[0] = (byte) 0xFF;
				frame[1] = (byte) 0xD8;
				int off = 2;
				while(off < length) {
					int n = read(frame, off, length - off);
					if(n < 0)
						throw new EOFException("end of stream");
					off += n;
				}
				return frame;
			}
			ByteArrayOutputStream frame = new ByteArrayOutputStream(64 * 1024);
			frame.write(0xFF);
			frame.write(0xD8);
			// Resetting prev keeps the D8 just read from pairing with the first new byte.
			prev = 0;
			while(true) {
				cur = next();
				frame.write(cur);
				// The scan stops at the first FF D9 pair after the start marker.
				if(prev == 0xFF && cur == 0xD9)
					return frame.toByteArray();
				if(frame.size() > MAX_FRAME)
					throw new IOException("JPEG picture too large");
				prev = cur;
			}
		}

		/** The Content-Length of the last part header in text, or -1. */
		static int contentLength(String text) {
			int result = -1;
			// Header names match case-insensitively, and the last matching line wins.
			// "Content-Length: 5000" gives 5000, while an unparsable value gives -1.
			for(String line : text.split("\r?\n")) {
				int colon = line.indexOf(':');
				if(colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Content-Length")) {
					try {
						result = Integer.parseInt(line.substring(colon + 1).trim());
					} catch (NumberFormatException e) {
						result = -1;
					}
				}
			}
			return result;
		}
	}
}
