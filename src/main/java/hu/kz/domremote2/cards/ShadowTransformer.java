package hu.kz.domremote2.cards;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Enlarges and raises the card in the centre of the pager and lets its neighbours shrink back as
 * they move away. It works on the page it is given, so it is safe with any card adapter shown in
 * the pager.
 */
public class ShadowTransformer implements ViewPager.PageTransformer {

	private static final float MAX_SCALE = 1.1f;
	private static final float MAX_ELEVATION_FACTOR = 6f;
	private static final float DEFAULT_BASE_ELEVATION_DP = 2f;

	private final ViewPager viewPager;
	private final CardPagerAdapter<?> adapter;
	/**
	 * Pages the pager transformed before their first layout, waiting for it.
	 */
	private final Set<View> waitingForLayout = Collections.newSetFromMap(new WeakHashMap<View, Boolean>());

	public ShadowTransformer(ViewPager viewPager, CardPagerAdapter<?> adapter) {
		this.viewPager = viewPager;
		this.adapter = adapter;
	}

	@Override
	public void transformPage(View page, float position) {
		apply(page, position);
		// After notifyDataSetChanged the pager transforms new pages before laying them out, all
		// at position 0, and does not call again until the next scroll. Such a page is
		// transformed once more when its real place is known.
		if (page.getWidth() == 0 && viewPager != null && waitingForLayout.add(page)) {
			page.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
				@Override
				public void onLayoutChange(View v, int left, int top, int right, int bottom,
						int oldLeft, int oldTop, int oldRight, int oldBottom) {
					v.removeOnLayoutChangeListener(this);
					waitingForLayout.remove(v);
					int clientWidth = clientWidth();
					if (clientWidth > 0)
						apply(v, (float) (left - viewPager.getScrollX()) / clientWidth);
				}
			});
		}
	}

	private int clientWidth() {
		return viewPager.getMeasuredWidth() - viewPager.getPaddingLeft() - viewPager.getPaddingRight();
	}

	private void apply(View page, float position) {
		View card = adapter != null ? page.findViewById(adapter.getCardViewId()) : null;
		if (card == null)
			card = page;

		// The pager counts positions from its left padding, so with side padding the centred page
		// is not at 0.
		float offset = 0;
		if (viewPager != null) {
			int clientWidth = clientWidth();
			if (clientWidth > 0)
				offset = (float) viewPager.getPaddingLeft() / clientWidth;
		}
		float closeness = Math.max(0f, 1f - Math.abs(position - offset));

		float scale = 1f + (MAX_SCALE - 1f) * closeness;
		card.setScaleX(scale);
		card.setScaleY(scale);

		float base = adapter != null ? adapter.getBaseElevation() : 0;
		if (base <= 0)
			base = DEFAULT_BASE_ELEVATION_DP * page.getResources().getDisplayMetrics().density;
		card.setElevation(base + base * (MAX_ELEVATION_FACTOR - 1f) * closeness);
	}
}
