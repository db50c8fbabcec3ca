/*
 * Host for starting the app here, not part of the app: Robolectric plays the phone. It starts the
 * controller stand-in, does what the user and Android do before the app runs (a profile pointed at
 * the stand-in with a device tree, the permissions Splash asks for, NetworkService created and
 * bound), starts the launcher activity Splash, lets it log in and open Main, then prints what Main
 * shows and draws the screen to target/main-screen.png.
 *
 * Run (README "Start"):
 *   mvn -B test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false \
 *       -Dcontroller.devices=stubs/controller-devices.txt -Dapp.devices=stubs/devices-tree.xml
 *   controller.devices  the stand-in's device file (format in ControllerDevices.java)
 *   app.devices         the profile's device tree, the DEVICES XML that Constants.saveDevices stores
 * Its name matches no surefire test pattern, so a plain "mvn test" leaves it out.
 */
package hu.kz.domremote2.stubs;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import hu.kz.domremote2.Constants;
import hu.kz.domremote2.R;
import hu.kz.domremote2.objects.Profile;
import hu.kz.domremote2.services.NetworkService;
import hu.kz.domremote2.views.Main;
import hu.kz.domremote2.views.Splash;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class AppLauncher {

	@Test
	public void start() throws Exception {
		Path devices = Paths.get(System.getProperty("controller.devices", "stubs/controller-devices.txt"));
		Path tree = Paths.get(System.getProperty("app.devices", "stubs/devices-tree.xml"));
		ControllerStub controller = new ControllerStub(false, 0, devices, "", 120);
		controller.start();
		try {
			Application app = RuntimeEnvironment.getApplication();
			// Android's part: the phone is on a Wi-Fi network, Splash gets the permissions it asks for,
			// and the service it starts and binds is there.
			shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
					ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
			shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
			ServiceController<NetworkService> service = Robolectric.buildService(NetworkService.class).create();
			shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, NetworkService.class),
					service.get().onBind(new Intent(app, NetworkService.class)));

			// The user's part: a profile whose controller is the stand-in, with its device tree.
			Constants.saveProfiles(app, new ArrayList<Profile>(Arrays.asList(new Profile("home", "Home", "", Profile.PROFILE))));
			String port = String.valueOf(controller.getPort());
			app.getSharedPreferences("home", Context.MODE_PRIVATE).edit()
					.putString("lan_ipaddr", "127.0.0.1").putString("lan_port", port)
					.putString("inet_ipaddr", "127.0.0.1").putString("inet_port", port)
					.putString("DEVICES", new String(Files.readAllBytes(tree), StandardCharsets.UTF_8)).commit();

			Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
			Intent next = null;
			for (int i = 0; i < 400 && next == null; i++) {
				idle(50);
				next = shadowOf(splash).getNextStartedActivity();
			}
			assertNotNull("Splash did not open Main; last message: " + ShadowToast.getTextOfLatestToast(), next);
			Main main = Robolectric.buildActivity(Main.class, next).setup().get();
			// Main asks the controller for every state; the stand-in answers at once.
			for (int i = 0; i < 20; i++)
				idle(100);

			print(main);
			draw(main.getWindow().getDecorView(), "target/main-screen.png");
			service.destroy();
		} finally {
			controller.stop();
		}
	}

	private static void idle(long ms) throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		Thread.sleep(ms);
	}

	/** The header (folder, connection, controller time), then each row of the folder as it is drawn. */
	private static void print(Main main) {
		StringBuilder sb = new StringBuilder("\n=== Main: ");
		sb.append(((TextView) main.findViewById(R.id.main_label)).getText()).append(" | ")
				.append(main.findViewById(R.id.main_connstatus).getContentDescription()).append(" | ")
				.append(((TextView) main.findViewById(R.id.main_time)).getText()).append('\n');
		ListView list = (ListView) main.findViewById(R.id.main_list);
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			StringBuilder row = new StringBuilder();
			describe(adapter.getView(i, null, list), row);
			sb.append("  ").append(row.toString().trim()).append('\n');
		}
		System.out.println(sb);
	}

	/** Visible texts, buttons as [x] / [ ] with their text, sliders as level/max. */
	private static void describe(View v, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof SeekBar) {
			sb.append(" | level ").append(((SeekBar) v).getProgress()).append('/').append(((SeekBar) v).getMax());
		} else if (v instanceof CompoundButton) {
			sb.append(" | [").append(((CompoundButton) v).isChecked() ? 'x' : ' ').append("] ").append(((CompoundButton) v).getText());
		} else if (v instanceof TextView) {
			CharSequence t = ((TextView) v).getText();
			if (t.length() > 0)
				sb.append(v.getId() == R.id.listitem_label ? "" : " | ").append(t);
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				describe(((ViewGroup) v).getChildAt(i), sb);
		}
	}

	private static void draw(View root, String file) {
		try {
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			try (OutputStream out = new FileOutputStream(file)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Screen drawn to " + file);
		} catch (Throwable e) {
			System.out.println("The screen could not be drawn here: " + e);
		}
	}
}
