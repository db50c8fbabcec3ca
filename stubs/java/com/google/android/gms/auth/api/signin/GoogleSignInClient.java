/*
 * Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInClient (Play services auth), not
 * the real library. The sign-in intent opens the stand-in SignInActivity; revoking access forgets
 * the signed-in account.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {

	private final Context context;
	private final GoogleSignInOptions options;

	GoogleSignInClient(Context context, GoogleSignInOptions options) {
		this.context = context.getApplicationContext();
		this.options = options;
	}

	public Intent getSignInIntent() {
		return new Intent(context, SignInActivity.class);
	}

	public Task<Void> revokeAccess() {
		GoogleSignIn.forget(context);
		return Tasks.forResult(null);
	}
}
