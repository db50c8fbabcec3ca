/*
 * Lets the user edit one level of the device tree: the children of Constants.actualParent, or the
 * root devices when no parent is set. onCreate loads the licence state and the device list. It
 * wires a draggable list whose adapter reports selection through a callback into
 * selectedDeviceList, and hooks up add, copy, paste, undo and delete buttons whose visibility
 * updateCopyPasteDelButtons recomputes after each change. Adding goes through EditDevice via
 * Constants.deviceToEdit and comes back in onActivityResult, while copy and paste pass devices
 * through Constants.deviceToCopy as JSON bytes. Removed devices go onto an undo stack, the tree is
 * saved on back-press, and while started the activity stays bound to NetworkService.
 */
package hu.kz.domremote2.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.woxthebox.draglistview.DragItem;
import com.woxthebox.draglistview.DragListView;
import com.woxthebox.draglistview.swipe.ListSwipeHelper;
import com.woxthebox.draglistview.swipe.ListSwipeItem;

import hu.kz.domremote2.Constants;
import hu.kz.domremote2.R;
import hu.kz.domremote2.adapters.EditCompItemAdapter;
import hu.kz.domremote2.objects.DomintellDevice;
import hu.kz.domremote2.services.IServiceMethods;
import hu.kz.domremote2.services.NetworkManager;
import hu.kz.domremote2.services.NetworkService;
import hu.kz.domremote2.utils.KeyValidator;
import hu.kz.domremote2.utils.SettingsProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Stack;
import java.util.regex.Pattern;

public class EditComponents extends Activity {

    private DragListView listView;
    private EditCompItemAdapter listAdapter;
    private Context context;
    private TextView label;
    private NetworkManager mNetworkManager;
    /**
     * Starts empty but onCreate replaces it with the current parent's child list or
     * Constants.rootDevices; the add button's free-version limit checks its size.
     */
    private List<DomintellDevice> devices = new ArrayList<>();
    private Parcelable listviewState = null;
    private ImageButton addBtn;
    private ImageButton copyBtn;
    private ImageButton pasteBtn;
    private ImageButton undoBtn;
    private ImageButton delBtn;

    /**
     * Stays false unless a stored key validates as KEY_GOOD; while false, adding is refused once
     * the level holds more than four devices.
     */
    private boolean isLicenced = false;
    /**
     * Devices currently ticked in the list; the adapter reads and changes it only through the
     * DeviceSelectedCallback set in onCreate, and copy and delete act on it.
     */
    private List<DomintellDevice> selectedDeviceList = new ArrayList<>();
    /**
     * Undo history: both a right swipe and the delete dialog push removed devices here, and undo
     * pops the latest one first.
     */
    private Stack<DomintellDevice> deletedDevices = new Stack<>();

    /* Networking */
    private NetworkServiceConnection conn;
    private IServiceMethods service;
    /**
     * The callbacks do nothing here; the stub is registered with the service when the connection
     * is made and removed again in onStop.
     */
    private IClientNotification notification = new IClientNotification.Stub() {
        @Override
        public void notifyEvent(int pErrorCode) throws RemoteException {
        }

        @Override
        public void notifyEventWarning(int pErrorCode, String pMsg) throws RemoteException {
        }

        @Override
        public void notifyDeviceChanged(String pId) throws RemoteException {
        }
    };

    @Override
    protected void attachBaseContext(Context base) {
        // Runs before onCreate, so the saved language must be applied to the configuration here
        // for resources loaded later to use it.
        SettingsProvider preferences = SettingsProvider.getInstance(base);
        Locale locale = new Locale(preferences.getLanguage());
        Locale.setDefault(locale);
        Configuration config = base.getResources().getConfiguration();
        config.setLocale(locale);
        super.attachBaseContext(base.createConfigurationContext(config));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The bool resource picks one fixed orientation, so the screen does not rotate while
        // editing.
        if (getResources().getBoolean(R.bool.portrait))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        else
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        context = this;
        mNetworkManager = NetworkManager.getInstance(this);

        SettingsProvider.getInstance(context);

        //Load licence key
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(EditComponents.this);
        // A key stored under "LK" takes priority; "LKO" is read only when the first is missing or
        // empty.
        String licKey = pref.getString("LK", "");
        if (licKey == null || "".equals(licKey)) {
            licKey = PreferenceManager.getDefaultSharedPreferences(EditComponents.this).getString("LKO", "");
        }

        // With no key at all isLicenced keeps its false default; a non-empty key counts only if
        // the validator returns KEY_GOOD.
        if (licKey != null && !licKey.equals("")) {
            if (KeyValidator.PKV_CheckKey(licKey) == KeyValidator.Status.KEY_GOOD)
                isLicenced = true;
            else
                isLicenced = false;
        }

        setContentView(R.layout.editcomp);

        label = (TextView) findViewById(R.id.main_label);

        // A non-null actualParent means a nested level is being edited, so its children are listed
        // and its label becomes the title.
        if (Constants.actualParent != null) {
            devices = Constants.actualParent.getChildDevices();
            label.setText(Constants.actualParent.getLabel());
        } else {
            // load devices if not loaded yet
            if (Constants.rootDevices == null) {
                // Reached only when no earlier screen has filled Constants.rootDevices; both
                // device sets are loaded before the root list is read below.
                Constants.loadDevices(context);
                Constants.loadModuleDevices(context);
            }
            devices = Constants.rootDevices;
            label.setText(R.string.app_name);
        }

        listView = (DragListView) findViewById(R.id.editcomp_list);
        // The callback keeps the selection and the button bar in step, so copy and delete appear
        // as soon as one row is ticked and hide when the last is unticked.
        listAdapter = new EditCompItemAdapter(EditComponents.this, devices, R.layout.editable_listitem_layout,
                R.id.editable_listitem_label, R.id.editable_listitem_layout_grab, true, new EditCompItemAdapter.DeviceSelectedCallback() {
            @Override
            public void deviceSelected(DomintellDevice deviceSelected) {
                // Selecting the same device again is ignored, so a device is in the selection at
                // most once.
                if (!selectedDeviceList.contains(deviceSelected)) {
                    selectedDeviceList.add(deviceSelected);
                    updateCopyPasteDelButtons();
                }
            }

            @Override
            public void deviceDeselected(DomintellDevice deviceDeselected) {
                selectedDeviceList.remove(deviceDeselected);
                updateCopyPasteDelButtons();
            }

            @Override
            public boolean isDeviceSelected(DomintellDevice device) {
                return selectedDeviceList.contains(device);
            }
        });
        listView.setAdapter(listAdapter, true);
        listView.getRecyclerView().setVerticalScrollBarEnabled(true);
        listView.setLayoutManager(new LinearLayoutManager(EditComponents.this));
        // Rows move only vertically, so dragging reorders items but cannot shift them sideways.
        listView.setCanDragHorizontally(false);

        // The floating drag view copies the grabbed row's label and uses a grey background so it
        // stands out while moving.
        listView.setCustomDragItem(new DragItem(EditComponents.this, R.layout.editable_listitem_layout_drag) {
            @Override
            public void onBindDragView(View clickedView, View dragView) {
                ((TextView) dragView.findViewById(R.id.editable_listitem_label)).setText(((TextView) clickedView.findViewById(R.id.editable_listitem_label)).getText());
                ((LinearLayout) dragView.findViewById(R.id.editable_listitem_layout)).setBackgroundColor(dragView.getResources().getColor(android.R.color.darker_gray));
            }
        });

        listView.setSwipeListener(new ListSwipeHelper.OnSwipeListenerAdapter() {
            @Override
            public void onItemSwipeStarted(ListSwipeItem item) {
                // The tag is the row's device; a "CREATE" device cannot be swiped at all, all
                // others only to the right, the direction onItemSwipeEnded treats as delete.
                DomintellDevice dev = (DomintellDevice) item.getTag();
                if (dev.getDeviceType().equals("CREATE"))
                    item.setSupportedSwipeDirection(ListSwipeItem.SwipeDirection.NONE);
                else
                    item.setSupportedSwipeDirection(ListSwipeItem.SwipeDirection.RIGHT);
            }

            @Override
            public void onItemSwipeEnded(ListSwipeItem item, ListSwipeItem.SwipeDirection swipeDirection) {
                // Only a completed right swipe deletes: the row leaves the adapter, goes on the
                // undo stack and leaves the selection, so copy and delete cannot act on a device
                // no longer shown.
                if (swipeDirection == ListSwipeItem.SwipeDirection.RIGHT) {
                    DomintellDevice domintellDevice = (DomintellDevice) item.getTag();
                    int removePos = listView.getAdapter().getPositionForItem(domintellDevice);
                    listView.getAdapter().removeItem(removePos);
                    deletedDevices.push(domintellDevice);
                    selectedDeviceList.remove(domintellDevice);
                    updateCopyPasteDelButtons();
                }
            }
        });
        addBtn = (ImageButton) findViewById(R.id.editable_listitem_layout_add);
        copyBtn = (ImageButton) findViewById(R.id.editable_listitem_layout_copy);
        pasteBtn = (ImageButton) findViewById(R.id.editable_listitem_layout_paste);
        undoBtn = (ImageButton) findViewById(R.id.editable_listitem_layout_undo);
        delBtn = (ImageButton) findViewById(R.id.editable_listitem_layout_remove);
        // Called once here so the buttons start in the right state, e.g. paste is already visible
        // if a copy was made on another level.
        updateCopyPasteDelButtons();
        addBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // More than four devices blocks an unlicensed add: with 4 devices the add goes
                // ahead and makes 5, with 5 the toast is shown instead.
                if (devices.size() > 4 && !isLicenced) {
                    Toast.makeText(context, R.string.t_freeversionlimit, Toast.LENGTH_LONG).show();
                } else {
                    // EditDevice receives the blank device through the shared
                    // Constants.deviceToEdit; the "CREATE" type marks it as new, and
                    // onActivityResult reads it back under request code 2.
                    Constants.deviceToEdit = new DomintellDevice();
                    Constants.deviceToEdit.setDeviceType("CREATE");
                    Intent editDeviceActivity = new Intent(EditComponents.this, EditDevice.class);
                    startActivityForResult(editDeviceActivity, 2);
                }
            }
        });
        copyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedDeviceList.size() > 0) {
                    try {
                        // The selection is wrapped as the child list of a fresh host device so one
                        // JSON document holds all of it; the bytes go to the static
                        // Constants.deviceToCopy, which stays set after this screen closes.
                        ObjectMapper mapper = new ObjectMapper();
                        DomintellDevice newHostDevice = new DomintellDevice();
                        newHostDevice.setChildDevices((ArrayList<DomintellDevice>) selectedDeviceList);
                        byte[] devicesSerialized = mapper.writeValueAsBytes(newHostDevice);
                        Constants.deviceToCopy = devicesSerialized;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Each copied row is asked to rebind; the selection is cleared just after, so
                    // the rebound rows show as unselected.
                    for (DomintellDevice d : selectedDeviceList) {
                        int notifyItemPos = listView.getAdapter().getPositionForItem(d);
                        listView.getAdapter().notifyItemChanged(notifyItemPos, d);
                    }
                    selectedDeviceList.clear();
                    updateCopyPasteDelButtons();
                }
            }
        });
        pasteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Paste does nothing for an empty clipboard, and the clipboard is cleared either
                // way, so each copy can be pasted only once.
                if (Constants.deviceToCopy != null && Constants.deviceToCopy.length > 0) {
                    try {
                        ObjectMapper mapper = new ObjectMapper();
                        // Reading the bytes back builds new objects, so the pasted devices are
                        // separate from the originals they were copied from.
                        DomintellDevice hostDevice = mapper.readValue(Constants.deviceToCopy, DomintellDevice.class);
                        for (DomintellDevice domintellDevice : hostDevice.getChildDevices()) {
                            // Each pasted top-level device gets a fresh id and the current level
                            // as parent; processChildren repeats this down the tree, and the
                            // device is appended at the end of the list.
                            domintellDevice.setId(Constants.generateId());
                            domintellDevice.setParent(Constants.actualParent);
                            processChildren(domintellDevice);
                            listView.getAdapter().addItem(listView.getAdapter().getItemCount(), domintellDevice);
                        }
                    } catch (Exception e) {
                        Log.e("domRemote", "Failed to deserialize JSON", e);
                    }
                }
                Constants.deviceToCopy = null;
                updateCopyPasteDelButtons();
            }

            // Walks the whole subtree depth first, giving each descendant a new id and pointing it
            // at its new parent object; a null or empty child list ends the recursion.
            private void processChildren(DomintellDevice domintellDevice) {
                if (domintellDevice.getChildDevices() != null && domintellDevice.getChildDevices().size() > 0) {
                    for (DomintellDevice subDevice : domintellDevice.getChildDevices()) {
                        subDevice.setId(Constants.generateId());
                        subDevice.setParent(domintellDevice);
                        processChildren(subDevice);
                    }
                }
            }
        });
        undoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Undo restores the most recently removed device by appending it at the end of the
                // list, not at its former position; several removals undo one per click in reverse
                // order.
                if (!deletedDevices.empty()) {
                    DomintellDevice deviceAdd = deletedDevices.pop();
                    listView.getAdapter().addItem(listView.getAdapter().getItemCount(), deviceAdd);
                    updateCopyPasteDelButtons();
                }
            }
        });

        delBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Deleting asks for confirmation first; with nothing selected the click does
                // nothing.
                if (selectedDeviceList.size() > 0) {
                    AlertDialog deleteConfirmDialog = new AlertDialog.Builder(context).setMessage(
                            R.string.a_confirmdeletecomponent).setPositiveButton(R.string.l_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            // Devices are pushed in selection order, so the first undo after this
                            // brings back the last one removed here.
                            for (DomintellDevice d : selectedDeviceList) {
                                int removePos = listView.getAdapter().getPositionForItem(d);
                                listView.getAdapter().removeItem(removePos);
                                deletedDevices.push(d);
                            }
                            selectedDeviceList.clear();
                            updateCopyPasteDelButtons();
                        }
                    }).setNegativeButton(R.string.m_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    }).create();

                    deleteConfirmDialog.show();
                }
            }
        });
    }

    /**
     * Recomputes visibility from three pieces of state: paste follows the clipboard bytes, copy
     * and delete follow the selection, and undo follows the undo stack. INVISIBLE keeps each
     * button's space in the layout.
     */
    private void updateCopyPasteDelButtons() {
        if (Constants.deviceToCopy != null && Constants.deviceToCopy.length > 0) {
            pasteBtn.setVisibility(View.VISIBLE);
        } else {
            pasteBtn.setVisibility(View.INVISIBLE);
        }

        if (selectedDeviceList != null && selectedDeviceList.size() > 0) {
            copyBtn.setVisibility(View.VISIBLE);
            delBtn.setVisibility(View.VISIBLE);
        } else {
            copyBtn.setVisibility(View.INVISIBLE);
            delBtn.setVisibility(View.INVISIBLE);
        }

        if (deletedDevices != null && !deletedDevices.isEmpty()) {
            undoBtn.setVisibility(View.VISIBLE);
        } else {
            undoBtn.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        // The device tree is saved only on back-press, so swipes, pastes and deletes are persisted
        // only when the user leaves this way. The result is set before finishing, which hands it over.
        Constants.saveDevices(EditComponents.this);
        setResult(Activity.RESULT_OK);
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only results from the EditDevice launch with request code 2 and RESULT_OK are handled; a
        // missing Intent returns before deviceToEdit is cleared.
        if ((requestCode == 2) && (resultCode == Activity.RESULT_OK)) {
            if (data == null)
                return;
            boolean isNewDevice = data.getBooleanExtra("NEWDEVICE", false);
            boolean isModulChanged = data.getBooleanExtra("MODULECHANGED", false);
            // EditDevice hands the edited object back through the shared field, not through the
            // Intent.
            DomintellDevice deviceEdited = Constants.deviceToEdit;

            // A new device gets the current level as parent and a fresh id, then is indexed twice:
            // in deviceMap under type plus address, and in deviceIdMap under its id.
            if (isNewDevice && deviceEdited != null) {
                deviceEdited.setParent(Constants.actualParent);
                deviceEdited.setId(Constants.generateId());
                // The key is the plain concatenation, e.g. type "TPR" with address "5" gives
                // "TPR5"; the value is a list so several devices can sit under one key.
                ArrayList<DomintellDevice> dev = Constants.deviceMap.get(deviceEdited.getDeviceType() + deviceEdited.getDeviceAddr());
                if (dev == null) {
                    dev = new ArrayList<DomintellDevice>();
                    Constants.deviceMap.put(deviceEdited.getDeviceType() + deviceEdited.getDeviceAddr(), dev);
                }
                dev.add(deviceEdited);
                Constants.deviceIdMap.put(deviceEdited.getId(), deviceEdited);
                // Pattern.matches needs the whole type to match, so only a type of exactly "TPR"
                // has its child devices given ids and indexed the same way.
                if (Pattern.matches("TPR", deviceEdited.getDeviceType()) && deviceEdited.getChildDevices() != null) {
                    for (int i = 0; i < deviceEdited.getChildDevices().size(); i++) {
                        DomintellDevice sub = deviceEdited.getChildDevices().get(i);
                        sub.setId(Constants.generateId());
                        ArrayList<DomintellDevice> devlist = Constants.deviceMap.get(sub.getDeviceType() + sub.getDeviceAddr());
                        if (devlist == null) {
                            devlist = new ArrayList<DomintellDevice>();
                            Constants.deviceMap.put(sub.getDeviceType() + sub.getDeviceAddr(), devlist);
                        }
                        devlist.add(sub);
                        Constants.deviceIdMap.put(sub.getId(), sub);
                    }
                }
                // The new device is appended at the end of the visible list.
                listView.getAdapter().addItem(listView.getAdapter().getItemCount(), deviceEdited);
            } else if (isModulChanged) {
                // A changed module keeps its id; it is added to the list under its current
                // type-plus-address key and indexed again by id.
                ArrayList<DomintellDevice> dev = Constants.deviceMap.get(deviceEdited.getDeviceType() + deviceEdited.getDeviceAddr());
                if (dev == null) {
                    dev = new ArrayList<DomintellDevice>();
                    Constants.deviceMap.put(deviceEdited.getDeviceType() + deviceEdited.getDeviceAddr(), dev);
                }
                dev.add(deviceEdited);
                Constants.deviceIdMap.put(deviceEdited.getId(), deviceEdited);
                // Rows are matched by id, and each match is rebound with the edited device as
                // payload.
                for(DomintellDevice d : (List<DomintellDevice>) listView.getAdapter().getItemList()) {
                    if(d.getId().equals(deviceEdited.getId())) {
                        int updatePos = listView.getAdapter().getPositionForItem(d);
                        listView.getAdapter().notifyItemChanged(updatePos, deviceEdited);
                    }
                }
            }

            // Clearing the shared field and redrawing the whole list happen for every RESULT_OK
            // result that carried an Intent, whichever branch ran.
            Constants.deviceToEdit = null;
            listView.getAdapter().notifyDataSetChanged();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        conn = new NetworkServiceConnection();
        // Binding starts in onStart and is undone in onStop, so the service is held only while the
        // screen is visible; BIND_AUTO_CREATE starts the service if it is not running.
        bindService(new Intent(this, NetworkService.class), conn, Service.BIND_AUTO_CREATE);
        Log.d("domRemote", "onStart");
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The notification stub is removed before unbinding, and only if the connection delivered
        // a service; a failing unbind is logged, not thrown.
        if (service != null) {
            try {
                service.removeNotificationRequester(notification.asBinder());
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        if (conn != null)
            try {
                unbindService(conn);
            } catch (Exception e) {
                e.printStackTrace();
            }
        Log.d("domRemote", "onStop");
    }

    public void ShowError() {
        Toast.makeText(context, R.string.t_failedtosendcommand, Toast.LENGTH_SHORT).show();
    }

    /**
     * ServiceConnection that registers for service notifications once bound.
     */
    class NetworkServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Turns the raw binder into the service interface and registers the notification stub
            // so the service can call back.
            EditComponents.this.service = IServiceMethods.Stub.asInterface(service);
            try {
                EditComponents.this.service.addNotificationRequester(notification.asBinder());
            } catch (Exception e) {
                Log.w("domRemote", e);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clearing the reference makes onStop skip unregistering from a service that is gone.
            service = null;
        }
    }

}
