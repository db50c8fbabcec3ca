/*
 * Activity with no layout of its own that, each time it resumes, asks the user to confirm stopping
 * the coming-home feature. Yes sends the STOP_COMING_HOME action to ComingHomeService; No just
 * closes. Both buttons finish the activity.
 */
package hu.kz.domremote2.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import hu.kz.domremote2.R;
import hu.kz.domremote2.services.ComingHomeService;

public class StopComingHomeDialog extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Built in onResume rather than onCreate, so the question is asked again whenever the
        // activity returns to the foreground.
        new AlertDialog.Builder(this).setMessage(R.string.a_confirmstopcominghome).setPositiveButton(R.string.l_yes, new OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						Intent intent = new Intent(StopComingHomeDialog.this, ComingHomeService.class);
						intent.setAction("hu.kz.domremote.services.STOP_COMING_HOME");
						// From Android 8.0 the service must be started with
						// startForegroundService.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
							StopComingHomeDialog.this.startForegroundService(intent);
						} else {
							StopComingHomeDialog.this.startService(intent);
						}
						finish();
					}
				}).setNegativeButton(R.string.l_no, new OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						finish();
					}
				}).show();
    }


}
