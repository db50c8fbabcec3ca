/*
 * Preference screen for two background image settings, loaded from R.xml.distributor_settings. A
 * checkbox enables or disables both image entries. Tapping either entry opens a dialog that starts
 * the camera or the gallery, each with its own request code. onActivityResult copies the returned
 * image to a new randomly named PNG in the backgrounds folder on the SD card, deletes the
 * temporary camera file and saves the new path under that entry's key.
 */
package hu.kz.domremote2.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.google.api.client.util.IOUtils;

import hu.kz.domremote2.R;
import hu.kz.domremote2.utils.SDCard;
import hu.kz.domremote2.utils.SettingsProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

@Deprecated
public class DistributorSettings extends PreferenceActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The fields used here are declared below onCreate; context and sp are used by the
		// listeners and by onActivityResult.
		context = this;
		sp = SettingsProvider.getInstance(this);
		
		Locale locale = new Locale(sp.getLanguage());
		Locale.setDefault(locale);
		Configuration cfg = getBaseContext().getResources().getConfiguration();
		cfg.locale = locale;
		getBaseContext().getResources().updateConfiguration(cfg, getBaseContext().getResources().getDisplayMetrics());

		addPreferencesFromResource(R.xml.distributor_settings);
		
		// The keys must match those in the XML; the cast to CheckBoxPreference needs use_bg_distr
		// to be a checkbox.
		usebg = findPreference("use_bg_distr");
		backgroundimage = findPreference("backgroundimage_distr");
		backgroundimage_ls = findPreference("backgroundimage_ls_distr");
		
		// The starting enabled state of both image entries follows the saved checkbox value.
		backgroundimage.setEnabled(((CheckBoxPreference) usebg).isChecked());
		backgroundimage_ls.setEnabled(((CheckBoxPreference) usebg).isChecked());

		usebg.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference arg0, Object arg1) {
				// arg1 is the new value, before it is saved; returning true accepts the change.
				if (arg1 instanceof Boolean) {
					boolean b = Boolean.parseBoolean(arg1.toString());
					backgroundimage.setEnabled(b);
					backgroundimage_ls.setEnabled(b);
				}
				return true;
			}
		});
		backgroundimage.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference arg0) {
				// Captured as final so the dialog listener can size the crop from the screen.
				final DisplayMetrics dm = context.getResources().getDisplayMetrics();
				
				AlertDialog.Builder dialog = new AlertDialog.Builder(context);
				String[] items = { getResources().getString(R.string.l_usecamera),
						getResources().getString(R.string.l_usegallery) };
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
						android.R.layout.select_dialog_item, items);
				dialog.setTitle(R.string.l_chooseicon);
				dialog.setAdapter(adapter, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// which is the index in items: 0 starts the camera, 1 the gallery.
						switch (which) {
						case 0:
							Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
							cameraIntent.putExtra("crop", "true");
							cameraIntent.putExtra("aspectX", (dm.widthPixels));
							// Height minus ceil(25 * density); for example, 1920 px at density 3.0
							// gives 1920 - 75 = 1845.
							cameraIntent.putExtra("aspectY", (int) (dm.heightPixels - Math.ceil(25 * dm.density)));
							cameraIntent.putExtra("outputX", dm.widthPixels);
							cameraIntent.putExtra("outputY", (int) (dm.heightPixels - Math.ceil(25 * dm.density)));
							cameraIntent.putExtra("scale", true);
							cameraIntent.putExtra("return-data", false);
							cameraIntent.putExtra("mime_type", "image/png");

							// The camera writes to this temporary file, which copyPicture reads
							// back when no URI is returned.
							cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(SDCard.getSDCardPath() + "domRemoteTMP.png")));
							// For this entry, 12 is the camera and 10 the gallery;
							// onActivityResult saves the result under backgroundimage_distr.
							startActivityForResult(cameraIntent, 12);
							
							break;
						case 1:
							// use image from gallery
							Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
							galleryIntent.setType("image/*");
							galleryIntent.putExtra("crop", "true");
							galleryIntent.putExtra("aspectX", (dm.widthPixels));
							galleryIntent.putExtra("aspectY", (int) (dm.heightPixels - Math.ceil(25 * dm.density)));
							galleryIntent.putExtra("outputX", dm.widthPixels);
							galleryIntent.putExtra("outputY", (int) (dm.heightPixels - Math.ceil(25 * dm.density)));
							galleryIntent.putExtra("scale", true);
							galleryIntent.putExtra("return-data", false);
							galleryIntent.putExtra("mime_type", "image/png");
							galleryIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(SDCard.getSDCardPath() + "domRemoteTMP.png")));
							startActivityForResult(galleryIntent, 10);
							break;
						}
					}
				});
				dialog.create().show();
				return true;
			}
		});
		// Same dialog as above, but with request codes 13 (camera) and 11 (gallery), stored under
		// backgroundimage_ls_distr.
		backgroundimage_ls.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference arg0) {
				final DisplayMetrics dm = context.getResources().getDisplayMetrics();
				
				AlertDialog.Builder dialog = new AlertDialog.Builder(context);
				String[] items = { getResources().getString(R.string.l_usecamera),
						getResources().getString(R.string.l_usegallery) };
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
						android.R.layout.select_dialog_item, items);
				dialog.setTitle(R.string.l_chooseicon);
				dialog.setAdapter(adapter, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case 0:
							Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
							cameraIntent.putExtra("crop", "true");
							cameraIntent.putExtra("aspectX", (dm.widthPixels));
							cameraIntent.putExtra("aspectY", (int) (dm.heightPixels - Math.ceil(25 * dm.density)));
							cameraIntent.putExtra("outputX", dm.widthPixels);
							cameraIntent.putExtra("outputY", (int) (dm.heightPixels - Math.ceil(25 * dm.density)));
							cameraIntent.putExtra("scale", true);
							cameraIntent.putExtra("return-data", false);
							cameraIntent.putExtra("mime_type", "image/png");

							cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(SDCard.getSDCardPath() + "domRemoteTMP.png")));
							startActivityForResult(cameraIntent, 13);
							
							break;
						case 1:
							// use image from gallery
							Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
							galleryIntent.setType("image/*");
							galleryIntent.putExtra("crop", "true");
							galleryIntent.putExtra("aspectX", (dm.widthPixels));
							galleryIntent.putExtra("aspectY", (int) (dm.heightPixels - Math.ceil(25 * dm.density)));
							galleryIntent.putExtra("outputX", dm.widthPixels);
							galleryIntent.putExtra("outputY", (int) (dm.heightPixels - Math.ceil(25 * dm.density)));
							galleryIntent.putExtra("scale", true);
							galleryIntent.putExtra("return-data", false);
							galleryIntent.putExtra("mime_type", "image/png");
							galleryIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(SDCard.getSDCardPath() + "domRemoteTMP.png")));
							startActivityForResult(galleryIntent, 11);
							break;
						}
					}
				});
				dialog.create().show();
				return true;
			}
		});
	}
	
	private Context context;
	private SettingsProvider sp;
	private Preference usebg, backgroundimage, backgroundimage_ls;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		String path;
		switch (requestCode) {
		case 10:
		case 12:
			// Results other than RESULT_OK are ignored and nothing is saved.
			if (resultCode == RESULT_OK) {
				// The camera writes the temporary file and may answer with no intent; the gallery
				// with none has picked nothing.
				if(data==null && requestCode == 10){return;}
				
				// SD_CARD_WRITABLE is the only state treated as writable; any other value shows the
				// card-not-ready message.
				if(SDCard.getSDCardState() == SDCard.SD_CARD_WRITABLE) {
					// mkdirs creates the whole folder chain and does nothing when it already
					// exists.
					path = SDCard.getSDCardPath()+"domRemote/backgrounds/";
					new File(path).mkdirs();
					
					String filename;
					// Math.random() * 10000 gives 0 to 9999, written in hex; for example, 2748
					// gives "abc.png". The loop repeats until it finds a name not yet used.
					do {
					    filename = Integer.toHexString((int)(Math.random() * 10000))+".png";
					} while (new File(path + filename).exists());
					try {
						// If the copy fails, nothing is stored and the old background stays.
						copyPicture(data, path+filename);
					} catch (Exception e) {
						Log.w("domRemote", e);
						return;
					}
					// Runs only after a successful copy; for a gallery pick the temporary file may
					// not exist, and then delete just returns false.
					new File(SDCard.getSDCardPath() + "domRemoteTMP.png").delete();
					
					// Only the path is saved; the earlier background file stays in the folder.
					sp.storeData("backgroundimage_distr", path + filename);
				} else {
					Toast.makeText(context, R.string.l_sdcardnotready, Toast.LENGTH_LONG).show();
				}
			}
			break;
		case 11:
		case 13:
			if (resultCode == RESULT_OK) {
				// Same steps as the branch above, but the result is stored under
				// backgroundimage_ls_distr.
				if(data==null && requestCode == 11){return;}
				
				if(SDCard.getSDCardState() == SDCard.SD_CARD_WRITABLE) {
					path = SDCard.getSDCardPath()+"domRemote/backgrounds/";
					new File(path).mkdirs();
					
					String filename;
					do {
					    filename = Integer.toHexString((int)(Math.random() * 10000))+".png";
					} while (new File(path + filename).exists());
					try {
						copyPicture(data, path+filename);
					} catch (Exception e) {
						Log.w("domRemote", e);
						return;
					}
					new File(SDCard.getSDCardPath() + "domRemoteTMP.png").delete();
					
					sp.storeData("backgroundimage_ls_distr", path + filename);
				} else {
					Toast.makeText(context, R.string.l_sdcardnotready, Toast.LENGTH_LONG).show();
				}
			}
			break;
			
		default:
			// Request codes other than the four above go to the default handling.
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Copies the image that the gallery answered with (the URI in its result), or else the temporary
	 * file that the camera wrote, to dst.
	 */
	private void copyPicture(Intent data, String dst) throws IOException {
		Uri src = data != null && data.getData() != null ? data.getData() : Uri.fromFile(new File(SDCard.getSDCardPath() + "domRemoteTMP.png"));
		// The content resolver opens both content and file URIs; a missing source throws
		// FileNotFoundException, which onActivityResult catches.
		InputStream in = getContentResolver().openInputStream(src);
		OutputStream out = null;
		try {
			out = new FileOutputStream(dst);
			IOUtils.copy(in, out);
		} finally {
			// The input is always closed; the output is closed only if the FileOutputStream was
			// created.
			in.close();
			if (out != null)
				out.close();
		}
	}
}
