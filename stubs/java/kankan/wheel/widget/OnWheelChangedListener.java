// Stand-in for the kankan.wheel.widget library (not served by any registry): item change callback.
package kankan.wheel.widget;

public interface OnWheelChangedListener {
	void onChanged(WheelView wheel, int oldValue, int newValue);
}
