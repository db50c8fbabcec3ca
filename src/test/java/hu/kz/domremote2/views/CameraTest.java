package hu.kz.domremote2.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.exoplayer2.upstream.UdpDataSinkSource;

import hu.kz.domremote2.Constants;
import hu.kz.domremote2.R;
import hu.kz.domremote2.objects.DomintellDevice;
import hu.kz.domremote2.objects.Profile;
import hu.kz.domremote2.services.IServiceMethods;
import hu.kz.domremote2.services.NetworkManager;
import hu.kz.domremote2.services.NetworkService;
import hu.kz.domremote2.stubs.CameraStub;
import hu.kz.domremote2.stubs.ControllerStub;
import hu.kz.domremote2.utils.IRTSPListener;
import hu.kz.domremote2.utils.RTSPConnection;
import hu.kz.domremote2.utils.RTSPError;
import hu.kz.domremote2.utils.SettingsProvider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The cameras and the entry phone as Main's rows and the controller's ring open them, against the
 * camera stand-in (MJPEG, JPEG, RTSP with Digest) and the controller stand-in on 127.0.0.1; then
 * the MJPEG stream parsing and the RTSP proxy's answers to authentication challenges.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraTest {
	private Application app;
	private ControllerStub controller;
	private CameraStub camera;
	private ServiceController<NetworkService> serviceController;
	private final List<ActivityController<? extends Activity>> activities = new ArrayList<ActivityController<? extends Activity>>();
	private final List<CameraStub> cameras = new ArrayList<CameraStub>();
	private Main main;
	private DomintellDevice mjpeg, jpeg, rtsp, door;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		ReflectionHelpers.setStaticField(NetworkManager.class, "self", null);
		ReflectionHelpers.setStaticField(SettingsProvider.class, "instance", null);
		Constants.reason = 0;
		Constants.allowReconnect = true;
		Constants.actualParent = null;
		Profile p = new Profile("n1", "Home", "", Profile.PROFILE);
		Constants.saveProfiles(app, new ArrayList<Profile>(Arrays.asList(p)));
		Constants.setSelectedProfile(app, p);

		camera = camera("secret", false);
		String http = "http://127.0.0.1:" + camera.getHttpPort();
		mjpeg = device("CAM", "0000C1", "Garden", 0, http + "/mjpeg");
		jpeg = device("CAM", "0000C2", "Garage", 1, http + "/jpg");
		rtsp = device("CAM", "0000C3", "Drive", 2, "rtsp://admin:secret@127.0.0.1:" + camera.getRtspPort() + "/live");
		// the entry phone rings on the door bell input and opens the door with the porch output
		door = device("I20", "0000I1-1", "Front door", 0, http + "/mjpeg");
		door.setDeviceDisplayType(9);
		door.setOpenDoorControl("BIR0000B1-3");
		Constants.rootDevices = new ArrayList<DomintellDevice>(Arrays.asList(mjpeg, jpeg, rtsp, door));
		Constants.saveDevices(app);

		controller = new ControllerStub(false, 0, Paths.get("stubs/controller-devices.txt"), null, 120);
		controller.start();
		SettingsProvider settings = SettingsProvider.getInstance(app);
		for (String net : new String[] { "lan", "inet" }) {
			settings.storeData(net + "_ipaddr", "127.0.0.1");
			settings.storeData(net + "_port", String.valueOf(controller.getPort()));
		}
		settings.storeBoolData("use_wss", false);
		settings.storeData("devpass", "");
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		serviceController = Robolectric.buildService(NetworkService.class).create();
		IServiceMethods service = IServiceMethods.Stub.asInterface(serviceController.get().onBind(new Intent(app, NetworkService.class)));
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, NetworkService.class), service.asBinder());
		await("login", () -> service.isLoggedIn());

		ActivityController<Main> c = Robolectric.buildActivity(Main.class).setup();
		activities.add(c);
		main = c.get();
	}

	@After
	public void tearDown() {
		for (ActivityController<? extends Activity> a : activities) {
			try {
				a.pause().stop().destroy();
			} catch (RuntimeException e) {
			}
		}
		serviceController.destroy();
		controller.stop();
		for (CameraStub s : cameras)
			s.stop();
	}

	/** A camera stand-in whose RTSP asks for admin and this password, Digest or Basic. */
	private CameraStub camera(String password, boolean basic) throws IOException {
		CameraStub s = new CameraStub(0, 0, "admin", password, basic);
		s.start();
		cameras.add(s);
		return s;
	}

	private static DomintellDevice device(String type, String addr, String label, int cameraType, String url) {
		DomintellDevice d = new DomintellDevice();
		d.setId(type + addr);
		d.setDeviceType(type);
		d.setDeviceAddr(addr);
		d.setLabel(label);
		d.setDeviceName(label);
		d.setCameraType(cameraType);
		d.setCameraURL(url);
		return d;
	}

	/** Polls for at most 15 s, letting the main looper run. */
	private static void await(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(20);
		}
	}

	/** Taps the device's row in Main and builds the screen it started. */
	private <T extends Activity> ActivityController<T> openFromMain(DomintellDevice d, Class<T> screen) {
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = (ListView) main.findViewById(R.id.main_list);
		int pos = Constants.rootDevices.indexOf(d);
		list.performItemClick(list.getChildAt(pos - list.getFirstVisiblePosition()), pos, list.getItemIdAtPosition(pos));
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertNotNull(d.getLabel() + " opened nothing", intent);
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		assertEquals(d.getId(), intent.getStringExtra("DEVICEID"));
		return start(screen, intent);
	}

	private <T extends Activity> ActivityController<T> start(Class<T> screen, Intent intent) {
		ActivityController<T> c = Robolectric.buildActivity(screen, intent).setup();
		activities.add(c);
		return c;
	}

	private static boolean showsIcon(Activity a, int view, int drawable) {
		ImageView status = (ImageView) a.findViewById(view);
		return status.getDrawable() != null && shadowOf(status.getDrawable()).getCreatedFromResId() == drawable;
	}

	private void awaitToast(int text) throws Exception {
		await("toast " + app.getString(text), () -> app.getString(text).equals(ShadowToast.getTextOfLatestToast()));
	}

	private static File[] pictures(String folder) {
		File[] files = new File(Environment.getExternalStorageDirectory(), "domRemote/" + folder).listFiles();
		return files == null ? new File[0] : files;
	}

	@Test
	public void mjpegCameraShowsTheStreamSavesSnapshotsAndReportsTheCameraGoingDown() throws Exception {
		CameraControl screen = openFromMain(mjpeg, CameraControl.class).get();
		await("connected", () -> showsIcon(screen, R.id.showcamera_constatus, R.drawable.pic_menu_connected));
		String saved = String.format(app.getString(R.string.l_picturesavedto), "");
		await("first snapshot", () -> {
			screen.findViewById(R.id.showcamera_takepic).performClick();
			return pictures("IPCamPictures").length == 1;
		});
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith(saved));
		// a second later the stream shows a newer frame (the stand-in's counter and clock moved)
		Thread.sleep(1100);
		screen.findViewById(R.id.showcamera_takepic).performClick();
		File[] files = pictures("IPCamPictures");
		assertEquals(2, files.length);
		Bitmap first = BitmapFactory.decodeFile(files[0].getPath()), second = BitmapFactory.decodeFile(files[1].getPath());
		assertEquals(320, first.getWidth());
		assertEquals(240, second.getHeight());
		assertFalse(first.sameAs(second));

		camera.stop();
		awaitToast(R.string.t_cannotconnectcamera);
		assertTrue(showsIcon(screen, R.id.showcamera_constatus, R.drawable.pic_menu_disconnected));
	}

	@Test
	public void jpegCameraShowsAPictureAndAFreshOneOnReturn() throws Exception {
		ActivityController<CameraControl> c = openFromMain(jpeg, CameraControl.class);
		ImageView view = (ImageView) c.get().findViewById(R.id.jpegview);
		await("picture", () -> view.getDrawable() instanceof BitmapDrawable);
		Bitmap first = ((BitmapDrawable) view.getDrawable()).getBitmap();
		assertEquals(320, first.getWidth());
		assertTrue(showsIcon(c.get(), R.id.showcamera_constatus, R.drawable.pic_menu_connected));
		c.pause().resume();
		await("fresh picture", () -> ((BitmapDrawable) view.getDrawable()).getBitmap() != first);
		assertFalse(first.sameAs(((BitmapDrawable) view.getDrawable()).getBitmap()));
	}

	@Test
	public void rtspCameraPlaysAndAWrongPasswordIsRefused() throws Exception {
		CameraControl screen = openFromMain(rtsp, CameraControl.class).get();
		await("player ready", () -> showsIcon(screen, R.id.showcamera_constatus, R.drawable.pic_menu_connected));

		rtsp.setCameraURL(rtsp.getCameraURL().replace("secret", "guess"));
		CameraControl refused = openFromMain(rtsp, CameraControl.class).get();
		awaitToast(R.string.t_cannotconnectcamera);
		assertTrue(showsIcon(refused, R.id.showcamera_constatus, R.drawable.pic_menu_disconnected));
	}

	@Test
	public void theBellOpensTheEntryPhoneRingingAndOpenDoorSendsItsCommand() throws Exception {
		// the phone's default ring tone, which a door without a tone of its own rings with, and the ringer volume up
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)),
				new ShadowMediaPlayer.MediaInfo(60000, 0));
		((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
		controller.apply("I200000I1-1%P1");
		Intent[] rang = new Intent[1];
		await("ring", () -> (rang[0] = shadowOf(app).getNextStartedActivity()) != null);
		assertEquals(EntryPhoneControl.class.getName(), rang[0].getComponent().getClassName());
		assertEquals(door.getId(), rang[0].getStringExtra("DEVICEID"));
		assertTrue(rang[0].getBooleanExtra("PLAYSOUND", false));
		assertTrue((rang[0].getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0);

		EntryPhoneControl screen = start(EntryPhoneControl.class, rang[0]).get();
		Ringtone ringtone = ReflectionHelpers.getField(screen, "ringtone");
		assertNotNull(ringtone);
		assertTrue(ringtone.isPlaying());
		assertTrue((screen.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.mjpegview).getVisibility());
		await("door camera", () -> showsIcon(screen, R.id.showentryphone_constatus, R.drawable.pic_menu_connected));
		// the snapshot asked for at the ring, before the first frame, is the first frame; the message names it
		await("ring snapshot", () -> pictures("entryPhone").length == 1 && BitmapFactory.decodeFile(pictures("entryPhone")[0].getPath()) != null);
		assertEquals(320, BitmapFactory.decodeFile(pictures("entryPhone")[0].getPath()).getWidth());
		assertTrue(ShadowToast.getTextOfLatestToast().endsWith("entryPhone/" + pictures("entryPhone")[0].getName()));

		// the porch output is pulsed: on, and off again five seconds later
		screen.findViewById(R.id.showentryphone_opendoor).performClick();
		await("door opened", () -> "BIR0000B1O05".equals(controller.status("BIR0000B1")));
		assertFalse(ringtone.isPlaying());
		await("door released", () -> "BIR0000B1O01".equals(controller.status("BIR0000B1")));
	}

	@Test
	public void screensForAnUnknownDeviceOpenEmptyAndTheEntryPhoneHasNoDoorToOpen() throws Exception {
		Intent unknown = new Intent(app, CameraControl.class).putExtra("DEVICEID", "no-such-device");
		assertEquals("", ((TextView) start(CameraControl.class, unknown).get().findViewById(R.id.label)).getText().toString());
		EntryPhoneControl phone = start(EntryPhoneControl.class, unknown.setClass(app, EntryPhoneControl.class)).get();
		phone.findViewById(R.id.showentryphone_opendoor).performClick();
		assertEquals(app.getString(R.string.t_noopendoorcontrol), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void mjpegPartsAreCutByTheirContentLengthOrAtTheEndOfThePicture() throws Exception {
		byte[] a = { (byte) 0xFF, (byte) 0xD8, 1, (byte) 0xFF, (byte) 0xD9, 2, (byte) 0xFF, (byte) 0xD9 };
		byte[] b = { (byte) 0xFF, (byte) 0xD8, 3, 4, (byte) 0xFF, (byte) 0xD9 };
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		stream.write("\r\n--frame\r\nContent-Type: image/jpeg\r\nContent-Length: 8\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
		stream.write(a);
		stream.write("\r\n--frame\r\nContent-Type: image/jpeg\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
		stream.write(b);
		stream.write("\r\n--frame\r\ncontent-length: 6\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
		stream.write(b, 0, 4);
		Class<?> parser = Class.forName("hu.kz.domremote2.widgets.MjpegView$MjpegInputStream");
		Object in = ReflectionHelpers.callConstructor(parser, ClassParameter.from(InputStream.class, new ByteArrayInputStream(stream.toByteArray())));
		assertTrue(Arrays.equals(a, ReflectionHelpers.callInstanceMethod(in, "readFrame")));
		assertTrue(Arrays.equals(b, ReflectionHelpers.callInstanceMethod(in, "readFrame")));
		try {
			ReflectionHelpers.callInstanceMethod(in, "readFrame");
			fail("a cut picture was returned");
		} catch (RuntimeException e) {
			assertTrue(e.getCause() instanceof EOFException);
		}
	}

	@Test
	public void udpSinkSendsTheRangeFromTheOffsetAndNothingPastTheBuffer() throws Exception {
		UdpDataSinkSource sink = new UdpDataSinkSource();
		sink.open(Uri.parse("udp://127.0.0.1:0"));
		try (DatagramSocket peer = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			peer.setSoTimeout(5000);
			byte[] data = "0123456789".getBytes(StandardCharsets.US_ASCII);
			sink.writeTo(data, 2, 9, peer.getLocalAddress(), peer.getLocalPort()); // past the end: not sent
			sink.writeTo(data, 6, 3, peer.getLocalAddress(), peer.getLocalPort());
			((DatagramSocket) ReflectionHelpers.getField(sink, "socket")).connect(peer.getLocalSocketAddress());
			sink.write(data, 4, 2);
			for (String expected : new String[] { "678", "45" }) {
				DatagramPacket p = new DatagramPacket(new byte[16], 16);
				peer.receive(p);
				assertEquals(expected, new String(p.getData(), 0, p.getLength(), StandardCharsets.US_ASCII));
			}
		} finally {
			sink.close();
		}
	}

	@Test
	public void rtspProxyAnswersDigestAndBasicChallengesAndGivesUpOnAWrongPassword() throws Exception {
		assertEquals("RTSP/1.0 200 OK", describeThroughProxy(camera, "admin:secret", null));
		assertEquals("RTSP/1.0 200 OK", describeThroughProxy(camera("secret", true), "admin:secret", null));
		// standard Base64 (a '+' here), a user name without a password
		assertEquals("RTSP/1.0 200 OK", describeThroughProxy(camera("se~cret", true), "admin:se~cret", null));
		assertEquals("RTSP/1.0 200 OK", describeThroughProxy(camera("", false), "admin", null));
		// the challenge answers a SETUP; then a binary body goes through byte for byte
		assertEquals("RTSP/1.0 200 OK", describeThroughProxy(camera, "admin:secret", null,
				"SETUP %s/track1 RTSP/1.0\r\nCSeq: 0\r\nTransport: RTP/AVP;unicast;client_port=5000-5001\r\n\r\n",
				"OPTIONS * RTSP/1.0\r\nCSeq: 1\r\nContent-Length: 2\r\n\r\n\u00ff\u00fe"));
		BlockingQueue<Object> errors = new LinkedBlockingQueue<Object>();
		assertEquals("", describeThroughProxy(camera, "admin:guess", errors));
		assertEquals(RTSPError.AuthenticationFailed, errors.poll(10, TimeUnit.SECONDS));
	}

	/**
	 * Starts RTSPConnection for the stand-in's stream with these credentials and sends the requests
	 * (%s for the proxy URL), then a DESCRIBE, through the local proxy URL it offers, each after the
	 * reply to the one before; returns the DESCRIBE reply's status line ("" if the proxy closed).
	 */
	private static String describeThroughProxy(CameraStub cam, String userInfo, BlockingQueue<Object> errors, String... before) throws Exception {
		BlockingQueue<String> ready = new LinkedBlockingQueue<String>();
		RTSPConnection proxy = new RTSPConnection(new IRTSPListener() {
			@Override
			public void onRtspProxyReady(String url) {
				ready.add(url);
			}

			@Override
			public void onRtspProxyError(RTSPError reason) {
				if (errors != null)
					errors.add(reason);
			}
		}, "rtsp://" + userInfo + "@127.0.0.1:" + cam.getRtspPort() + "/live");
		new Thread(proxy).start();
		String url = ready.poll(10, TimeUnit.SECONDS);
		assertNotNull("no proxy", url);
		try (Socket s = new Socket("127.0.0.1", new URI(url).getPort())) {
			s.setSoTimeout(10000);
			InputStream in = s.getInputStream();
			StringBuilder reply = new StringBuilder();
			List<String> requests = new ArrayList<String>(Arrays.asList(before));
			requests.add("DESCRIBE %s RTSP/1.0\r\nCSeq: 2\r\nAccept: application/sdp\r\n\r\n");
			for (String request : requests) {
				s.getOutputStream().write(String.format(request, url).getBytes(StandardCharsets.ISO_8859_1));
				reply.setLength(0);
				int c;
				while (reply.indexOf("\r\n\r\n") < 0 && (c = in.read()) >= 0)
					reply.append((char) c);
				if (reply.length() == 0)
					return "";
			}
			assertTrue(reply.toString(), reply.indexOf("\r\nCSeq: 2\r\n") > 0);
			assertTrue(reply.toString(), reply.indexOf("application/sdp") > 0);
			return reply.substring(0, reply.indexOf("\r\n"));
		}
	}
}
