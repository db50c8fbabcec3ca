/*
 * Stand-in for com.google.android.gms.maps.MapView (Maps SDK), not the real library.
 * A plain view with no tiles: a flat background with a grid, the markers as titled dots. A tap becomes a
 * LatLng from its offset to the view's centre (the camera target) at a fixed scale, that of a
 * 256 dp wide world at zoom 0, doubling with each zoom level, with latitude taken linearly and
 * held within +-90 degrees. The lifecycle methods the callers forward do nothing.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

public class MapView extends FrameLayout {

	private final GoogleMap map = new GoogleMap(this);
	private final Paint gridPaint = new Paint();
	private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint markerEdgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float density;
	private final int touchSlop;
	private float downX, downY;

	public MapView(Context context) {
		this(context, null);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
		setClickable(true);
		setBackgroundColor(Color.rgb(0xCF, 0xE3, 0xC8));
		gridPaint.setColor(Color.rgb(0xA9, 0xC4, 0xA0));
		markerPaint.setColor(Color.rgb(0xD3, 0x2F, 0x2F));
		markerEdgePaint.setColor(Color.WHITE);
		density = context.getResources().getDisplayMetrics().density;
		titlePaint.setColor(Color.rgb(0x21, 0x21, 0x21));
		titlePaint.setTextSize(14f * density);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void onCreate(Bundle savedInstanceState) {
	}

	public void onStart() {
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onStop() {
	}

	public void onDestroy() {
	}

	/** Hands the map to the callback on the main thread, after this call returns. */
	public void getMapAsync(final OnMapReadyCallback callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onMapReady(map);
			}
		});
	}

	private double degreesPerPixel() {
		return 360d / (256d * density * Math.pow(2d, map.cameraZoom));
	}

	/** The position under the view point (x, y). */
	LatLng fromScreen(float x, float y) {
		double dpp = degreesPerPixel();
		double lat = map.cameraTarget.latitude - (y - getHeight() / 2f) * dpp;
		double lon = map.cameraTarget.longitude + (x - getWidth() / 2f) * dpp;
		lat = Math.max(-90d, Math.min(90d, lat));
		lon = ((lon + 180d) % 360d + 360d) % 360d - 180d;
		return new LatLng(lat, lon);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downX = event.getX();
				downY = event.getY();
				return true;
			case MotionEvent.ACTION_UP:
				if (Math.abs(event.getX() - downX) <= touchSlop && Math.abs(event.getY() - downY) <= touchSlop) {
					performClick();
					if (map.onMapClickListener != null) {
						map.onMapClickListener.onMapClick(fromScreen(event.getX(), event.getY()));
					}
				}
				return true;
			default:
				return super.onTouchEvent(event);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int w = getWidth(), h = getHeight();
		float step = 32f * density;
		for (float x = (w / 2f) % step; x < w; x += step) {
			canvas.drawLine(x, 0, x, h, gridPaint);
		}
		for (float y = (h / 2f) % step; y < h; y += step) {
			canvas.drawLine(0, y, w, y, gridPaint);
		}
		double dpp = degreesPerPixel();
		for (Marker marker : map.markers) {
			LatLng p = marker.getPosition();
			if (p == null) {
				continue;
			}
			float x = (float) (w / 2f + (p.longitude - map.cameraTarget.longitude) / dpp);
			float y = (float) (h / 2f - (p.latitude - map.cameraTarget.latitude) / dpp);
			canvas.drawCircle(x, y, 8f * density, markerEdgePaint);
			canvas.drawCircle(x, y, 6f * density, markerPaint);
			if (marker.getTitle() != null) {
				canvas.drawText(marker.getTitle(), x + 12f * density, y + 5f * density, titlePaint);
			}
		}
	}
}
