/*
 * Lists the files in a folder called "domRemote" on the user's Google Drive and returns the one
 * the user confirms, as FILEID and FILESIZE extras. onStart uses the last signed-in Google
 * account, or starts the sign-in flow, whose result goes through onActivityResult and
 * handleSignInResult. Either path builds a GoogleDriveServiceHelper and calls updateFileList. That
 * method finds or creates the folder, queries its files, sorts them by name, and posts a new
 * adapter to the ListView through dataHandler. onCreate applies the language saved in settings and
 * wires a confirm dialog to row clicks. The activity also stays bound to NetworkService with a
 * notification binder that ignores events.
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

import androidx.annotation.NonNull;

import com.dropbox.core.v2.DbxClientV2;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import hu.kz.domremote2.R;
import hu.kz.domremote2.adapters.GoogleDriveListViewAdapter;
import hu.kz.domremote2.services.IServiceMethods;
import hu.kz.domremote2.services.NetworkService;
import hu.kz.domremote2.utils.GoogleDriveFileHolder;
import hu.kz.domremote2.utils.GoogleDriveServiceHelper;
import hu.kz.domremote2.utils.SettingsProvider;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class GoogleDriveBrowser extends Activity {
    /**
     * Set to the activity in onCreate; the runnables and listeners use it for dialogs, toasts and
     * the adapter.
     */
    private Context context;
    private TextView currdir,googleAccount;
    private ListView listView;
    private AlertDialog importDialog = null;
    private DbxClientV2 mDBApi;
    /**
     * rootdir is fixed to "domRemote" in onCreate and is both the Drive folder name and the header
     * text; currdirentry is what updateCurrdir copies into the header.
     */
    private String rootdir, currdirentry;
    private ProgressDialog dialog;
    private GoogleDriveListViewAdapter<GoogleDriveFileHolder> driveAdapter;
    private GoogleSignInAccount account;
    private GoogleSignInClient mGoogleSignInClient;
    /**
     * Null until an account is known; updateFileList dereferences it, so it must only run after
     * one of the two places that assign it.
     */
    private GoogleDriveServiceHelper driveServiceHelper;
    IServiceMethods service;
    NetworkServiceConnection conn;

    /**
     * Created with the constructing thread's Looper, the main thread for an activity, so the
     * posted runnables touch views on the UI thread.
     */
    final Handler dataHandler = new Handler();
    final Runnable updateCurrdir = new Runnable() {
        public void run() {
            currdir.setText(currdirentry);
        }
    };

    /**
     * updateFileList builds a new adapter for each listing, so the adapter is set again before
     * notifying.
     */
    final Runnable updateListview = new Runnable() {
        public void run() {
            listView.setAdapter(driveAdapter);
            driveAdapter.notifyDataSetChanged();
        }
    };

    /**
     * Builds and shows a new warning dialog from fixed string resources each time it runs; the
     * next runnable does the same with a different message.
     */
    final Runnable DropboxUnlinkedAlert = new Runnable() {
        public void run() {
            AlertDialog alertDialog = new AlertDialog.Builder(context)
                    .setTitle(R.string.d_warning)
                    .setMessage(R.string.t_dropboxunlinked)
                    .create();
            alertDialog.show();
        }
    };

    final Runnable DropboxErrorAlert = new Runnable() {
        public void run() {
            AlertDialog alertDialog = new AlertDialog.Builder(context)
                    .setTitle(R.string.d_warning)
                    .setMessage(R.string.t_dropboxerror)
                    .create();
            alertDialog.show();
        }
    };

    /**
     * The dialog cannot be cancelled by the user, so every showDialog post needs a matching
     * hideDialog.
     */
    final Runnable showDialog = new Runnable() {
        public void run() {
            dialog = new ProgressDialog(context);
            dialog.setIndeterminate(true);
            dialog.setMessage(context.getResources().getString(R.string.l_loading));
            dialog.setCancelable(false);
            dialog.show();
        }
    };

    /**
     * Null-safe and clears the field, so running it twice or without a prior showDialog does
     * nothing.
     */
    final Runnable hideDialog = new Runnable() {
        public void run() {
            if (dialog != null) {
                dialog.dismiss();
            }
            dialog = null;
        }
    };


    /**
     * Notification binder registered with the service; every callback is empty.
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
    protected void onStart() {
        super.onStart();

        // Bound on every start and unbound in onStop.
        conn = new NetworkServiceConnection();
        bindService(new Intent(this, NetworkService.class), conn, Context.BIND_AUTO_CREATE);
        Log.d("domRemote", "onStart");

        // Check for existing Google Sign In account, if the user is already signed in
        // the GoogleSignInAccount will be non-null.
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);
        // Stored whether or not it is null; a null account sends the flow to the sign-in activity
        // below.
        this.account = account;

        // With no cached account the sign-in screen opens, and listing resumes in
        // handleSignInResult; otherwise the Drive helper is built and the list fetched right away.
        if (account == null) {
            signIn();
        } else {
            googleAccount.setText(account.getDisplayName());
            driveServiceHelper = new GoogleDriveServiceHelper(GoogleDriveServiceHelper
                    .getGoogleDriveService(this, this.account, "domRemote client"));
            // onStart runs each time the activity returns to the foreground, so the listing is
            // fetched again each time.
            updateFileList();
        }
    }

    private void updateFileList() {
        // Two chained asynchronous steps: first the rootdir folder is found or created under a
        // null parent, then the files inside it are queried by that folder's id. A failure at
        // either step shows a toast, and the list keeps whatever it showed before.
        driveServiceHelper.createFolderIfNotExist(rootdir, null)
                .addOnSuccessListener(new OnSuccessListener<GoogleDriveFileHolder>() {
                    @Override
                    public void onSuccess(GoogleDriveFileHolder file) {
                        driveServiceHelper.queryFiles(file.getId())
                                .addOnSuccessListener(new OnSuccessListener<List<GoogleDriveFileHolder>>() {
                                    @Override
                                    public void onSuccess(List<GoogleDriveFileHolder> fileList) {
                                        // Sorts the returned list in place before it goes into the
                                        // adapter.
                                        fileList = sortFiles(fileList);
                                        driveAdapter = new GoogleDriveListViewAdapter<>(context, R.layout.dropbox_listitem_layout_text, R.id.listitem_label, fileList);
                                        // The adapter swap is posted to the UI-thread handler and
                                        // carried out by updateListview.
                                        dataHandler.post(updateListview);
                                    }
                                })
                                .addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(@NonNull Exception e) {
                                        Toast.makeText(context, R.string.m_googledrive_list_files_failed, Toast.LENGTH_LONG).show();
                                        Log.e("domRemote", e.getMessage(), e);
                                    }
                                });
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Toast.makeText(context, R.string.m_googledrive_failed_to_create_app_folder, Toast.LENGTH_LONG).show();
                        Log.e("domRemote", e.getMessage(), e);
                    }
                });

    }

    private void signIn() {
        mGoogleSignInClient = buildGoogleSignInClient();
        // The request code lets onActivityResult recognise this result.
        startActivityForResult(mGoogleSignInClient.getSignInIntent(), REQUEST_CODE_SIGN_IN);
    }

    /**
     * Only compared against requestCode in onActivityResult.
     */
    private static final int REQUEST_CODE_SIGN_IN = 100;

    /**
     * Build a Google SignIn client.
     */
    private GoogleSignInClient buildGoogleSignInClient() {
        // DEFAULT_SIGN_IN plus Drive.SCOPE_FILE, which grants access to files the app creates or
        // opens, and the user's email address.
        GoogleSignInOptions signInOptions =
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestScopes(Drive.SCOPE_FILE)
                        .requestEmail()
                        .build();
        return GoogleSignIn.getClient(getApplicationContext(), signInOptions);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // Only the sign-in request is handled, and only when it returned RESULT_OK with data;
        // otherwise no helper is built and no list is fetched.
        switch (requestCode) {
            case REQUEST_CODE_SIGN_IN:
                if (resultCode == Activity.RESULT_OK && resultData != null) {
                    handleSignInResult(resultData);
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, resultData);
    }

    private void handleSignInResult(Intent result) {
        // Reads the account out of the sign-in result: success shows its name, builds the helper
        // and lists files; failure shows a toast and closes the browser.
        GoogleSignIn.getSignedInAccountFromIntent(result)
                .addOnSuccessListener(new OnSuccessListener<GoogleSignInAccount>() {
                    @Override
                    public void onSuccess(GoogleSignInAccount googleSignInAccount) {
                        Log.d("domRemote", "Signed in as " + googleSignInAccount.getEmail());
                        GoogleDriveBrowser.this.googleAccount.setText(googleSignInAccount.getDisplayName());
                        driveServiceHelper = new GoogleDriveServiceHelper(GoogleDriveServiceHelper
                                .getGoogleDriveService(getApplicationContext(), googleSignInAccount, "domRemote client"));
                        Log.d("domRemote", "handleSignInResult: " + driveServiceHelper);

                        GoogleDriveBrowser.this.updateFileList();
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.e("domRemote", "Unable to sign in.", e);
                        Toast.makeText(GoogleDriveBrowser.this, R.string.m_unable_to_use_google_drive, Toast.LENGTH_LONG).show();
                        // Finishing without setResult gives the caller RESULT_CANCELED.
                        GoogleDriveBrowser.this.finish();
                    }
                });
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Unregister the notification binder before unbinding, and only if the service connected.
        if (service != null) {
            try {
                service.removeNotificationRequester(notification.asBinder());
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        if (conn != null) {
            try {
                unbindService(conn);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        Log.d("domRemote", "onStop");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getResources().getBoolean(R.bool.portrait)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        this.context = this;

        // The settings language becomes the default locale and the base resources' configuration
        // before setContentView, so inflated strings use that language.
        SettingsProvider settingsProvider = SettingsProvider.getInstance(this);
        Locale locale = new Locale(settingsProvider.getLanguage());
        Locale.setDefault(locale);
        Configuration config = getBaseContext().getResources().getConfiguration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
        this.rootdir = "domRemote";

        setContentView(R.layout.gdrive_browser);
        this.googleAccount = (TextView) findViewById(R.id.googleacc);
        ImageButton back = (ImageButton) findViewById(R.id.dropbox_back);
        // The back button is hidden; only the single app folder is ever listed.
        back.setVisibility(View.GONE);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }

        });
        this.currdir = (TextView) findViewById(R.id.dropbox_currdir);
        this.listView = (ListView) findViewById(R.id.dropbox_listview);
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                // Acts only on rows tagged with a GoogleDriveFileHolder; clicks on any other row
                // do nothing.
                final Object tag = view.getTag();

                if (tag instanceof GoogleDriveFileHolder) {
                    // The confirmation message formats the file name into the l_importconfirm
                    // string.
                    importDialog = new AlertDialog.Builder(context)
                            .setTitle(R.string.l_import)
                            .setMessage(String.format(context.getResources().getString(R.string.l_importconfirm), ((GoogleDriveFileHolder) tag).getName()))
                            .setPositiveButton(R.string.l_ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    importDialog.dismiss();
                                    Intent resData = new Intent();
                                    // The caller receives the Drive file id and its size, and the
                                    // activity closes.
                                    resData.putExtra("FILEID", ((GoogleDriveFileHolder) tag).getId());
                                    resData.putExtra("FILESIZE", ((GoogleDriveFileHolder) tag).getSize());
                                    setResult(Activity.RESULT_OK, resData);
                                    finish();
                                }
                            }).setNegativeButton(R.string.l_no, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    importDialog.dismiss();
                                }
                            }).create();
                    importDialog.show();
                }
            }
        });

        this.currdir.setText(rootdir);
        new Thread(new Runnable() {
            public void run() {

            }
        }).start();
    }

    /**
     * Sorts in place and returns the same list, ordered by String.compareTo, which is
     * case-sensitive: "Zeta" sorts before "alpha". Every file needs a non-null name.
     */
    private List<GoogleDriveFileHolder> sortFiles(List<GoogleDriveFileHolder> fileList) {
        Collections.sort(fileList, new Comparator<GoogleDriveFileHolder>() {
            @Override
            public int compare(GoogleDriveFileHolder lhs, GoogleDriveFileHolder rhs) {
                return lhs.getName().compareTo(rhs.getName());
            }
        });

        return fileList;
    }

    /**
     * Cuts at the last slash: "domRemote/a/b" gives "domRemote/a". A path with no slash gives
     * rootdir, and "/x" gives an empty string.
     */
    public String getParentFolder(String currpath) {
        if (currpath.lastIndexOf("/") > -1) {
            return currpath.substring(0, currpath.lastIndexOf("/"));
        } else {
            return this.rootdir;
        }
    }

    class NetworkServiceConnection implements ServiceConnection {
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            // Wraps the binder in the service's interface, then registers the notification binder;
            // a registration failure is only logged.
            service = IServiceMethods.Stub.asInterface(serviceBinder);

            try {
                service.addNotificationRequester(notification.asBinder());
            } catch (Exception ex) {
                Log.w("domRemote", ex);
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            // Nulls the reference so onStop does not call into a dead service.
            service = null;
        }
    }

}
