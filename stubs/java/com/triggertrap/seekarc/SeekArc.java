/*
 * Stand-in for the SeekArc library (com.triggertrap.seekarc), not the real library. Written from
 * what dialogs/ChangeTemp, dialogs/TplTempDialog and dialogs/ChangeRadioStation call: an arc-shaped
 * seek bar with a progress from 0 to mMax, a progress colour and a change listener.
 *
 * The callers set the maximum through reflection on the private int field "mMax", so that field
 * name and type are part of the contract. The layout can also give it as a "max" attribute on the
 * view (for example android:max="439"); it is read by name, no attrs resource is declared.
 */
package com.triggertrap.seekarc;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class SeekArc extends View {

	public interface OnSeekArcChangeListener {
		void onProgressChanged(SeekArc seekArc, int progress, boolean fromUser);

		void onStartTrackingTouch(SeekArc seekArc);

		void onStopTrackingTouch(SeekArc seekArc);
	}

	// The arc opens at the bottom: it starts at 120 degrees (canvas angles, clockwise from
	// 3 o'clock) and sweeps 300 degrees to 60 degrees.
	private static final float START_ANGLE = 120f;
	private static final float SWEEP_ANGLE = 300f;

	private int mMax = 100;
	private int mProgress = 0;

	private final Paint mArcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mThumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mArcRect = new RectF();
	private final float mDensity;

	private OnSeekArcChangeListener mListener;

	public SeekArc(Context context) {
		this(context, null);
	}

	public SeekArc(Context context, AttributeSet attrs) {
		super(context, attrs);
		mDensity = context.getResources().getDisplayMetrics().density;
		mArcPaint.setStyle(Paint.Style.STROKE);
		mArcPaint.setStrokeCap(Paint.Cap.ROUND);
		mArcPaint.setStrokeWidth(6 * mDensity);
		mArcPaint.setColor(0xFFBDBDBD);
		mProgressPaint.setStyle(Paint.Style.STROKE);
		mProgressPaint.setStrokeCap(Paint.Cap.ROUND);
		mProgressPaint.setStrokeWidth(8 * mDensity);
		mProgressPaint.setColor(0xFF1E88E5);
		mThumbPaint.setStyle(Paint.Style.FILL);
		mThumbPaint.setColor(0xFF424242);
		if (attrs != null) {
			for (int i = 0; i < attrs.getAttributeCount(); i++) {
				if ("max".equals(attrs.getAttributeName(i)))
					mMax = attrs.getAttributeIntValue(i, mMax);
			}
		}
	}

	public int getProgress() {
		return mProgress;
	}

	public void setProgress(int progress) {
		updateProgress(progress, false);
	}

	public void setProgressColor(int color) {
		mProgressPaint.setColor(color);
		invalidate();
	}

	public void setOnSeekArcChangeListener(OnSeekArcChangeListener listener) {
		mListener = listener;
	}

	// Clamps to 0..mMax and always tells the listener, even when the value is unchanged, so a
	// caller's text follows a setProgress of the current value.
	private void updateProgress(int progress, boolean fromUser) {
		if (progress < 0)
			progress = 0;
		if (progress > mMax)
			progress = Math.max(mMax, 0);
		mProgress = progress;
		if (mListener != null)
			mListener.onProgressChanged(this, progress, fromUser);
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int desired = (int) (200 * mDensity);
		int w = resolveSize(desired, widthMeasureSpec);
		int h = resolveSize(desired, heightMeasureSpec);
		int size = Math.min(w, h);
		if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY)
			w = MeasureSpec.getSize(widthMeasureSpec);
		else
			w = size;
		if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY)
			h = MeasureSpec.getSize(heightMeasureSpec);
		else
			h = size;
		setMeasuredDimension(w, h);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		float inset = 12 * mDensity;
		float radius = Math.min(w - getPaddingLeft() - getPaddingRight(), h - getPaddingTop() - getPaddingBottom()) / 2f - inset;
		if (radius < 1)
			radius = 1;
		float cx = getPaddingLeft() + (w - getPaddingLeft() - getPaddingRight()) / 2f;
		float cy = getPaddingTop() + (h - getPaddingTop() - getPaddingBottom()) / 2f;
		mArcRect.set(cx - radius, cy - radius, cx + radius, cy + radius);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float sweep = mMax > 0 ? SWEEP_ANGLE * mProgress / mMax : 0;
		canvas.drawArc(mArcRect, START_ANGLE, SWEEP_ANGLE, false, mArcPaint);
		canvas.drawArc(mArcRect, START_ANGLE, sweep, false, mProgressPaint);
		double angle = Math.toRadians(START_ANGLE + sweep);
		float r = mArcRect.width() / 2f;
		canvas.drawCircle((float) (mArcRect.centerX() + r * Math.cos(angle)),
				(float) (mArcRect.centerY() + r * Math.sin(angle)), 10 * mDensity, mThumbPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled())
			return false;
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				if (getParent() != null)
					getParent().requestDisallowInterceptTouchEvent(true);
				if (mListener != null)
					mListener.onStartTrackingTouch(this);
				updateProgress(progressAt(event.getX(), event.getY()), true);
				return true;
			case MotionEvent.ACTION_MOVE:
				updateProgress(progressAt(event.getX(), event.getY()), true);
				return true;
			case MotionEvent.ACTION_UP:
				updateProgress(progressAt(event.getX(), event.getY()), true);
				// fall through
			case MotionEvent.ACTION_CANCEL:
				if (getParent() != null)
					getParent().requestDisallowInterceptTouchEvent(false);
				if (mListener != null)
					mListener.onStopTrackingTouch(this);
				return true;
		}
		return super.onTouchEvent(event);
	}

	// Angle of the touch point along the arc, turned into a progress value. A touch in the gap at
	// the bottom goes to the nearer end of the arc.
	private int progressAt(float x, float y) {
		double angle = Math.toDegrees(Math.atan2(y - mArcRect.centerY(), x - mArcRect.centerX()));
		double along = (angle - START_ANGLE + 720) % 360;
		if (along > SWEEP_ANGLE)
			along = along < (SWEEP_ANGLE + 360) / 2 ? SWEEP_ANGLE : 0;
		return (int) Math.round(along / SWEEP_ANGLE * mMax);
	}
}
