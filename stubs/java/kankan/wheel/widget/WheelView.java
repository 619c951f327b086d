// Stand-in for the kankan.wheel.widget library (not served by any registry): a simple vertical text wheel.
package kankan.wheel.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Interpolator;
import java.util.ArrayList;
import java.util.List;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

public class WheelView extends View {
	private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
	private final List<OnWheelScrollListener> scrollingListeners = new ArrayList<OnWheelScrollListener>();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final int itemHeight;
	private ArrayWheelAdapter<?> adapter;
	private Interpolator interpolator;
	private int current, visible = 5;
	private boolean cyclic, scrolling;
	private float lastY;

	public WheelView(Context context) {
		this(context, null);
	}

	public WheelView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public WheelView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		DisplayMetrics dm = getResources().getDisplayMetrics();
		paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 24, dm));
		paint.setTextAlign(Paint.Align.CENTER);
		itemHeight = (int) (paint.getFontSpacing() + 10 * dm.density);
	}

	/**
	 * Accepts only the ArrayWheelAdapter stub, whereas the library's setViewAdapter takes any
	 * WheelViewAdapter.
	 */
	public void setViewAdapter(ArrayWheelAdapter<?> adapter) {
		this.adapter = adapter;
		current = Math.max(0, Math.min(current, count() - 1));
		requestLayout();
		invalidate();
	}

	private int count() {
		return adapter == null ? 0 : adapter.getItemsCount();
	}

	private int wrap(int i, int n) {
		return (i % n + n) % n;
	}

	public void setCurrentItem(int index) {
		int n = count();
		if (n == 0) return;
		index = cyclic ? wrap(index, n) : Math.max(0, Math.min(n - 1, index));
		if (index == current) return;
		int old = current;
		current = index;
		for (OnWheelChangedListener l : changingListeners) l.onChanged(this, old, index);
		invalidate();
	}

	public int getCurrentItem() {
		return current;
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	public void addScrollingListener(OnWheelScrollListener listener) {
		scrollingListeners.add(listener);
	}

	public void setCyclic(boolean cyclic) {
		this.cyclic = cyclic;
		invalidate();
	}

	public void setInterpolator(Interpolator interpolator) {
		// Only stored in this stub; the library hands it to its scroller for the scroll animation.
		this.interpolator = interpolator;
	}

	public void setVisibleItems(int count) {
		visible = Math.max(1, count);
		requestLayout();
		invalidate();
	}

	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		float w = 0;
		for (int i = 0; i < count(); i++) {
			CharSequence t = adapter.getItemText(i);
			if (t != null) w = Math.max(w, paint.measureText(t, 0, t.length()));
		}
		setMeasuredDimension(resolveSize((int) w + itemHeight, widthSpec), resolveSize(visible * itemHeight, heightSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(0xFFF2F2F2);
		int n = count();
		float x = getWidth() / 2f, y = getHeight() / 2f - (paint.ascent() + paint.descent()) / 2;
		for (int k = -visible / 2; n > 0 && k <= visible / 2; k++) {
			int i = current + k;
			if (cyclic) i = wrap(i, n);
			CharSequence t = adapter.getItemText(i);
			if (t == null) continue;
			paint.setColor(k == 0 ? 0xFF111111 : 0xFF999999);
			paint.setFakeBoldText(k == 0);
			canvas.drawText(t, 0, t.length(), x, y + k * itemHeight, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		switch (e.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastY = e.getY();
			if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
			break;
		case MotionEvent.ACTION_MOVE:
			// Moves in whole items at once, with none of the library's smooth motion or fling.
			int steps = (int) ((lastY - e.getY()) / itemHeight);
			if (steps == 0) break;
			if (!scrolling) {
				scrolling = true;
				for (OnWheelScrollListener l : scrollingListeners) l.onScrollingStarted(this);
			}
			lastY -= steps * itemHeight;
			setCurrentItem(current + steps);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Scrolling ends as soon as the finger lifts; the library ends it only after its
			// settling animation.
			if (scrolling) {
				scrolling = false;
				for (OnWheelScrollListener l : scrollingListeners) l.onScrollingFinished(this);
			}
			break;
		}
		return true;
	}
}
