/*
 * Lets the user tick saved profiles and exports the ticked ones as a JSON configuration file for
 * the activity that started it. Ticks are kept in selectedProfileList, which the list adapter
 * fills and clears through its selection callback. OK writes the selection to a temporary file in
 * the external cache on a background task. On success the activity returns that file's path,
 * together with the FILENAME extra it was launched with. While started, the activity stays bound
 * to NetworkService and registers a notification binder that ignores every event; onStop
 * unregisters it and unbinds.
 */
package hu.kz.domremote2.views;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.woxthebox.draglistview.DragListView;

import hu.kz.domremote2.Constants;
import hu.kz.domremote2.R;
import hu.kz.domremote2.adapters.ProfileItemAdapter;
import hu.kz.domremote2.objects.Profile;
import hu.kz.domremote2.services.IServiceMethods;
import hu.kz.domremote2.services.NetworkService;
import hu.kz.domremote2.utils.SettingsProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class ExportProfileChooser extends AppCompatActivity {
    /**
     * Profiles currently ticked, in tick order; membership is tested with contains, so it depends
     * on Profile equality. The export task reads it on a background thread.
     */
    private List<Profile> selectedProfileList = new ArrayList<>();
    private NetworkServiceConnection conn;
    /**
     * Non-null only between onServiceConnected and onServiceDisconnected, which is why onStop
     * checks it before unregistering.
     */
    private IServiceMethods service;
    private ImageButton cancelBtn, okBtn;
    private DragListView profileListView;
    private ProfileItemAdapter profileAdapter;
    private ProgressBar progressBar;
    /**
     * Callback binder handed to the service; all three methods are empty, so incoming events are
     * ignored while the activity is registered.
     */
    private IClientNotification notification = new IClientNotification.Stub() {

        @Override
        public void notifyEventWarning(int eventid, String msg) throws RemoteException {
        }

        @Override
        public void notifyEvent(int eventid) throws RemoteException {
        }

        @Override
        public void notifyDeviceChanged(String deviceid) throws RemoteException {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Orientation is fixed from a boolean resource, so the screen never rotates while the
        // chooser is open.
        if (getResources().getBoolean(R.bool.portrait)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        setContentView(R.layout.content_export_profile_chooser);

        okBtn = findViewById(R.id.editable_listitem_layout_ok);
        cancelBtn = findViewById(R.id.editable_listitem_layout_cancel);
        profileListView = findViewById(R.id.chooseprofile_list);
        progressBar = findViewById(R.id.progress_circular);

        // Spinner stays hidden until the export task's onPreExecute shows it.
        progressBar.setIndeterminate(true);
        progressBar.setVisibility(View.GONE);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel returns RESULT_CANCELED with no data intent.
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With nothing ticked no task starts; a toast asks the user to select a profile
                // first.
                if (selectedProfileList != null && !selectedProfileList.isEmpty()) {
                    // The file is written off the UI thread. The result is the temp file path, or
                    // null when anything failed.
                    AsyncTask<Void, Void, String> asyncExportProfilesTask = new AsyncTask<Void, Void, String>() {
                        @Override
                        protected String doInBackground(Void... params) {
                            File tmp = null;
                            try {
                                // createTempFile inserts generated characters between prefix and
                                // suffix, so each export gets a distinct name ending in .json in
                                // the external cache dir.
                                tmp = File.createTempFile("domremote", ".json", getExternalCacheDir());
                                FileOutputStream fos = new FileOutputStream(tmp);
                                SettingsProvider.exportAppConfiguration(ExportProfileChooser.this, selectedProfileList, fos);
                                fos.close();
                            } catch (Exception e) {
                                // Failures while creating, writing or closing the file all land
                                // here; the partly written file is deleted and null tells
                                // onPostExecute to report failure.
                                Log.e("domRemote", e.getMessage(), e);

                                if (tmp != null) {
                                    tmp.delete();
                                }

                                return null;
                            }

                            // Reached only when the export and close both completed.
                            return tmp.getPath();
                        }

                        @Override
                        protected void onPreExecute() {
                            progressBar.setVisibility(View.VISIBLE);
                        }

                        @Override
                        protected void onPostExecute(String tmpFilePath) {
                            progressBar.setVisibility(View.GONE);

                            // TextUtils.isEmpty treats null as empty, so a failed export shows a
                            // toast and leaves the chooser open for another try.
                            if (!TextUtils.isEmpty(tmpFilePath)) {
                                Intent resData = new Intent();
                                resData.putExtra("EXPORTFILE", tmpFilePath);
                                // FILENAME is passed back unchanged from the launching intent, so
                                // the caller gets back the name it supplied.
                                resData.putExtra("FILENAME", getIntent().getStringExtra("FILENAME"));
                                setResult(RESULT_OK, resData);
                                finish();
                            } else {
                                Toast.makeText(ExportProfileChooser.this, R.string.m_failedtoexportprofiles, Toast.LENGTH_LONG).show();
                            }
                        }
                    };

                    asyncExportProfilesTask.execute();
                } else {
                    Toast.makeText(ExportProfileChooser.this, R.string.m_selectprofilefirst, Toast.LENGTH_LONG).show();
                }
            }
        });

        List<Profile> profileList = Constants.getProfiles(this);
        // The callback ties the adapter's row selection to selectedProfileList; the adapter asks
        // isProfileSelected to draw each row.
        profileAdapter = new ProfileItemAdapter(this, profileList, R.layout.editable_listitem_layout, R.id.editable_listitem_label, R.id.editable_listitem_layout_grab, true, new ProfileItemAdapter.ProfileSelectedCallback() {
            @Override
            public void profileSelected(Profile profile) {
                // The contains check means selecting the same profile twice still leaves one
                // entry.
                if (!selectedProfileList.contains(profile)) {
                    selectedProfileList.add(profile);
                }
            }

            @Override
            public void profileDeselected(Profile profile) {
                // Removes the first equal entry; does nothing if the profile was not selected.
                selectedProfileList.remove(profile);
            }

            @Override
            public boolean isProfileSelected(Profile profile) {
                if (selectedProfileList.contains(profile)) {
                    return true;
                }

                return false;
            }
        });
        profileListView.setAdapter(profileAdapter, true);
        profileListView.getRecyclerView().setVerticalScrollBarEnabled(true);
        profileListView.setLayoutManager(new LinearLayoutManager(this));
        // Dragging is off, so the list only serves for ticking rows.
        profileListView.setDragEnabled(false);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // A fresh connection on every start, paired with unbindService in onStop.
        conn = new NetworkServiceConnection();
        bindService(new Intent(this, NetworkService.class), conn, Context.BIND_AUTO_CREATE);

        Log.d("domRemote", "onStart");
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Unregister first, while the binding is still alive; skipped when the service never
        // connected.
        if (service != null) {
            try {
                service.removeNotificationRequester(notification.asBinder());
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        if (conn != null) {
            try {
                // unbindService throws IllegalArgumentException for a connection that is not
                // bound, so the call is guarded.
                unbindService(conn);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        Log.d("domRemote", "onStop");
    }

    class NetworkServiceConnection implements ServiceConnection {
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            service = IServiceMethods.Stub.asInterface(serviceBinder);

            try {
                // If registration fails it is only logged; the activity works without
                // notifications.
                service.addNotificationRequester(notification.asBinder());
            } catch (Exception e) {
                Log.w("domRemote", e);
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            // Clearing the reference makes onStop skip the unregister call after the service
            // process is gone.
            service = null;
        }
    }
}
