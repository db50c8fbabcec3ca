/*
 * Stand-in for the Play services sign-in screen, not the real library. Google sign-in is a service
 * that is not rebuilt here: this activity signs in the one test account (GoogleSignIn.TEST_EMAIL)
 * without showing anything, records it as the last signed-in account and finishes at once with
 * RESULT_OK and a result intent that GoogleSignIn.getSignedInAccountFromIntent reads.
 * Manifest: <activity android:name="com.google.android.gms.auth.api.signin.SignInActivity"
 *     android:exported="false" android:theme="@android:style/Theme.NoDisplay" />
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class SignInActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GoogleSignIn.remember(this, GoogleSignIn.TEST_EMAIL);
		setResult(RESULT_OK, new Intent().putExtra(GoogleSignIn.EXTRA_EMAIL, GoogleSignIn.TEST_EMAIL));
		finish();
	}
}
