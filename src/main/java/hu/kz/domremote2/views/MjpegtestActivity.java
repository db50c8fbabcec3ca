/*
 * Test screen with a single button. Each tap starts a thread that waits five seconds, wakes the
 * screen with a dim wake lock and opens EntryPhoneControl for a fixed device id with sound off,
 * then releases the lock. The wl field names the most recent lock, so onActivityResult can release
 * one that is still held.
 */
package hu.kz.domremote2.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.View;
import android.widget.Button;

import hu.kz.domremote2.Constants;
import hu.kz.domremote2.R;

@Deprecated
public class MjpegtestActivity extends Activity {

	private PowerManager.WakeLock wl = null;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mjpegtest);
        
        // Loads the devices through Constants when the screen is created, before any tap can run.
        Constants.loadDevices(this);
        
		Button b = (Button) findViewById(R.id.mjpegtest_button);
		b.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				new Thread(new Runnable() {

					@Override
					public void run() {
						try {
							// The five-second wait runs off the UI thread. If the thread is
							// interrupted, the stack trace is printed and the wake-up goes ahead
							// at once.
							Thread.sleep(5000);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
						PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
						// ACQUIRE_CAUSES_WAKEUP turns the screen on at acquire time, and
						// ON_AFTER_RELEASE keeps it lit briefly after the release that follows.
						// Each tap's thread holds and releases its own lock; wl names the latest.
						PowerManager.WakeLock lock = wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "domRemote");
						lock.acquire();
						Intent intent = new Intent (
								MjpegtestActivity.this, 
								EntryPhoneControl.class);
						// SINGLE_TOP reuses an EntryPhoneControl that is already at the top
						// instead of stacking another.
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
						intent.putExtra("PLAYSOUND", false);
						intent.putExtra("DEVICEID", "a73d3ffd-bebb-aae4-f133-39a81eba6e");
						startActivity(intent);
						if (lock.isHeld())
							lock.release();
						if (wl == lock)
							wl = null;
					}
				}).start ();

			}
		});
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Releases a lock that wl still names. The worker clears wl after its own release, so this
		// acts only before that has happened.
		if (wl != null) {
			wl.release();
			wl = null;
		}
	}

}
