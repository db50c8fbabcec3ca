/*
 * Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInAccount (Play services auth), not
 * the real library. A signed-in account of the stand-in sign-in: its e-mail, a display name and
 * the android.accounts.Account (type "com.google") a Drive credential selects.
 */
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;

public final class GoogleSignInAccount {

	private final String email;
	private final String displayName;

	GoogleSignInAccount(String email, String displayName) {
		this.email = email;
		this.displayName = displayName;
	}

	public String getEmail() {
		return email;
	}

	public String getDisplayName() {
		return displayName;
	}

	public Account getAccount() {
		return new Account(email, "com.google");
	}
}
