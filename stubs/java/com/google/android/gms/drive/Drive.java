/*
 * Stand-in for com.google.android.gms.drive.Drive (Play services Drive), not the real library.
 * Only the Drive file scope that the sign-in options ask for.
 */
package com.google.android.gms.drive;

import com.google.android.gms.common.api.Scope;

public final class Drive {

	public static final Scope SCOPE_FILE = new Scope("https://www.googleapis.com/auth/drive.file");

	private Drive() {
	}
}
