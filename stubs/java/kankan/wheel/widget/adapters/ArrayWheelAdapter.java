// Stand-in for the kankan.wheel.widget library (not served by any registry): array items for a WheelView.
package kankan.wheel.widget.adapters;

import android.content.Context;

public class ArrayWheelAdapter<T> {
	private final T[] items;

	/**
	 * The context is ignored here; the library uses it.
	 */
	public ArrayWheelAdapter(Context context, T[] items) {
		this.items = items;
	}

	public int getItemsCount() {
		return items == null ? 0 : items.length;
	}

	public CharSequence getItemText(int index) {
		return index >= 0 && index < getItemsCount() && items[index] != null ? items[index].toString() : null;
	}
}
