/*
 * Removes dialog 3 from the given activity and shows the unable_to_get_track_info message as a
 * long toast.
 */
package com.almevio.straykids;

import android.app.Activity;
import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Activity activity;
	TrackInfoErrorRunnable(final Activity activity) {
		this.activity = activity;
	}
	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
