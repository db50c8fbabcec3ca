/*
 * Lets the user browse a Dropbox folder tree and pick a file to import, returning its lowercased
 * path as the "FILENAME" result extra with RESULT_OK. The start folder comes from the
 * "REQUEST_CODE" intent extra. Folder listings run on background threads through the Dropbox
 * client. Label, list and dialog updates are posted to dataHandler as runnables that read the
 * shared fields currdirentry, dlva and dialog. While started, the activity binds to NetworkService
 * and registers a notification callback whose methods do nothing; onStop removes it and unbinds.
 */
package hu.kz.domremote2.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;

import hu.kz.domremote2.R;
import hu.kz.domremote2.adapters.DropboxListViewAdapter;
import hu.kz.domremote2.services.IServiceMethods;
import hu.kz.domremote2.services.NetworkService;
import hu.kz.domremote2.utils.DropboxClientFactory;
import hu.kz.domremote2.utils.SettingsProvider;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class DropboxBrowser extends Activity {

	/**
	 * Kept as a field so the OK and No listeners can dismiss the dialog through it; they are
	 * created before the dialog exists.
	 */
	private AlertDialog importDialog = null;

	/**
	 * Label showing the current directory path.
	 */
	private TextView currdir;

	/**
	 * Current directory path.
	 */
	private String currdirentry;

	/**
	 * Root directory path.
	 */
	private String rootdir;

	/**
	 * ListView to display files.
	 */
	private ListView lv;

	/**
	 * Application context.
	 */
	private Context context;

	/**
	 * Handler for UI.
	 */
	final Handler dataHandler = new Handler();

	/**
	 * Dialog for asyn task handling.
	 */
	private ProgressDialog dialog;

	/**
	 * Dropbox api interface.
	 */
	private DbxClientV2 mDBApi;

	/**
	 * Dropbox list adapter to be displayed in listview.
	 */
	private DropboxListViewAdapter<Metadata> dlva;

	/**
	 * Updates the current directory label.
	 */
	final Runnable updateCurrdir = new Runnable() {
		public void run() {
			// currdirentry is written by a worker thread before this runnable is posted, so the
			// label shows the folder just listed.
			currdir.setText(currdirentry);
		}
	};

	/**
	 * Updates list view.
	 */
	final Runnable updateListview = new Runnable() {
		public void run() {
			// The adapter is reattached on every update because each listing builds a new
			// DropboxListViewAdapter instance in dlva.
			lv.setAdapter(dlva);
			dlva.notifyDataSetChanged();
		}
	};

	/**
	 * Shows an alert about dropbox is not linked.
	 */
	final Runnable DropboxUnlinkedAlert = new Runnable() {
		public void run() {
			AlertDialog.Builder adb = new AlertDialog.Builder(context);
			adb
					.setTitle(R.string.d_warning)
					.setMessage(R.string.t_dropboxunlinked).create().show();
		}
	};

	/**
	 * Shows an alert in case of dropbox error.
	 */
	final Runnable DropboxErrorAlert = new Runnable() {
		public void run() {
			AlertDialog.Builder adb = new AlertDialog.Builder(context);
			adb.setTitle(R.string.d_warning).setMessage(R.string.t_dropboxerror)
					.create().show();
		}
	};

	/**
	 * Shows a progress dialog.
	 */
	final Runnable showDialog = new Runnable() {
		public void run() {
			// Stored in the field so hideDialog can dismiss this exact instance later.
			dialog = new ProgressDialog(context);
			dialog.setIndeterminate(true);
			dialog.setMessage(context.getResources().getString(
					R.string.l_loading));
			dialog.setCancelable(false);
			dialog.show();
		}
	};

	/**
	 * Hides progress dialog.
	 */
	final Runnable hideDialog = new Runnable() {
		public void run() {
			if (dialog != null)
				dialog.dismiss();
			// Clearing the field makes further hideDialog posts do nothing, so hiding twice is
			// harmless.
			dialog = null;
		}
	};

	/**
	 * Service stub to access the network service.
	 */
	IServiceMethods service;

	/**
	 * Connection to service.
	 */
	NetworkServiceConnection conn;

	/**
	 * Event notification interface.
	 */
	private IClientNotification notification = new IClientNotification.Stub() {

		@Override
		public void notifyDeviceChanged(String devname) throws RemoteException {
		}

		@Override
		public void notifyEvent(int eventMsg) throws RemoteException {
		}

		@Override
		public void notifyEventWarning(int event, String details)
				throws RemoteException {
		}
	};

	@Override
	protected void onStart() {
		super.onStart();
		// A new connection object is made on every start and is the one unbound in onStop.
		conn = new NetworkServiceConnection();
		this.bindService(new Intent(DropboxBrowser.this,
				NetworkService.class), conn, Context.BIND_AUTO_CREATE);
		Log.d("domRemote", "onStart");
	}

	@Override
	protected void onStop() {
		super.onStop();
		// service is null until onServiceConnected runs, or again after a disconnect; the remove
		// call is skipped then.
		if (service != null) {
			try {
				service.removeNotificationRequester(notification.asBinder());
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		if (conn != null) {
			try {
				// Wrapped in a catch because unbindService throws when the connection is not
				// currently bound.
				this.unbindService(conn);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		Log.d("domRemote", "onStop");
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The orientation is fixed from a boolean resource, so the activity does not rotate
		// between the two.
		if (this.getResources().getBoolean(R.bool.portrait)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}

		this.context = this;

		SettingsProvider sp = SettingsProvider.getInstance(this);

		// language for the activity need to be set based on settings
		Locale locale = new Locale(sp.getLanguage());
		// The locale is applied before setContentView, so the layout and strings load in the
		// language from the settings.
		Locale.setDefault(locale);
		Configuration config = getBaseContext().getResources()
				.getConfiguration();
		config.locale = locale;
		getBaseContext()
				.getResources()
				.updateConfiguration(
						config,
						getBaseContext().getResources().getDisplayMetrics());

		mDBApi = DropboxClientFactory.getClient(this);

		// A null client ends the activity at once, and the return keeps the rest of onCreate from
		// running.
		if (mDBApi == null) {
			// access token not valid
			Toast.makeText(context, R.string.t_dropbox_acc_invalid,
					Toast.LENGTH_LONG).show();
			finish();
			return;
		}

		// With no extra, the default 7 selects "/appConfig".
		int reqCode = getIntent().getIntExtra("REQUEST_CODE", 7);

		switch (reqCode) {
		case 7:
			this.rootdir = "/appConfig";
			break;
		case 8:
			this.rootdir = "/settings";
			break;
		case 24:
			this.rootdir = "/profiles";
			break;
		// Any other code leaves rootdir unassigned, so it stays null.
		default:
			break;
		}

		setContentView(R.layout.dropbox_browser);

		final ImageButton btnBack = (ImageButton) findViewById(R.id.dropbox_back);
		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Going back stops once the current path equals rootdir. Listed paths are
				// lowercased with getPathLower(), so the comparison ignores case.
				if (currdirentry != null && !rootdir.equalsIgnoreCase(currdirentry)) {
					new Thread(new Runnable() {
						public void run() {
							// The text after the last slash is cut off, e.g. "/profiles/a/b"
							// becomes "/profiles/a".
							currdirentry = getParentFolder(currdirentry);
							if (currdirentry == null) {
								currdirentry = rootdir;
							}
							// The listing runs on this worker thread, and the label and list are
							// updated only through posted runnables.
							List<Metadata> lent = getFilesInFolderDB(currdirentry);
							sortFiles(lent);
							dataHandler.post(updateCurrdir);
							dlva = new DropboxListViewAdapter<Metadata>(
									context,
									R.layout.dropbox_listitem_layout_text,
									R.id.listitem_label, lent);
							dataHandler.post(updateListview);
						}
					}).start();
				}
			}
		});

		currdir = (TextView) findViewById(R.id.dropbox_currdir);
		// entry listview
		lv = (ListView) findViewById(R.id.dropbox_listview);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parentView, View view,
					int position, long id) {

				// Only rows whose view tag is a Metadata entry respond; any other tag is ignored.
				Object tag = view.getTag();
				if (tag instanceof Metadata) {
					final Metadata entry = (Metadata) tag;

					boolean isfolder = entry instanceof FolderMetadata;

					// Folders named "settings" or "profiles", in any case, are not opened; they do
					// nothing on click.
					if (isfolder
							&& (!entry.getName().equalsIgnoreCase("settings") && !entry
									.getName().equalsIgnoreCase("profiles"))) {

						new Thread(new Runnable() {
							public void run() {
								List<Metadata> lent = getFilesInFolderDB(entry
										.getPathLower());
								// The current path is set only after the listing returns. A failed
								// listing yields an empty list but still moves into the folder.
								currdirentry = entry.getPathLower();
								dataHandler.post(updateCurrdir);
								dlva = new DropboxListViewAdapter<Metadata>(
										context,
										R.layout.dropbox_listitem_layout_text,
										R.id.listitem_label, lent);
								dataHandler.post(updateListview);
							}
						}).start();
					} else if (!isfolder) { // confirm import
						importDialog = new AlertDialog.Builder(context)
								.setTitle(R.string.l_import)
								.setMessage(
										String.format(
												context.getResources()
														.getString(
																R.string.l_importconfirm),
												entry.getName()))
								.setPositiveButton(R.string.l_ok,
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												importDialog.dismiss();
												Intent intent = new Intent();
												// The lowercased Dropbox path is returned to the
												// caller, which must read "FILENAME" from the result
												// intent.
												intent.putExtra("FILENAME",
														entry.getPathLower());
												setResult(RESULT_OK, intent);
												finish();
											}
										})
								.setNegativeButton(R.string.l_no,
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												importDialog.dismiss();
											}

										}).create();
						importDialog.show();
					}
				}
			}
		});
		// The label starts at rootdir, while the list stays empty until the first listing thread
		// posts updateListview.
		currdir.setText(rootdir);

		// get initial list of files
		new Thread(new Runnable() {
			public void run() {
				try {
					// The first listing calls the client directly and shows no progress dialog. On
					// DbxException it is only logged and the list stays empty.
					ListFolderResult mtd = mDBApi.files().listFolder(rootdir);
					dlva = new DropboxListViewAdapter<Metadata>(context,
							R.layout.dropbox_listitem_layout_text,
							R.id.listitem_label, sortFiles(mtd.getEntries()));
					dataHandler.post(updateListview);
				} catch (DbxException e) {
					Log.d("domRemote", e.getMessage(), e);
				}
			}
		}).start();
	}

	private List<Metadata> sortFiles(List<Metadata> list) {

		// Sorts in place and returns the same list, so callers can use it directly as the
		// adapter's data.
		Collections.sort(list, new Comparator<Metadata>() {

			@Override
			public int compare(Metadata arg0, Metadata arg1) {
				// folders first, then entries by name
				boolean isfolder = arg0 instanceof FolderMetadata;

				// Folders always come before files. For a folder "b" and a file "a", the folder
				// "b" is listed first.
				if (isfolder && !(arg1 instanceof FolderMetadata)) {
					return -1;
				}
				if (arg1 instanceof FolderMetadata && !isfolder) {
					return 1;
				}
				// Names of the same kind are compared with String.compareTo, which is
				// case-sensitive, so "Z" sorts before "a".
				return arg0.getName().compareTo(arg1.getName());
			}
		});
		return list;
	}

	public List<Metadata> getFilesInFolderDB(String path) {

		// Called from worker threads. The progress dialog is shown through the handler because
		// views may only be touched on the main thread.
		dataHandler.post(showDialog);
		try {
			ListFolderResult mtd = mDBApi.files().listFolder(path);
			return sortFiles(mtd.getEntries());
		} catch (Exception e) {
			// Any failure of the listing is reported with the "unlinked" alert, whatever the
			// actual cause.
			dataHandler.post(DropboxUnlinkedAlert);
		} finally {
			// Runs both after a successful return and after a failure.
			dataHandler.post(hideDialog);
		}
		// Reached only after a caught failure. The null check in hideDialog makes this second post
		// harmless, and callers get an empty list rather than null.
		dataHandler.post(hideDialog);
		return new LinkedList<Metadata>();
	}

	public String getParentFolder(String path) {
		// lastIndexOf finds the final slash, e.g. "/settings/x" gives "/settings". A path with no
		// slash falls back to rootdir.
		if (path.lastIndexOf("/") > -1) {
			return path.substring(0, path.lastIndexOf("/"));
		}
		return rootdir;
	}

	class NetworkServiceConnection implements ServiceConnection {

		@Override
		public void onServiceConnected(ComponentName name, IBinder s) {
			// The raw binder is wrapped in the AIDL proxy, and the notification callback is
			// registered with the service right away.
			service = IServiceMethods.Stub.asInterface(s);
			try {
				service.addNotificationRequester(notification.asBinder());
			} catch (Exception e) {
				Log.w("domRemote", e);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Clearing the stub makes onStop skip removeNotificationRequester after the service
			// process has gone.
			service = null;
		}
	};
}
