/*
 * Runs when no track info can be fetched: it closes dialog 3 and shows a long error toast.
 */
package com.almevio.straykids;

import android.widget.Toast;

final class Audio508005TrackInfoErrorToast implements Runnable {
	final Audio508005 outer;

	Audio508005TrackInfoErrorToast(Audio508005 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
