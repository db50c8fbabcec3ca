/*
 * Lets the user create or edit a profile's name, city, country, auto-select Wi-Fi network and
 * picture, and hands the values back to the calling activity as a result Intent instead of storing
 * them itself. Existing values arrive as Intent extras under the same keys that the save button
 * writes, and the "operation" extra marks a save (1) or a delete (2). A picture goes through a
 * chain of request codes: camera permission, image chooser, an optional storage permission, the
 * crop screen, and then a copy to the SD card whose path is kept in glyph. Between onStart and
 * onStop the activity stays bound to NetworkService and registers a notification callback that
 * ignores every call.
 */
package hu.kz.domremote2.views;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatSpinner;

import com.theartofdev.edmodo.cropper.CropImage;

import hu.kz.domremote2.Constants;
import hu.kz.domremote2.R;
import hu.kz.domremote2.objects.Country;
import hu.kz.domremote2.objects.Profile;
import hu.kz.domremote2.services.IServiceMethods;
import hu.kz.domremote2.services.NetworkService;
import hu.kz.domremote2.utils.SDCard;
import hu.kz.domremote2.utils.SettingsProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Each instance edits one profile; the outcome is passed back only through setResult, so the
 * caller must start it with startActivityForResult to see any change.
 */
public class EditProfile extends Activity {
    /**
     * Holds the id and the incoming values. Save reads only the id from here and takes every other
     * field from the widgets.
     */
    private Profile profile;
    private boolean newProfile;
    private ImageView pic;
    /**
     * Picture path returned on save. It is seeded from the incoming profile, replaced after a
     * successful crop and copy, and set to null by a long press.
     */
    private String glyph;
    private TextView coord;

    /**
     * Null until onServiceConnected runs and again after onServiceDisconnected, which is why
     * onStop checks it before calling.
     */
    IServiceMethods service;
    NetworkServiceConnection conn;

    @Override
    protected void onStart() {
        super.onStart();
        conn = new NetworkServiceConnection();
        // A fresh connection is created on each start so that onStop can unbind the same object.
        bindService(new Intent(this, NetworkService.class), conn, BIND_AUTO_CREATE);
        Log.d("domRemote", "onStart");
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (service != null) try {
            // The callback is removed before unbinding, while the binder is still usable.
            service.removeNotificationRequester(notification.asBinder());
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        if (conn != null) try {
            unbindService(conn);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d("domRemote", "onStop");
    }

    /**
     * Registered with the service on connect and removed in onStop; all three callbacks discard
     * what they receive.
     */
    private IClientNotification notification = new IClientNotification.Stub() {

        @Override
        public void notifyDeviceChanged(String deviceid) throws RemoteException {
        }

        @Override
        public void notifyEvent(int event) throws RemoteException {
        }

        @Override
        public void notifyEventWarning(int event, String message) throws RemoteException {
        }
    };

    @Override
    protected void attachBaseContext(Context newBase) {
        // The saved language is applied before the base context is attached, so resources load in
        // that locale. The process default locale is also set, which decides the language of the
        // country names built in onCreate.
        SettingsProvider sp = SettingsProvider.getInstance(newBase);
        Locale loc = new Locale(sp.getLanguage());
        Locale.setDefault(loc);
        Configuration config = newBase.getResources().getConfiguration();
        config.setLocale(loc);
        super.attachBaseContext(newBase.createConfigurationContext(config));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The resource flag picks the fixed orientation and the tablet value that sizes the crop
        // frame later.
        if (getResources().getBoolean(R.bool.portrait)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            tablet = false;
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            tablet = true;
        }

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.manage_profiles_profile);

        Intent sin = getIntent();

        newProfile = sin.getBooleanExtra("newProfile", false);
        // A new profile gets a random UUID. An existing one is rebuilt from the extras, and a
        // missing extra leaves that field null.
        if (newProfile) {
            profile = new Profile();
            profile.setProfileId(UUID.randomUUID().toString());
        } else {
            profile = new Profile();
            profile.setProfileId(sin.getStringExtra("profileId"));
            profile.setProfileName(sin.getStringExtra("profileName"));
            profile.setAutoSelectWifiNetworkName(sin.getStringExtra("wifi"));
            profile.setProfileCity(sin.getStringExtra("profileCity"));
            profile.setProfileCountryCode(sin.getStringExtra("countryCode"));
            profile.setProfilePicture(sin.getStringExtra("picture"));
            // Seeding glyph means a save without touching the picture keeps the old path.
            glyph = profile.getProfilePicture();
        }

        final EditText profileName = findViewById(R.id.manage_profiles_profilename);
        final EditText profileCity = findViewById(R.id.manage_profiles_cityname);
        final AppCompatSpinner countryCode = findViewById(R.id.manage_profiles_country);
        final AppCompatSpinner wifiName = findViewById(R.id.manage_profiles_wifiname);
        ImageButton save = findViewById(R.id.manage_profiles_save);
        ImageButton delete = findViewById(R.id.manage_profiles_delete);
        pic = findViewById(R.id.manage_profiles_photo);

        pic.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // A long press clears the picture, so the saved profile carries a null picture
                // path.
                pic.setImageDrawable(null);
                pic.setBackgroundResource(R.drawable.place_photo);
                glyph = null;
                return true;
            }
        });

        pic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Ask for the camera permission before opening the image chooser
                    if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        // The answer is handled in onRequestPermissionsResult, where the 10018
                        // branch opens the chooser once the user responds.
                        requestPermissions(new String[]{Manifest.permission.CAMERA}, 10018);
                    } else {
                        startActivityForResult(CropImage.getPickImageChooserIntent(EditProfile.this), 19);
                    }
                } else {
                    startActivityForResult(CropImage.getPickImageChooserIntent(EditProfile.this), 19);
                }
            }
        });

        // The delete button is hidden for a new profile and for the profile whose id is "default".
        if (newProfile || profile.getProfileId().equals("default")) {
            delete.setVisibility(View.INVISIBLE);
        }

        WifiManager mainWifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // getConfiguredNetworks can return null, and the loop condition covers that case.
        List<WifiConfiguration> wifiNets = mainWifi.getConfiguredNetworks();
        ArrayAdapter<String> wa = new ArrayAdapter<>(this, R.layout.spinner_item);
        wa.setDropDownViewResource(R.layout.spinner_item_dropdown);
        // The blank first entry means no Wi-Fi network is chosen for auto-select.
        wa.add("");
        for (int i = 0; wifiNets != null && i < wifiNets.size(); i++) {
            String wn = wifiNets.get(i).SSID;
            // Quoted SSIDs lose their first and last character, so "\"Home\"" becomes Home and
            // matches the name the user expects.
            if (wn != null && wn.contains("\""))
                wn = wn.substring(1, wn.length() - 1);
            wa.add(wn);
        }

        wifiName.setAdapter(wa);
        ArrayAdapter<Country> ca = new ArrayAdapter<>(this, R.layout.spinner_item);
        ca.setDropDownViewResource(R.layout.spinner_item_dropdown);
        List<Country> cl = new ArrayList<>();
        for (String cnt : Locale.getISOCountries()) {
            Locale countryLocale = new Locale("", cnt);
            // Each entry pairs the localized display name with a lowercase code, for example "hu"
            // for Hungary.
            Country c = new Country(countryLocale.getDisplayCountry(), countryLocale.getCountry().toLowerCase());
            cl.add(c);
        }
        Collections.sort(cl, new Comparator<Country>() {
            @Override
            public int compare(Country p1, Country p2) {
                return p1.name.compareTo(p2.name);
            }
        });
        // The blank entry is inserted after sorting so that it stays at position 0.
        cl.add(0, new Country("", ""));
        ca.addAll(cl);
        countryCode.setAdapter(ca);

        if (!newProfile) {
            profileName.setText(profile.getProfileName());
            profileCity.setText(profile.getProfileCity());
            // ArrayAdapter.getPosition finds the entry equal to a Country built from the stored
            // code.
            countryCode.setSelection(ca.getPosition(new Country(profile.getProfileCountryCode())));
            wifiName.setSelection(wa.getPosition(profile.getAutoSelectWifiNetworkName()));
            if (!TextUtils.isEmpty(profile.getProfilePicture())) {
                pic.setBackground(null);
                pic.setImageDrawable(BitmapDrawable.createFromPath(profile.getProfilePicture()));
                pic.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }
        }


        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty name stops the save with a toast and leaves the activity open.
                if (TextUtils.isEmpty(profileName.getText().toString())) {
                    Toast.makeText(EditProfile.this, R.string.t_profilenameempty, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent res = new Intent();
                res.putExtra("newProfile", newProfile);
                res.putExtra("profileId", profile.getProfileId());
                res.putExtra("profileName", profileName.getText().toString());
                // When nothing is selected the extra becomes an empty string rather than null.
                res.putExtra("wifi", wifiName.getSelectedItem() == null ? "" : wifiName.getSelectedItem().toString());
                res.putExtra("profileCity", profileCity.getText().toString());
                res.putExtra("countryCode", countryCode.getSelectedItem() != null ? ((Country) countryCode.getSelectedItem()).code : "");
                // This may be null for a new profile or a cleared picture.
                res.putExtra("picture", glyph);
                res.putExtra("operation", 1);
                setResult(RESULT_OK, res);
                finish();
            }
        });
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog delg = new AlertDialog.Builder(EditProfile.this)
                        .setMessage(R.string.a_confirmdeleteprofile).setPositiveButton(R.string.l_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // A delete result carries only the id and operation 2, without any
                                // other profile fields.
                                Intent res = new Intent();
                                res.putExtra("profileId", profile.getProfileId());
                                res.putExtra("operation", 2);
                                setResult(RESULT_OK, res);
                                finish();
                            }
                        }).setNegativeButton(R.string.m_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).create();
                delg.show();

            }
        });
    }

    /**
     * Keep the picked image and the crop request code while the storage permission prompt is open.
     */
    private Uri mCropImageUri;
    private int mCropRequestCode;
    /**
     * True when the layout is landscape-only. It selects the wider and taller crop frame.
     */
    private boolean tablet = false;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 201 is the storage permission requested in onActivityResult. Cropping starts only if
        // that permission was granted and an image is waiting.
        if (requestCode == 201) {
            if (mCropImageUri != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startCropImageActivity(mCropImageUri, mCropRequestCode);
                // Cleared so that a later permission result cannot reuse the same image.
                mCropImageUri = null;
            } else {
                Toast.makeText(this, "Cancelling, required permissions are not granted", Toast.LENGTH_LONG).show();
            }
        } else if (requestCode == 10018) {
            startActivityForResult(CropImage.getPickImageChooserIntent(this), 19);
        }
    }

    private void startCropImageActivity(Uri imageUri, int requestCode) {
        DisplayMetrics displaymetrics = getResources().getDisplayMetrics();

        // The aspect ratio and output size match the picture area. For a phone 1080 px wide at
        // density 3 this gives 1080 x ceil(180*3) = 1080 x 540; for a tablet 1600 px wide at
        // density 2 it gives 960 x 440. The cropped PNG always goes to one file in the external
        // cache, and that file is overwritten on each crop.
        startActivityForResult(CropImage.activity(imageUri)
                .setFixAspectRatio(true)
                .setAspectRatio(
                        tablet ? (int) (displaymetrics.widthPixels * 0.60) : displaymetrics.widthPixels,
                        (int) Math.ceil(tablet ? 220 * displaymetrics.density : 180 * displaymetrics.density))
                .setRequestedSize(tablet ? (int) (displaymetrics.widthPixels * 0.60) : displaymetrics.widthPixels,
                        (int) Math.ceil(tablet ? 220 * displaymetrics.density : 180 * displaymetrics.density))
                .setOutputCompressFormat(Bitmap.CompressFormat.PNG)
                .setOutputUri(Uri.fromFile(new File(getExternalCacheDir().getPath(), "background.png")))
                .getIntent(this), requestCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 19 is the chooser result. The image is cropped directly, or only after
        // READ_EXTERNAL_STORAGE is granted when the library reports that the Uri needs it.
        if (requestCode == 19) {
            if (resultCode == Activity.RESULT_OK) {
                Uri imageUri = CropImage.getPickImageResultUri(this, data);
                if (CropImage.isReadExternalStoragePermissionsRequired(EditProfile.this, imageUri)) {
                    mCropImageUri = imageUri;
                    mCropRequestCode = 21;
                    requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 201);
                } else {
                    startCropImageActivity(imageUri, 21);
                }
            }
        } else if (requestCode == 21) {
            // 21 is the crop result. It is copied only when the card is writable; when the card is
            // not writable and the result is OK, a toast tells the user the card is not ready.
            if (resultCode == Activity.RESULT_OK && SDCard.getSDCardState() == SDCard.SD_CARD_WRITABLE) {
                String bgPath = SDCard.getSDCardPath() + "domRemote/backgrounds/";
                String fileName = "";
                File bgPathfile = new File(bgPath);
                // Creates the backgrounds folder if it is missing. The return value is not
                // checked; a failed copy is caught below.
                bgPathfile.mkdirs();
                // Names come from a random number below 10000 in hex. For example, 5000 becomes
                // "1388.png". The loop retries until it finds a name not already in the folder.
                do {
                    fileName = Integer.toHexString((int) (Math.random() * 10000)) + ".png";
                } while (new File(bgPathfile, fileName).exists());

                try {
                    // A failed copy is only logged, and the picture stays as it was.
                    Constants.copyFile(CropImage.getActivityResult(data).getUri().getPath(), bgPath + fileName);
                } catch (Exception e) {
                    Log.w("domRemote", e);
                    return;
                }
                // glyph and the preview change only after the copy succeeds.
                glyph = bgPath + fileName;
                pic.setBackground(null);
                pic.setImageDrawable(BitmapDrawable.createFromPath(glyph));
                pic.setScaleType(ImageView.ScaleType.CENTER_CROP);
            } else if (resultCode == Activity.RESULT_OK)
                Toast.makeText(this, R.string.l_sdcardnotready, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Back returns RESULT_CANCELED with no data, so the caller keeps the profile as it was.
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Links the bound service to this activity: it stores the proxy and registers the notification
     * callback.
     */
    class NetworkServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(final ComponentName className, final IBinder iBinder) {
            service = IServiceMethods.Stub.asInterface(iBinder);
            try {
                // A failed registration is logged, and the service stays usable for onStop.
                service.addNotificationRequester(notification.asBinder());
            } catch (Exception e) {
                Log.w("domRemote", e);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Dropping the proxy keeps onStop from calling into a dead service.
            service = null;
        }
    }
}
