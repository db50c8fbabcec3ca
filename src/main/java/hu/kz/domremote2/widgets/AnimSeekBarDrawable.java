/*
 * Progress drawable for a SeekBar: a rounded track, the filled part up to the drawable level
 * (ProgressBar sets 0..10000), and a small label with the bar's value ("OFF" at 0) in the empty end
 * of the track. When the thumb crosses the middle the label slides to the other end.
 */
package hu.kz.domremote2.widgets;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.widget.SeekBar;

public class AnimSeekBarDrawable extends Drawable implements Runnable {

	private static final long FRAME_TIME = 16;
	private static final long ANIM_TIME = 250;

	private final SeekBar seekBar;
	private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF rect = new RectF();
	private final int height;

	// true while the thumb is in the left (lower) half; the label then sits at the right end
	private boolean left;
	// label position: 0 at the left end, 1 at the right end
	private float labelPos;
	private float animFrom;
	private long animStart;

	public AnimSeekBarDrawable(Resources res, boolean left, SeekBar seekBar) {
		this.seekBar = seekBar;
		this.left = left;
		labelPos = left ? 1f : 0f;
		float density = res.getDisplayMetrics().density;
		height = (int) (24 * density);
		trackPaint.setColor(0xFFCFD8DC);
		fillPaint.setColor(0xFF64B5F6);
		textPaint.setColor(0xFF212121);
		textPaint.setTextSize(12 * res.getDisplayMetrics().scaledDensity);
		textPaint.setFakeBoldText(true);
	}

	@Override
	protected boolean onLevelChange(int level) {
		boolean nowLeft = level < 5000;
		if (nowLeft != left) {
			left = nowLeft;
			animFrom = labelPos;
			animStart = SystemClock.uptimeMillis();
			unscheduleSelf(this);
			scheduleSelf(this, animStart + FRAME_TIME);
		}
		invalidateSelf();
		return true;
	}

	@Override
	public void run() {
		long now = SystemClock.uptimeMillis();
		float target = left ? 1f : 0f;
		float t = (now - animStart) / (float) ANIM_TIME;
		if (t >= 1f) {
			labelPos = target;
		} else {
			labelPos = animFrom + (target - animFrom) * t;
			scheduleSelf(this, now + FRAME_TIME);
		}
		invalidateSelf();
	}

	@Override
	public void draw(Canvas canvas) {
		Rect b = getBounds();
		float h = Math.min(b.height(), height);
		float radius = h / 2f;
		rect.set(b.left, b.exactCenterY() - radius, b.right, b.exactCenterY() + radius);
		canvas.drawRoundRect(rect, radius, radius, trackPaint);

		float fillRight = b.left + b.width() * getLevel() / 10000f;
		canvas.save();
		canvas.clipRect(b.left, b.top, fillRight, b.bottom);
		canvas.drawRoundRect(rect, radius, radius, fillPaint);
		canvas.restore();

		String text = seekBar.getProgress() <= 0 ? "OFF" : String.valueOf(seekBar.getProgress());
		float textWidth = textPaint.measureText(text);
		float x = b.left + radius + (b.width() - 2 * radius - textWidth) * labelPos;
		float y = b.exactCenterY() - (textPaint.ascent() + textPaint.descent()) / 2f;
		canvas.drawText(text, x, y, textPaint);
	}

	@Override
	public int getIntrinsicHeight() {
		return height;
	}

	@Override
	public void setAlpha(int alpha) {
		trackPaint.setAlpha(alpha);
		fillPaint.setAlpha(alpha);
		textPaint.setAlpha(alpha);
		invalidateSelf();
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
		trackPaint.setColorFilter(colorFilter);
		fillPaint.setColorFilter(colorFilter);
		textPaint.setColorFilter(colorFilter);
		invalidateSelf();
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}
}
