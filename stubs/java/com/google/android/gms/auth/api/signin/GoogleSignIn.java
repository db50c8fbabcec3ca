/*
 * Stand-in for com.google.android.gms.auth.api.signin.GoogleSignIn (Play services auth), not the
 * real library. Google sign-in is not rebuilt here; there is one test account, TEST_EMAIL.
 * Nobody is signed in until the stand-in SignInActivity (the client's sign-in intent) has run;
 * from then on getLastSignedInAccount returns the account, kept in the app's private preferences
 * file "gms_signin_standin", until GoogleSignInClient.revokeAccess forgets it.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {

	public static final String TEST_EMAIL = "test@example.com";
	static final String TEST_DISPLAY_NAME = "Test User";
	static final String EXTRA_EMAIL = "com.google.android.gms.auth.api.signin.EMAIL";
	private static final String PREFS = "gms_signin_standin";
	private static final String KEY_EMAIL = "email";

	private GoogleSignIn() {
	}

	public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
		return new GoogleSignInClient(context, options);
	}

	/** The signed-in account, or null when nobody has signed in (or access was revoked). */
	public static GoogleSignInAccount getLastSignedInAccount(Context context) {
		String email = prefs(context).getString(KEY_EMAIL, null);
		return email == null ? null : new GoogleSignInAccount(email, TEST_DISPLAY_NAME);
	}

	/** The account in SignInActivity's result, or a failed task when the intent holds none. */
	public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
		String email = data == null ? null : data.getStringExtra(EXTRA_EMAIL);
		if (email == null) {
			return Tasks.forException(new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED)));
		}
		return Tasks.forResult(new GoogleSignInAccount(email, TEST_DISPLAY_NAME));
	}

	static void remember(Context context, String email) {
		prefs(context).edit().putString(KEY_EMAIL, email).apply();
	}

	static void forget(Context context) {
		prefs(context).edit().remove(KEY_EMAIL).apply();
	}

	private static SharedPreferences prefs(Context context) {
		return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}
}
