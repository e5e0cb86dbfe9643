/*
 * Closes the owner activity's dialog with id 3 and shows a long toast saying track info could not
 * be fetched.
 */
package com.almevio.straykids;

import android.widget.Toast;

final class ErrorToastRunnable implements Runnable {
	final Audio508001 owner;
	ErrorToastRunnable(Audio508001 activity) {
		owner = activity;
	}
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(
				owner,
				R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}
}
