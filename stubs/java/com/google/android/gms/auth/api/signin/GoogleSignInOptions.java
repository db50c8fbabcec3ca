/*
 * Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInOptions (Play services auth), not
 * the real library. Keeps the scopes and whether the e-mail is asked for; the stand-in sign-in
 * grants them all to its one test account.
 */
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class GoogleSignInOptions {

	public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(Collections.<Scope>emptyList(), false);

	final List<Scope> scopes;
	final boolean email;

	private GoogleSignInOptions(List<Scope> scopes, boolean email) {
		this.scopes = Collections.unmodifiableList(new ArrayList<Scope>(scopes));
		this.email = email;
	}

	public static final class Builder {
		private final List<Scope> scopes;
		private boolean email;

		public Builder(GoogleSignInOptions options) {
			scopes = new ArrayList<Scope>(options.scopes);
			email = options.email;
		}

		public Builder requestScopes(Scope scope, Scope... scopes) {
			this.scopes.add(scope);
			this.scopes.addAll(Arrays.asList(scopes));
			return this;
		}

		public Builder requestEmail() {
			email = true;
			return this;
		}

		public GoogleSignInOptions build() {
			return new GoogleSignInOptions(scopes, email);
		}
	}
}
