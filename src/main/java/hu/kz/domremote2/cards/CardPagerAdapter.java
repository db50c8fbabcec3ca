package hu.kz.domremote2.cards;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

/**
 * Pager adapter that shows one card layout per item. Subclasses fill a card in bind(). Callers
 * change items in place and insert or remove in the middle, so every notifyDataSetChanged()
 * rebuilds the visible cards.
 */
public abstract class CardPagerAdapter<T> extends PagerAdapter {

	private final List<T> items = new ArrayList<T>();
	/**
	 * Elevation of the card as the layout gives it; ShadowTransformer raises the centred card
	 * from here.
	 */
	private float baseElevation = 0;

	protected abstract void bind(T item, View view);

	protected abstract int getCardViewId();

	protected abstract int getLayoutId();

	public void addCardItem(T item) {
		items.add(item);
	}

	/**
	 * Inserts at position (clamped to the list). When the pager shows this adapter, the card on
	 * screen stays on screen.
	 */
	public void addCardItem(ViewPager pager, T item, int position) {
		int pos = Math.max(0, Math.min(position, items.size()));
		items.add(pos, item);
		notifyDataSetChanged();
		if (pager != null && pager.getAdapter() == this && items.size() > 1 && pos <= pager.getCurrentItem())
			pager.setCurrentItem(pager.getCurrentItem() + 1, false);
	}

	/**
	 * Removes the first item equal to the given one. When the pager shows this adapter, it stays
	 * on the same card, or on its neighbour when that card is the one removed.
	 */
	public void removeCardItem(ViewPager pager, T item) {
		int pos = items.indexOf(item);
		if (pos < 0)
			return;
		items.remove(pos);
		notifyDataSetChanged();
		if (pager != null && pager.getAdapter() == this && !items.isEmpty()) {
			int current = pager.getCurrentItem();
			if (pos < current)
				current--;
			pager.setCurrentItem(Math.max(0, Math.min(current, items.size() - 1)), false);
		}
	}

	public T getCardItemAt(int position) {
		return items.get(position);
	}

	float getBaseElevation() {
		return baseElevation;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = LayoutInflater.from(container.getContext()).inflate(getLayoutId(), container, false);
		bind(items.get(position), view);
		View card = view.findViewById(getCardViewId());
		if (card != null && baseElevation == 0)
			baseElevation = card.getElevation();
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
