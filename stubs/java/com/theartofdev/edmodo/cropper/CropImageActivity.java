/*
 * Stand-in for the image cropper library's crop screen, not the real library. It shows nothing: it
 * reads the picked picture, cuts the middle of it to the requested aspect ratio, shrinks it to fit
 * the requested size, writes it (PNG or JPEG as asked) to the output URI or, without one, to the
 * cache folder, and returns RESULT_OK with the written file for CropImage.getActivityResult.
 * A picture that cannot be read or written gives RESULT_CANCELED.
 */
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImageActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Uri result = null;
		try {
			result = crop(getIntent());
		} catch (Exception e) {
			Log.w("CropImage", "crop failed", e);
		}
		if (result != null) {
			Intent data = new Intent();
			data.putExtra(CropImage.EXTRA_RESULT, result);
			setResult(RESULT_OK, data);
		} else {
			setResult(RESULT_CANCELED);
		}
		finish();
	}

	private Uri crop(Intent intent) throws IOException {
		Uri source = intent.getParcelableExtra(CropImage.EXTRA_SOURCE);
		if (source == null) {
			return null;
		}
		boolean fix = intent.getBooleanExtra(CropImage.EXTRA_FIX_ASPECT_RATIO, false);
		int ax = intent.getIntExtra(CropImage.EXTRA_ASPECT_X, 1);
		int ay = intent.getIntExtra(CropImage.EXTRA_ASPECT_Y, 1);
		int reqW = intent.getIntExtra(CropImage.EXTRA_REQUESTED_WIDTH, 0);
		int reqH = intent.getIntExtra(CropImage.EXTRA_REQUESTED_HEIGHT, 0);
		String formatName = intent.getStringExtra(CropImage.EXTRA_FORMAT);
		Bitmap.CompressFormat format = formatName != null ? Bitmap.CompressFormat.valueOf(formatName) : Bitmap.CompressFormat.JPEG;
		if (!fix || ax <= 0 || ay <= 0) {
			// no fixed shape: the whole picture is kept
			fix = false;
		}

		// Size of the picture, to read it no larger than the result needs.
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		InputStream in = getContentResolver().openInputStream(source);
		if (in == null) {
			return null;
		}
		try {
			BitmapFactory.decodeStream(in, null, bounds);
		} finally {
			in.close();
		}
		if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
			return null;
		}
		int[] cut = cutSize(bounds.outWidth, bounds.outHeight, fix, ax, ay);
		int[] out = fitSize(cut[0], cut[1], reqW, reqH);
		int sample = 1;
		while (cut[0] / (sample * 2) >= out[0] && cut[1] / (sample * 2) >= out[1]) {
			sample *= 2;
		}

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = sample;
		in = getContentResolver().openInputStream(source);
		Bitmap picture;
		try {
			picture = BitmapFactory.decodeStream(in, null, options);
		} finally {
			in.close();
		}
		if (picture == null) {
			return null;
		}

		// The middle of the picture, in the shape asked for.
		cut = cutSize(picture.getWidth(), picture.getHeight(), fix, ax, ay);
		out = fitSize(cut[0], cut[1], reqW, reqH);
		Bitmap cropped = Bitmap.createBitmap(picture, (picture.getWidth() - cut[0]) / 2,
				(picture.getHeight() - cut[1]) / 2, cut[0], cut[1]);
		if (cropped.getWidth() != out[0] || cropped.getHeight() != out[1]) {
			cropped = Bitmap.createScaledBitmap(cropped, out[0], out[1], true);
		}

		Uri output = intent.getParcelableExtra(CropImage.EXTRA_OUTPUT);
		if (output == null) {
			String ext = format == Bitmap.CompressFormat.PNG ? ".png" : format == Bitmap.CompressFormat.JPEG ? ".jpg" : ".webp";
			output = Uri.fromFile(new File(getCacheDir(), "cropped" + ext));
		}
		OutputStream os;
		if ("file".equals(output.getScheme()) && output.getPath() != null) {
			File file = new File(output.getPath());
			File parent = file.getParentFile();
			if (parent != null) {
				parent.mkdirs();
			}
			os = new FileOutputStream(file);
		} else {
			os = getContentResolver().openOutputStream(output);
		}
		if (os == null) {
			return null;
		}
		try {
			if (!cropped.compress(format, 90, os)) {
				return null;
			}
		} finally {
			os.close();
		}
		return output;
	}

	/** The largest width and height of the given shape that fit in the picture. */
	private static int[] cutSize(int width, int height, boolean fix, int ax, int ay) {
		if (!fix) {
			return new int[]{width, height};
		}
		if ((long) width * ay > (long) height * ax) {
			// wider than asked: the sides are cut off
			return new int[]{Math.max(1, (int) Math.min(width, (long) height * ax / ay)), height};
		}
		// taller than asked: the top and the bottom are cut off
		return new int[]{width, Math.max(1, (int) Math.min(height, (long) width * ay / ax))};
	}

	/** The size shrunk, keeping its shape, to fit inside the requested size; never enlarged. */
	private static int[] fitSize(int width, int height, int reqW, int reqH) {
		if (reqW <= 0 || reqH <= 0 || (width <= reqW && height <= reqH)) {
			return new int[]{width, height};
		}
		double scale = Math.min((double) reqW / width, (double) reqH / height);
		return new int[]{Math.max(1, (int) Math.round(width * scale)), Math.max(1, (int) Math.round(height * scale))};
	}
}
