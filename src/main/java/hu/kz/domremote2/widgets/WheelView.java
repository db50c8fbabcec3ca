/*
 * A vertical wheel picker. It shows a few rows from a WheelViewAdapter around the current item,
 * which sits in the middle band. Dragging moves the rows, a fling keeps them going, and on release
 * the wheel settles on the nearest item. The changing listeners hear each change of the current
 * item, the scrolling listeners the start and end of a scroll, and the clicking listeners a tap on
 * a row.
 */
package hu.kz.domremote2.widgets;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.Scroller;
import hu.kz.domremote2.adapters.WheelViewAdapter;
import hu.kz.domremote2.listeners.OnWheelChangedListener;
import hu.kz.domremote2.listeners.OnWheelClickedListener;
import hu.kz.domremote2.listeners.OnWheelScrollListener;

public class WheelView extends View {

	/**
	 * Rows the view is sized for; buildItems keeps VISIBLE_ITEMS / 2 = 2 rows, plus one, on each
	 * side of the current item.
	 */
	private static final int VISIBLE_ITEMS = 5;
	/**
	 * Milliseconds of the snap into the band in settle.
	 */
	private static final int SETTLE_TIME = 300;

	private WheelViewAdapter viewAdapter;
	/**
	 * Adapter index of the item in the band, kept within 0..count-1.
	 */
	private int currentItem = 0;
	// pixels the rows are moved down from the rest position of the current item
	private int scrollingOffset = 0;

	// holds the item views of the shown range; it is never attached, only measured and drawn
	private final LinearLayout itemsLayout;
	/**
	 * Adapter indexes of the rows held in itemsLayout, -1 until the first build.
	 */
	private int firstItem = -1;
	private int lastItem = -1;
	private boolean itemsDirty = true;

	private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
	private final List<OnWheelScrollListener> scrollingListeners = new ArrayList<OnWheelScrollListener>();
	private final List<OnWheelClickedListener> clickingListeners = new ArrayList<OnWheelClickedListener>();

	private final Scroller scroller;
	/**
	 * A press becomes a drag only after moving this many pixels from downY; a release before that
	 * is a tap.
	 */
	private final int touchSlop;
	private final int minFlingVelocity;
	private final int maxFlingVelocity;
	private VelocityTracker velocityTracker;
	private float lastTouchY;
	private float downY;
	private boolean dragging;
	/**
	 * Spans onScrollingStarted to onScrollingFinished across drag, fling and settle, so each is
	 * reported once per scroll.
	 */
	private boolean scrolling;
	/**
	 * Marks the snap animation, so its end finishes the scroll instead of settling again.
	 */
	private boolean settling;
	/**
	 * Both fling and settle start the scroller at y 0, so this is reset to 0 with them.
	 */
	private int lastScrollerY;

	private final Paint bandPaint = new Paint();
	private final Paint linePaint = new Paint();

	/**
	 * Clamps the current item when the adapter shrinks, e.g. 9 becomes 3 when the count drops to
	 * 4; the changing listeners are not told.
	 */
	private final DataSetObserver dataObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			itemsDirty = true;
			if (currentItem >= getItemsCount())
				currentItem = Math.max(0, getItemsCount() - 1);
			requestLayout();
			invalidate();
		}

		@Override
		public void onInvalidated() {
			onChanged();
		}
	};

	/**
	 * Each frame scrolls by the change in the scroller's y, e.g. 0, 30, 55 give doScroll(30), then
	 * doScroll(25).
	 */
	private final Runnable animation = new Runnable() {
		@Override
		public void run() {
			if (scroller.computeScrollOffset()) {
				int y = scroller.getCurrY();
				int delta = y - lastScrollerY;
				lastScrollerY = y;
				doScroll(delta);
				// at either end a fling has nothing left to move
				if (scrollingOffset == 0 && ((delta > 0 && currentItem == 0) || (delta < 0 && currentItem == getItemsCount() - 1)))
					scroller.forceFinished(true);
			}
			// When a fling ends off the band it snaps with settle; after a settle, or with nothing
			// left over, the offset is zeroed to drop pixel rounding and the scroll is reported
			// finished.
			if (!scroller.isFinished()) {
				postOnAnimation(this);
			} else if (!settling && scrollingOffset != 0) {
				settle();
			} else {
				scrollingOffset = 0;
				invalidate();
				finishScrolling();
			}
		}
	};

	public WheelView(Context context) {
		this(context, null);
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		itemsLayout = new LinearLayout(context);
		itemsLayout.setOrientation(LinearLayout.VERTICAL);
		scroller = new Scroller(context);
		ViewConfiguration config = ViewConfiguration.get(context);
		touchSlop = config.getScaledTouchSlop();
		minFlingVelocity = config.getScaledMinimumFlingVelocity();
		maxFlingVelocity = config.getScaledMaximumFlingVelocity();
		bandPaint.setColor(0x332196F3);
		linePaint.setColor(0xFF2196F3);
		linePaint.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
	}

	/**
	 * The direct onChanged call below marks the rows dirty and clamps the current item at once.
	 */
	public void setViewAdapter(WheelViewAdapter adapter) {
		if (viewAdapter != null)
			viewAdapter.unregisterDataSetObserver(dataObserver);
		viewAdapter = adapter;
		if (viewAdapter != null)
			viewAdapter.registerDataSetObserver(dataObserver);
		dataObserver.onChanged();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	// Moves to the item at once (clamped to the adapter's range) and tells the changing listeners.
	public void setCurrentItem(int index) {
		int count = getItemsCount();
		// E.g. 15 with 10 items becomes 9; an empty wheel or an unchanged index notifies nobody.
		if (count == 0)
			return;
		index = Math.max(0, Math.min(index, count - 1));
		if (index == currentItem)
			return;
		int old = currentItem;
		currentItem = index;
		invalidate();
		for (OnWheelChangedListener listener : changingListeners)
			listener.onChanged(this, old, index);
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	public void addScrollingListener(OnWheelScrollListener listener) {
		scrollingListeners.add(listener);
	}

	public void addClickingListener(OnWheelClickedListener listener) {
		clickingListeners.add(listener);
	}

	private int getItemsCount() {
		return viewAdapter == null ? 0 : viewAdapter.getItemsCount();
	}

	// Rebuilds the rows when the shown range changed: the current item and the items that can be
	// seen above and below it, plus one each side for scrolling.
	private void buildItems() {
		int count = getItemsCount();
		// E.g. current 10 gives rows 7 to 13, the five shown plus one entering on each side.
		int first = Math.max(0, currentItem - VISIBLE_ITEMS / 2 - 1);
		int last = Math.min(count - 1, currentItem + VISIBLE_ITEMS / 2 + 1);
		// onDraw calls this every frame, so rows are rebuilt only when the range moved or the data
		// changed.
		if (!itemsDirty && first == firstItem && last == lastItem)
			return;
		List<View> spare = new ArrayList<View>();
		for (int i = 0; i < itemsLayout.getChildCount(); i++)
			spare.add(itemsLayout.getChildAt(i));
		itemsLayout.removeAllViews();
		for (int i = first; i <= last; i++) {
			View convert = spare.isEmpty() ? null : spare.remove(spare.size() - 1);
			View item = viewAdapter.getItem(i, convert, itemsLayout);
			if (item == null)
				continue;
			// an inflated row keeps the size its layout gives
			if (item.getLayoutParams() == null)
				itemsLayout.addView(item, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));
			else
				itemsLayout.addView(item);
		}
		firstItem = first;
		lastItem = last;
		itemsDirty = false;
		measureItems(getWidth() > 0 ? MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY)
				: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
	}

	/**
	 * The height is unspecified so the column takes the rows' own heights; this layout call is the
	 * only one the detached itemsLayout gets, and it sets the row heights and positions that
	 * getItemHeight and onDraw read.
	 */
	private void measureItems(int widthSpec) {
		itemsLayout.measure(widthSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		itemsLayout.layout(0, 0, itemsLayout.getMeasuredWidth(), itemsLayout.getMeasuredHeight());
	}

	/**
	 * The first row's height stands for every row; before layout it is the view height over five,
	 * e.g. 200 / 5 = 40.
	 */
	private int getItemHeight() {
		if (itemsLayout.getChildCount() > 0 && itemsLayout.getChildAt(0).getHeight() > 0)
			return itemsLayout.getChildAt(0).getHeight();
		return Math.max(1, getHeight() / VISIBLE_ITEMS);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int itemHeight = 0;
		int width = 0;
		if (getItemsCount() > 0) {
			itemsDirty = true;
			buildItems();
			// An exact width is passed on so the rows fit it; otherwise they take their natural
			// width.
			measureItems(MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY ? widthMeasureSpec
					: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			width = itemsLayout.getMeasuredWidth();
			if (itemsLayout.getChildCount() > 0)
				itemHeight = itemsLayout.getChildAt(0).getMeasuredHeight();
		}
		// Without rows a row is 40 dp, e.g. 80 px at density 2, asking for 400 px in all.
		if (itemHeight <= 0)
			itemHeight = (int) (40 * getResources().getDisplayMetrics().density);
		setMeasuredDimension(resolveSize(Math.max(width, getSuggestedMinimumWidth()), widthMeasureSpec),
				resolveSize(itemHeight * VISIBLE_ITEMS, heightMeasureSpec));
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// So MATCH_PARENT rows fill the final width.
		measureItems(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int itemHeight = getItemHeight();
		// E.g. height 200 and rows of 40 give bandTop 80.
		float bandTop = (getHeight() - itemHeight) / 2f;
		canvas.drawRect(0, bandTop, getWidth(), bandTop + itemHeight, bandPaint);
		if (getItemsCount() > 0) {
			buildItems();
			canvas.save();
			canvas.clipRect(0, 0, getWidth(), getHeight());
			// Puts the current row's top on bandTop, shifted by the offset; e.g. current 10, first
			// 7, rows of 40, offset 0: 80 - 3 * 40 = -40.
			canvas.translate(0, bandTop + scrollingOffset - (currentItem - firstItem) * itemHeight);
			itemsLayout.draw(canvas);
			canvas.restore();
		}
		canvas.drawLine(0, bandTop, getWidth(), bandTop, linePaint);
		canvas.drawLine(0, bandTop + itemHeight, getWidth(), bandTop + itemHeight, linePaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled() || getItemsCount() == 0)
			return false;
		if (velocityTracker == null)
			velocityTracker = VelocityTracker.obtain();
		velocityTracker.addMovement(event);
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				// Stops a running fling or settle where it is; scrolling stays true, so a release
				// without a drag settles instead of clicking.
				scroller.forceFinished(true);
				removeCallbacks(animation);
				settling = false;
				lastTouchY = downY = event.getY();
				dragging = false;
				if (getParent() != null)
					getParent().requestDisallowInterceptTouchEvent(true);
				return true;
			case MotionEvent.ACTION_MOVE:
				// lastTouchY still holds the press point, so the first scroll includes the slop
				// distance.
				if (!dragging && Math.abs(event.getY() - downY) > touchSlop) {
					dragging = true;
					startScrolling();
				}
				if (dragging) {
					doScroll((int) (event.getY() - lastTouchY));
					lastTouchY = event.getY();
				}
				return true;
			case MotionEvent.ACTION_UP:
				if (!dragging && !scrolling) {
					int itemHeight = getItemHeight();
					// E.g. height 200, rows of 40, release at y 170: (170 - 100) / 40 = 1.75
					// rounds to 2, so current + 2 is clicked.
					int rows = Math.round((event.getY() - getHeight() / 2f) / itemHeight);
					int index = currentItem + rows;
					if (index >= 0 && index < getItemsCount())
						for (OnWheelClickedListener listener : clickingListeners)
							listener.onItemClicked(this, index);
				} else {
					velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
					float velocity = velocityTracker.getYVelocity();
					startScrolling();
					// The fling limits are near-unbounded; doScroll stops the rows at the list's
					// ends and the animation then ends the fling.
					if (Math.abs(velocity) > minFlingVelocity) {
						settling = false;
						lastScrollerY = 0;
						scroller.fling(0, 0, 0, (int) velocity, 0, 0, -Integer.MAX_VALUE / 2, Integer.MAX_VALUE / 2);
						postOnAnimation(animation);
					} else {
						settle();
					}
				}
				velocityTracker.recycle();
				velocityTracker = null;
				dragging = false;
				return true;
			case MotionEvent.ACTION_CANCEL:
				velocityTracker.recycle();
				velocityTracker = null;
				// Only a drag is snapped back; a cancel never clicks.
				if (dragging)
					settle();
				dragging = false;
				return true;
		}
		return super.onTouchEvent(event);
	}

	// Moves the rows by delta pixels; whole rows passed change the current item, so the offset
	// stays within half a row. The ends of a non-cyclic list stop the rows.
	private void doScroll(int delta) {
		int count = getItemsCount();
		if (count == 0)
			return;
		int itemHeight = getItemHeight();
		scrollingOffset += delta;
		// E.g. rows of 40, current 5, delta 70: passed = round(1.75) = 2, so item 3 with offset
		// -10; at item 1 a delta of 100 clamps passed to 1 and cuts the leftover 60 to 0.
		int passed = Math.round((float) scrollingOffset / itemHeight);
		int pos = currentItem - passed;
		if (pos < 0) {
			passed = currentItem;
			pos = 0;
		} else if (pos >= count) {
			passed = currentItem - count + 1;
			pos = count - 1;
		}
		int offset = scrollingOffset - passed * itemHeight;
		if ((pos == 0 && offset > 0) || (pos == count - 1 && offset < 0))
			offset = 0;
		scrollingOffset = offset;
		setCurrentItem(pos);
		invalidate();
	}

	// Scrolls the rows back so that the current item sits exactly in the band.
	private void settle() {
		// Stopping any fling and pending frame keeps one animation loop running.
		scroller.forceFinished(true);
		removeCallbacks(animation);
		settling = true;
		lastScrollerY = 0;
		if (scrollingOffset != 0)
			scroller.startScroll(0, 0, 0, -scrollingOffset, SETTLE_TIME);
		postOnAnimation(animation);
	}

	private void startScrolling() {
		if (!scrolling) {
			scrolling = true;
			for (OnWheelScrollListener listener : scrollingListeners)
				listener.onScrollingStarted(this);
		}
	}

	private void finishScrolling() {
		settling = false;
		if (scrolling) {
			scrolling = false;
			for (OnWheelScrollListener listener : scrollingListeners)
				listener.onScrollingFinished(this);
		}
	}
}
