// Stand-in for the kankan.wheel.widget library (not served by any registry): drag start/end callback.
package kankan.wheel.widget;

public interface OnWheelScrollListener {
	void onScrollingStarted(WheelView wheel);
	void onScrollingFinished(WheelView wheel);
}
