/*
 * Stand-in for the image cropper library's CropImage, not the real library (no registry serves it).
 * Only the members the app calls. There is no interactive crop: CropImageActivity cuts the picked
 * picture in the middle to the requested aspect ratio, shrinks it to fit the requested size and
 * writes it to the output file; the callers read the file through getActivityResult(data).getUri().
 */
package com.theartofdev.edmodo.cropper;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;

import java.io.InputStream;

public final class CropImage {

	static final String EXTRA_SOURCE = "CROP_IMAGE_EXTRA_SOURCE";
	static final String EXTRA_OUTPUT = "CROP_IMAGE_EXTRA_OUTPUT";
	static final String EXTRA_FIX_ASPECT_RATIO = "CROP_IMAGE_EXTRA_FIX_ASPECT_RATIO";
	static final String EXTRA_ASPECT_X = "CROP_IMAGE_EXTRA_ASPECT_X";
	static final String EXTRA_ASPECT_Y = "CROP_IMAGE_EXTRA_ASPECT_Y";
	static final String EXTRA_REQUESTED_WIDTH = "CROP_IMAGE_EXTRA_REQUESTED_WIDTH";
	static final String EXTRA_REQUESTED_HEIGHT = "CROP_IMAGE_EXTRA_REQUESTED_HEIGHT";
	static final String EXTRA_FORMAT = "CROP_IMAGE_EXTRA_FORMAT";
	static final String EXTRA_RESULT = "CROP_IMAGE_EXTRA_RESULT";

	private CropImage() {
	}

	/** An intent that lets the user pick a picture from a gallery or file app. */
	public static Intent getPickImageChooserIntent(Context context) {
		Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
		pick.setType("image/*");
		pick.addCategory(Intent.CATEGORY_OPENABLE);
		return Intent.createChooser(pick, null);
	}

	/** The picture the picker returned, or null when it returned none. */
	public static Uri getPickImageResultUri(Context context, Intent data) {
		return data != null ? data.getData() : null;
	}

	/**
	 * True when the picture cannot be read yet because the read-storage permission is missing
	 * (API 23 and later only).
	 */
	public static boolean isReadExternalStoragePermissionsRequired(Context context, Uri uri) {
		if (uri == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.M
				|| context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			return false;
		}
		try {
			InputStream is = context.getContentResolver().openInputStream(uri);
			if (is != null) {
				is.close();
			}
			return false;
		} catch (Exception e) {
			return true;
		}
	}

	public static ActivityBuilder activity(Uri uri) {
		return new ActivityBuilder(uri);
	}

	/** The crop result carried by the data intent of a RESULT_OK answer, or null. */
	public static ActivityResult getActivityResult(Intent data) {
		if (data == null || !data.hasExtra(EXTRA_RESULT)) {
			return null;
		}
		return new ActivityResult((Uri) data.getParcelableExtra(EXTRA_RESULT));
	}

	public static final class ActivityBuilder {

		private final Uri source;
		private boolean fixAspectRatio = false;
		private int aspectX = 1;
		private int aspectY = 1;
		private int requestedWidth = 0;
		private int requestedHeight = 0;
		private Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
		private Uri output = null;

		private ActivityBuilder(Uri source) {
			this.source = source;
		}

		public ActivityBuilder setFixAspectRatio(boolean fixAspectRatio) {
			this.fixAspectRatio = fixAspectRatio;
			return this;
		}

		/** The shape of the cut, width to height; applies when setFixAspectRatio(true). */
		public ActivityBuilder setAspectRatio(int aspectRatioX, int aspectRatioY) {
			this.aspectX = aspectRatioX;
			this.aspectY = aspectRatioY;
			return this;
		}

		/** The result is shrunk (never enlarged), keeping its shape, to fit inside this size. */
		public ActivityBuilder setRequestedSize(int width, int height) {
			this.requestedWidth = width;
			this.requestedHeight = height;
			return this;
		}

		public ActivityBuilder setOutputCompressFormat(Bitmap.CompressFormat format) {
			this.format = format;
			return this;
		}

		/** A file: URI to write to; without one the result goes to the cache folder. */
		public ActivityBuilder setOutputUri(Uri output) {
			this.output = output;
			return this;
		}

		public Intent getIntent(Context context) {
			Intent intent = new Intent(context, CropImageActivity.class);
			intent.putExtra(EXTRA_SOURCE, source);
			intent.putExtra(EXTRA_OUTPUT, output);
			intent.putExtra(EXTRA_FIX_ASPECT_RATIO, fixAspectRatio);
			intent.putExtra(EXTRA_ASPECT_X, aspectX);
			intent.putExtra(EXTRA_ASPECT_Y, aspectY);
			intent.putExtra(EXTRA_REQUESTED_WIDTH, requestedWidth);
			intent.putExtra(EXTRA_REQUESTED_HEIGHT, requestedHeight);
			intent.putExtra(EXTRA_FORMAT, format.name());
			return intent;
		}
	}

	public static final class ActivityResult {

		private final Uri uri;

		ActivityResult(Uri uri) {
			this.uri = uri;
		}

		/** The file: URI of the cropped picture. */
		public Uri getUri() {
			return uri;
		}
	}
}
