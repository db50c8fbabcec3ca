package hu.kz.domremote2.views;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.content.*;
import android.os.Environment;
import android.os.Looper;
import android.preference.Preference;
import android.view.View;
import android.widget.*;

import androidx.recyclerview.widget.RecyclerView;

import com.dropbox.core.v2.DbxClientV2;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.SignInActivity;
import com.google.android.gms.tasks.Task;
import com.woxthebox.draglistview.DragListView;

import hu.kz.domremote2.Constants;
import hu.kz.domremote2.R;
import hu.kz.domremote2.objects.DomintellDevice;
import hu.kz.domremote2.objects.Profile;
import hu.kz.domremote2.stubs.DriveStub;
import hu.kz.domremote2.stubs.DropboxStub;
import hu.kz.domremote2.utils.*;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.Callable;

import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

/**
 * Export and import of profiles: to a file, to Dropbox and to Google Drive against the stand-ins on
 * 127.0.0.1. The settings entries that start them are behind the licence check, which stays in
 * force: without a licence they are refused. The jobs are driven through the screens those entries
 * start (ExportProfileChooser, DropboxBrowser, GoogleDriveBrowser) with SettingsFragment's extras
 * and request codes, and what SettingsFragment then does with their results is done here the same
 * way, through the same classes.
 */
@RunWith(RobolectricTestRunner.class)
public class ExportImportTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Application app;
	private Profile home, cottage;
	private String homeTree, cottageTree;
	private final List<Runnable> stops = new ArrayList<Runnable>();

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// The app's singletons outlive a test in the same class loader.
		ReflectionHelpers.setStaticField(SettingsProvider.class, "instance", null);
		ReflectionHelpers.setStaticField(Constants.class, "selectedProfile", null);
		ReflectionHelpers.setStaticField(Constants.class, "selectionKnown", false);
		ReflectionHelpers.setStaticField(DropboxClientFactory.class, "sDbxClient", null);
		Constants.rootDevices = null;
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

		// "Home" with the devices of stubs/devices-tree.xml and a password; "Cottage" with one
		// device, settings of its own and an own radio station.
		home = new Profile("home", "Home", "HomeNet", Profile.PROFILE);
		cottage = new Profile("cottage", "Cottage", "", Profile.PROFILE);
		cottage.setProfileCity("Tihany");
		cottage.setProfileCountryCode("HU");
		String tree = new String(Files.readAllBytes(Paths.get("stubs/devices-tree.xml")), StandardCharsets.UTF_8);
		app.getSharedPreferences("home", Context.MODE_PRIVATE).edit()
				.putString("lan_ipaddr", "127.0.0.1").putString("lan_port", "17001").putString("language", "de")
				.putString("devpass", "Secret 1").putString("DEVICES", tree).commit();
		app.getSharedPreferences("cottage", Context.MODE_PRIVATE).edit()
				.putString("inet_ipaddr", "localhost").putString("inet_port", "17002").putBoolean("noti_vibrate", true)
				.putString("reconnectinterval", "30")
				.putString("DEVICES", tree.substring(0, tree.indexOf("<device id=\"living\"")) + "</devices>\r\n").commit();
		Constants.saveProfiles(app, new ArrayList<Profile>(Arrays.asList(home, cottage)));
		homeTree = devices("home");
		cottageTree = devices("cottage");
		Constants.saveCustomStations(app, Arrays.asList(new RadioStation(101.5f, "Jazz FM", RadioStation.CUSTOM_STATION, "A5")));
		Constants.setSelectedProfile(app, home);
	}

	@After
	public void tearDown() {
		for (Runnable r : stops)
			r.run();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Polls for at most 20 s, running the main looper in between. */
	private static boolean await(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end)
				return false;
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(20);
		}
		return true;
	}

	/** The outcome of a Drive helper task (its listeners run on the main looper). */
	private static <T> T done(Task<T> task) throws Exception {
		assertTrue("Drive task not done", await(task::isComplete));
		if (!task.isSuccessful())
			throw task.getException();
		return task.getResult();
	}

	/** The profile's device tree as its XML, with the profile selected while it is read. */
	private String devices(String profileId) {
		Constants.setSelectedProfile(app, Constants.findProfile(app, profileId));
		Constants.loadDevices(app);
		StringBuilder sb = new StringBuilder();
		for (DomintellDevice d : Constants.rootDevices)
			sb.append(d.getAsXml(""));
		return sb.toString();
	}

	private List<String> profileNames() {
		List<String> names = new ArrayList<String>();
		for (Profile p : Constants.getProfiles(app))
			names.add(p.getProfileName());
		return names;
	}

	/** As ManageProfiles deletes a profile: its preferences cleared, the list saved without it. */
	private void delete(Profile gone) {
		app.getSharedPreferences(gone.getProfileId(), Context.MODE_PRIVATE).edit().clear().commit();
		List<Profile> left = new ArrayList<Profile>();
		for (Profile p : Constants.getProfiles(app))
			if (!p.getProfileId().equals(gone.getProfileId()))
				left.add(p);
		Constants.saveProfiles(app, left);
		assertEquals(Arrays.asList("Home"), profileNames());
	}

	/** What SettingsFragment.importFile / importFileDB / importFileGDrive do with the file. */
	private void importFrom(File file) throws Exception {
		try (InputStream in = new FileInputStream(file)) {
			SettingsProvider.importApplicationConfiguration(app, in);
		}
	}

	/** Both profiles are listed again, each with its devices and settings as exported. */
	private void assertBothBack() {
		assertEquals(Arrays.asList("Home", "Cottage"), profileNames());
		Profile c = Constants.findProfile(app, "cottage");
		assertEquals("Tihany", c.getProfileCity());
		assertEquals("HU", c.getProfileCountryCode());
		assertEquals("HomeNet", Constants.findProfile(app, "home").getAutoSelectWifiNetworkName());
		SharedPreferences cp = app.getSharedPreferences("cottage", Context.MODE_PRIVATE);
		assertEquals("localhost", cp.getString("inet_ipaddr", null));
		assertEquals("17002", cp.getString("inet_port", null));
		assertEquals("30", cp.getString("reconnectinterval", null));
		assertTrue(cp.getBoolean("noti_vibrate", false));
		SharedPreferences hp = app.getSharedPreferences("home", Context.MODE_PRIVATE);
		assertEquals("17001", hp.getString("lan_port", null));
		assertEquals("de", hp.getString("language", null));
		assertEquals("Secret 1", hp.getString("devpass", null));
		assertEquals(cottageTree, devices("cottage"));
		List<RadioStation> stations = Constants.getCustomStations(app);
		assertEquals(1, stations.size());
		assertEquals("101.5 Jazz FM", stations.get(0).getFreq() + " " + stations.get(0).getName());
		assertEquals(homeTree, devices("home"));
	}

	private ExportProfileChooser openChooser(String filename) {
		Intent start = new Intent(app, ExportProfileChooser.class).putExtra("FILENAME", filename);
		ExportProfileChooser chooser = Robolectric.buildActivity(ExportProfileChooser.class, start).setup().get();
		idle();
		return chooser;
	}

	/**
	 * ExportProfileChooser as SettingsFragment starts it (the file name in FILENAME): the profiles'
	 * rows ticked, OK. Its result: FILENAME as given, EXPORTFILE the written file.
	 */
	private Intent export(String filename, String... names) throws Exception {
		ExportProfileChooser chooser = openChooser(filename);
		RecyclerView rows = ((DragListView) chooser.findViewById(R.id.chooseprofile_list)).getRecyclerView();
		assertEquals(Constants.getProfiles(app).size(), rows.getChildCount());
		for (int i = 0; i < rows.getChildCount(); i++) {
			View row = rows.getChildAt(i);
			if (Arrays.asList(names).contains(((Profile) row.getTag()).getProfileName()))
				((CheckBox) row.findViewById(R.id.editable_listview_selected)).performClick();
		}
		chooser.findViewById(R.id.editable_listitem_layout_ok).performClick();
		assertTrue("the export does not end", await(chooser::isFinishing));
		assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
		Intent result = shadowOf(chooser).getResultIntent();
		assertEquals(filename, result.getStringExtra("FILENAME"));
		assertTrue(new File(result.getStringExtra("EXPORTFILE")).isFile());
		return result;
	}

	/** Taps the row, then OK in the browser's "import ...?" question. */
	private void pick(ListView list, int position) {
		View row = list.getAdapter().getView(position, null, list);
		list.performItemClick(row, position, list.getAdapter().getItemId(position));
		idle();
		AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(question.isShowing());
		question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void withoutALicenceTheExportAndImportEntriesAreRefused() throws Exception {
		ActivityController<Settings> settings = Robolectric.buildActivity(Settings.class).setup();
		idle();
		SettingsFragment fragment = (SettingsFragment) settings.get().getFragmentManager().findFragmentByTag("settings");
		shadowOf(settings.get()).clearNextStartedActivities();
		AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
		String refused = app.getString(R.string.t_freeversionlimitsettings);
		for (String key : new String[] { "export", "import", "dropboxacc", "exportdropbox", "importdropbox", "googledriveacc",
				"exportgdrive", "importgdrive" }) {
			Preference p = fragment.findPreference(key);
			assertFalse(key + " enabled without a licence", p.isEnabled());
			p.performClick(fragment.getPreferenceScreen());
			idle();
			if (key.equals("googledriveacc"))
				continue; // only signs in; it exports nothing
			// the entry's own check, should the entry be reached anyway
			int toasts = ShadowToast.shownToastCount();
			p.getOnPreferenceClickListener().onPreferenceClick(p);
			idle();
			assertEquals(key, toasts + 1, ShadowToast.shownToastCount());
			assertEquals(key, refused, ShadowToast.getTextOfLatestToast());
		}
		assertNull("a screen was started", shadowOf(settings.get()).getNextStartedActivity());
		assertSame("a dialog was shown", shown, ShadowAlertDialog.getLatestAlertDialog());

		// without the storage permission each Drive entry asks with its own code; the answer comes
		// back through the Settings host: denied, the message; allowed, the licence check refuses
		shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		String[] storage = { Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE };
		for (String key : new String[] { "exportgdrive", "importgdrive" }) {
			Preference p = fragment.findPreference(key);
			p.getOnPreferenceClickListener().onPreferenceClick(p);
			int code = shadowOf(settings.get()).getLastRequestedPermission().requestCode;
			assertEquals(key, key.equals("exportgdrive") ? 10012 : 10013, code);
			settings.get().onRequestPermissionsResult(code, storage, new int[] { -1, -1 });
			assertEquals(app.getString(R.string.t_permissionnotgranted), ShadowToast.getTextOfLatestToast());
			settings.get().onRequestPermissionsResult(code, storage, new int[] { 0, 0 });
			assertEquals(refused, ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void twoProfilesExportedToAFileComeBackAfterOneIsDeleted() throws Exception {
		String backup = SDCard.getSDCardPath() + "domRemote/backup.json";
		new File(backup).getParentFile().mkdirs();
		Intent result = export(backup, "Home", "Cottage");
		// request 2002: the chosen profiles go from the temporary file to the named one
		Files.copy(Paths.get(result.getStringExtra("EXPORTFILE")), Paths.get(backup));

		delete(cottage);
		importFrom(new File(backup));
		assertBothBack();
	}

	@Test
	public void profilesExportedToDropboxComeBackThroughTheDropboxBrowser() throws Exception {
		File account = tmp.newFolder("dropbox");
		final DropboxStub dropbox = new DropboxStub(0, account, "token-42");
		dropbox.start();
		stops.add(dropbox::stop);
		DropboxStub.trust(dropbox.getCertificate());
		// the stored token stands for the linked account; the host points the client here
		SettingsProvider.getInstance(app).storeData("dbx_access_token", "token-42");
		SettingsProvider.getInstance(app).storeData("dbx_host", dropbox.getHost());

		// request 2000: the export is uploaded under /appConfig/<name>
		Intent result = export("backup.json", "Home", "Cottage");
		DbxClientV2 client = DropboxClientFactory.getClient(app);
		try (InputStream in = new FileInputStream(result.getStringExtra("EXPORTFILE"))) {
			client.files().upload("/appConfig/" + result.getStringExtra("FILENAME")).uploadAndFinish(in);
		}
		assertTrue(new File(account, "appConfig/backup.json").isFile());
		delete(cottage);

		// the import entry's screen (REQUEST_CODE 7) lists /appConfig; the file is picked
		Intent open = new Intent(app, DropboxBrowser.class).putExtra("REQUEST_CODE", 7);
		DropboxBrowser browser = Robolectric.buildActivity(DropboxBrowser.class, open).setup().get();
		final ListView list = (ListView) browser.findViewById(R.id.dropbox_listview);
		assertTrue("nothing listed", await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1));
		assertEquals("/appConfig", ((TextView) browser.findViewById(R.id.dropbox_currdir)).getText().toString());
		pick(list, 0);
		assertTrue(browser.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(browser).getResultCode());
		Intent picked = shadowOf(browser).getResultIntent();
		assertEquals("/appconfig/backup.json", picked.getStringExtra("FILENAME"));

		// request 7 at the settings screen: the file is downloaded and imported
		Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
		SettingsFragment fragment = (SettingsFragment) settings.getFragmentManager().findFragmentByTag("settings");
		settings.onActivityResult(7, Activity.RESULT_OK, picked);
		assertTrue("not imported", await(() -> profileNames().size() == 2));
		assertBothBack();

		// the next export proposes the imported file's name; changed, it goes to /appConfig/y.json
		fragment.showExportDialogDB();
		Dialog name = ShadowDialog.getLatestDialog();
		EditText box = (EditText) name.findViewById(R.id.dialog_filename_filename);
		assertEquals("backup.json", box.getText().toString());
		box.setText("y.json");
		name.findViewById(R.id.dialog_filename_ok).performClick();
		assertTrue("no chooser", await(() -> shadowOf(settings).peekNextStartedActivityForResult() != null));
		Intent chooser = shadowOf(settings).getNextStartedActivityForResult().intent;
		assertEquals("y.json", chooser.getStringExtra("FILENAME"));
		settings.onActivityResult(2000, Activity.RESULT_OK, export("y.json", "Home"));
		assertTrue("not uploaded", await(() -> new File(account, "appConfig/y.json").isFile()));
	}

	@Test
	public void profilesExportedToGoogleDriveComeBackThroughTheGoogleDriveBrowser() throws Exception {
		File drive = tmp.newFolder("drive");
		final DriveStub stub = new DriveStub(0, drive.toPath());
		stub.start();
		stops.add(stub::stop);
		SettingsProvider.getInstance(app).storeData("gdrive_url", "http://127.0.0.1:" + stub.getPort() + "/");

		// A new user opens the import entry's screen (REQUEST_CODE 600): it signs in first, then
		// shows the app's folder, made empty on the Drive.
		Intent open = new Intent(app, GoogleDriveBrowser.class).putExtra("REQUEST_CODE", 600);
		ActivityController<GoogleDriveBrowser> first = Robolectric.buildActivity(GoogleDriveBrowser.class, open).setup();
		ShadowActivity.IntentForResult signIn = shadowOf(first.get()).getNextStartedActivityForResult();
		assertNotNull("no sign-in", signIn);
		SignInActivity signedIn = Robolectric.buildActivity(SignInActivity.class, signIn.intent).setup().get();
		shadowOf(first.get()).receiveResult(signIn.intent, shadowOf(signedIn).getResultCode(), shadowOf(signedIn).getResultIntent());
		final ListView empty = (ListView) first.get().findViewById(R.id.dropbox_listview);
		assertTrue("nothing listed", await(() -> empty.getAdapter() != null));
		assertEquals(0, empty.getAdapter().getCount());
		assertTrue(new File(drive, "domRemote").isDirectory());
		first.pause().stop().destroy();

		// request 2001, for the signed-in account: into the folder "domRemote"
		Intent result = export("backup.json", "Home", "Cottage");
		GoogleDriveServiceHelper helper = new GoogleDriveServiceHelper(GoogleDriveServiceHelper.getGoogleDriveService(app,
				GoogleSignIn.getLastSignedInAccount(app), "domRemote client"));
		GoogleDriveFileHolder folder = done(helper.createFolderIfNotExist("domRemote", null));
		done(helper.uploadFile(new FileInputStream(result.getStringExtra("EXPORTFILE")), result.getStringExtra("FILENAME"),
				GoogleDriveServiceHelper.EXPORT_TYPE_PLAIN_TEXT, folder.getId()));
		assertTrue(new File(drive, "domRemote/backup.json").isFile());
		delete(cottage);

		// signed in now: the screen lists the folder at once; the file is picked
		GoogleDriveBrowser browser = Robolectric.buildActivity(GoogleDriveBrowser.class, open).setup().get();
		assertNull(shadowOf(browser).getNextStartedActivityForResult());
		final ListView list = (ListView) browser.findViewById(R.id.dropbox_listview);
		assertTrue("nothing listed", await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1));
		pick(list, 0);
		assertTrue(browser.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(browser).getResultCode());
		Intent picked = shadowOf(browser).getResultIntent();
		assertEquals(new File(drive, "domRemote/backup.json").length(), picked.getLongExtra("FILESIZE", 0));

		// request 600: the file is downloaded and imported
		File downloaded = tmp.newFile("download.json");
		done(helper.downloadFile(new FileOutputStream(downloaded), picked.getStringExtra("FILEID")));
		importFrom(downloaded);
		assertBothBack();
	}

	@Test
	public void aFileThatIsNotAnExportIsRefusedAndChangesNothing() throws Exception {
		File dir = new File(SDCard.getSDCardPath() + "domRemote");
		dir.mkdirs();
		File text = new File(dir, "readme.json");
		Files.write(text.toPath(), "Not an export at all".getBytes(StandardCharsets.UTF_8));
		try {
			importFrom(text);
			fail("text was imported");
		} catch (JsonProcessingException e) {
			// what SettingsFragment.importFile logs (Log.w); the Dropbox and Drive imports drop it
		}
		// JSON of something else holds no profiles: nothing is imported
		File notes = new File(dir, "notes.json");
		Files.write(notes.toPath(), "{\"shopping\":[\"milk\",\"bread\"]}".getBytes(StandardCharsets.UTF_8));
		importFrom(notes);

		assertEquals(Arrays.asList("Home", "Cottage"), profileNames());
		assertEquals("home", Constants.getSelectedProfile(app).getProfileId());
		assertEquals("17001", app.getSharedPreferences("home", Context.MODE_PRIVATE).getString("lan_port", null));
		assertEquals(homeTree, devices("home"));
	}

	@Test
	public void anExportWithNoProfileChosenIsRefused() throws Exception {
		ExportProfileChooser chooser = openChooser("backup.json");
		chooser.findViewById(R.id.editable_listitem_layout_ok).performClick();
		idle();
		assertEquals(app.getString(R.string.m_selectprofilefirst), ShadowToast.getTextOfLatestToast());
		assertFalse(chooser.isFinishing());
		File[] written = chooser.getExternalCacheDir().listFiles();
		assertTrue("a file was written", written == null || written.length == 0);
	}

	@Test
	public void anImportReplacesTheProfilesOfItsIdsAndKeepsTheOthers() throws Exception {
		ByteArrayOutputStream export = new ByteArrayOutputStream();
		SettingsProvider.exportAppConfiguration(app, Arrays.asList(cottage, home), export);

		// Afterwards: Home gets another port, password and no devices; Cottage a password; a new
		// profile "Office" is made and selected.
		app.getSharedPreferences("home", Context.MODE_PRIVATE).edit().putString("lan_port", "17999")
				.putString("devpass", "Other").remove("DEVICES").commit();
		app.getSharedPreferences("cottage", Context.MODE_PRIVATE).edit().putString("devpass", "Later").commit();
		Profile office = new Profile("office", "Office", "", Profile.PROFILE);
		app.getSharedPreferences("office", Context.MODE_PRIVATE).edit().putString("lan_port", "17003").commit();
		Constants.saveProfiles(app, new ArrayList<Profile>(Arrays.asList(home, office, cottage)));
		Constants.setSelectedProfile(app, office);

		SettingsProvider.importApplicationConfiguration(app, new ByteArrayInputStream(export.toByteArray()));

		// the file's profiles in its order first, then the others; the file's first is selected
		assertEquals(Arrays.asList("Cottage", "Home", "Office"), profileNames());
		assertEquals("cottage", Constants.getSelectedProfile(app).getProfileId());
		SharedPreferences hp = app.getSharedPreferences("home", Context.MODE_PRIVATE);
		assertEquals("17001", hp.getString("lan_port", null));
		// each profile's password is the one it was exported with, none where it had none
		assertEquals("Secret 1", hp.getString("devpass", null));
		assertEquals("", app.getSharedPreferences("cottage", Context.MODE_PRIVATE).getString("devpass", null));
		assertEquals(homeTree, devices("home"));
		assertEquals("17003", app.getSharedPreferences("office", Context.MODE_PRIVATE).getString("lan_port", null));
	}

	@Test
	public void aProfilePictureTravelsInTheExportAndIsWrittenBackUnderBackgrounds() throws Exception {
		byte[] png = new byte[3000];
		for (int i = 0; i < png.length; i++)
			png[i] = (byte) (i * 31);
		File picture = new File(app.getCacheDir(), "porch.png");
		Files.write(picture.toPath(), png);
		home.setProfilePicture(picture.getPath());
		Constants.saveProfiles(app, new ArrayList<Profile>(Arrays.asList(home, cottage)));

		ByteArrayOutputStream export = new ByteArrayOutputStream();
		SettingsProvider.exportAppConfiguration(app, Constants.getProfiles(app), export);
		picture.delete();
		SettingsProvider.importApplicationConfiguration(app, new ByteArrayInputStream(export.toByteArray()));

		File back = new File(SDCard.getSDCardPath() + "domRemote/backgrounds/porch.png");
		assertEquals(back.getPath(), Constants.findProfile(app, "home").getProfilePicture());
		assertArrayEquals(png, Files.readAllBytes(back.toPath()));
		assertEquals("", Constants.findProfile(app, "cottage").getProfilePicture());

		// A picture name that climbs out of the backgrounds folder writes nothing there or above.
		String edited = export.toString("UTF-8").replace("\"fileName\":\"porch.png\"", "\"fileName\":\"../../porch2.png\"");
		assertNotEquals(export.toString("UTF-8"), edited);
		SettingsProvider.importApplicationConfiguration(app, new ByteArrayInputStream(edited.getBytes(StandardCharsets.UTF_8)));
		assertFalse(new File(SDCard.getSDCardPath() + "porch2.png").exists());
		assertEquals("", Constants.findProfile(app, "home").getProfilePicture());
	}
}
