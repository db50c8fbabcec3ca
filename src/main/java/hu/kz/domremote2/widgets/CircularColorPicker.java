/*
 * A hue wheel: a ring of fully saturated colours around a disc that shows the current colour.
 * Dragging on the ring previews the hue under the finger; lifting the finger fixes it and tells the
 * listener once (each call sends the colour to the controller). setColor only shows a colour and
 * never calls the listener.
 */
package hu.kz.domremote2.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class CircularColorPicker extends View {

	public interface OnColorChangedListener {
		void colorChanged(int color);
	}

	private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint centerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float density;
	private OnColorChangedListener listener;
	private int color = Color.BLACK;
	private float ringWidth;
	private float centerX, centerY, ringRadius;
	private boolean tracking;

	public CircularColorPicker(Context context) {
		this(context, null);
	}

	public CircularColorPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		density = context.getResources().getDisplayMetrics().density;
		ringWidth = 32 * density;
		ringPaint.setStyle(Paint.Style.STROKE);
		ringPaint.setStrokeWidth(ringWidth);
		centerPaint.setStyle(Paint.Style.FILL);
		markerPaint.setStyle(Paint.Style.STROKE);
		markerPaint.setStrokeWidth(3 * density);
		markerPaint.setColor(0xFF303030);
	}

	public void setOnColorChangedListener(OnColorChangedListener listener) {
		this.listener = listener;
	}

	public int getColor() {
		return color;
	}

	// Shows the colour without telling the listener; the alpha is forced to opaque.
	public void setColor(int argb) {
		color = argb | 0xFF000000;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int desired = (int) (240 * density);
		int size = Math.min(resolveSize(desired, widthMeasureSpec), resolveSize(desired, heightMeasureSpec));
		setMeasuredDimension(size, size);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		centerX = w / 2f;
		centerY = h / 2f;
		ringRadius = Math.max(1, Math.min(w, h) / 2f - ringWidth / 2f - 4 * density);
		// Stops every 60 degrees of hue; between them a linear blend is exactly the HSV hue at
		// full saturation and value, so the ring matches hueToColor.
		int[] colors = new int[7];
		for (int i = 0; i < colors.length; i++)
			colors[i] = hueToColor(i * 60f);
		ringPaint.setShader(new SweepGradient(centerX, centerY, colors, null));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawCircle(centerX, centerY, ringRadius, ringPaint);
		centerPaint.setColor(color);
		canvas.drawCircle(centerX, centerY, ringRadius - ringWidth / 2f - 8 * density, centerPaint);
		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);
		// A grey or black colour has no hue, so no marker is shown on the ring.
		if (hsv[1] > 0 && hsv[2] > 0) {
			double a = Math.toRadians(hsv[0]);
			canvas.drawCircle((float) (centerX + ringRadius * Math.cos(a)), (float) (centerY + ringRadius * Math.sin(a)),
					ringWidth / 2f, markerPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled())
			return false;
		float dx = event.getX() - centerX;
		float dy = event.getY() - centerY;
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				// Only a touch on or outside the ring picks; the centre disc is a preview.
				tracking = Math.hypot(dx, dy) >= ringRadius - ringWidth;
				if (!tracking)
					return false;
				if (getParent() != null)
					getParent().requestDisallowInterceptTouchEvent(true);
				pick(dx, dy);
				return true;
			case MotionEvent.ACTION_MOVE:
				if (tracking)
					pick(dx, dy);
				return tracking;
			case MotionEvent.ACTION_UP:
				if (!tracking)
					return false;
				tracking = false;
				pick(dx, dy);
				if (listener != null)
					listener.colorChanged(color);
				return true;
			case MotionEvent.ACTION_CANCEL:
				tracking = false;
				return true;
		}
		return super.onTouchEvent(event);
	}

	private void pick(float dx, float dy) {
		float hue = (float) Math.toDegrees(Math.atan2(dy, dx));
		if (hue < 0)
			hue += 360f;
		color = hueToColor(hue);
		invalidate();
	}

	// Opaque colour of the given hue (0..360, 0 red, 120 green, 240 blue) at full saturation and value.
	private static int hueToColor(float hue) {
		return Color.HSVToColor(new float[] { hue % 360f, 1f, 1f });
	}
}
