/*
 * Shows and hides a progress bar found by id in the given activity; show and dismiss post their
 * change through runOnUiThread, so they may be called from any thread.
 */
package de.solvetra.verkehrsrecht;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.widget.ProgressBar;

public class Hourglass {
	private ProgressBar bar = null;
	private Activity activity = null;
	
	Handler progressBarHandler = new Handler();
	
	public Hourglass(Activity activity, int ressourceId) {
		this.activity = activity;
		this.bar = (ProgressBar) activity.findViewById(ressourceId);
	}

	public ProgressBar getBar() {
		return bar;
	}

	public void show() {
		if (this.activity != null) {
			this.activity.runOnUiThread(new Runnable() {
				public void run() {
					// Progress goes back to 0 each time the bar is shown.
					bar.setProgress(0);
					bar.setVisibility(View.VISIBLE);
				}
			});
		}
	}
	
	public void dismiss() {
		if (this.bar != null && this.activity != null) {
			this.activity.runOnUiThread(new Runnable() {
				public void run() {
					bar.setVisibility(View.INVISIBLE);
				}
			});
		}
	}

	/**
	 * Returns the same bar as getBar.
	 */
	public ProgressBar getHourglass() {
		return bar;
	}
}
