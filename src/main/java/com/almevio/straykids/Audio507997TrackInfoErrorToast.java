/*
 * Runs when no track info can be fetched: it closes dialog 3 and shows a long error toast.
 */
package com.almevio.straykids;

import android.widget.Toast;

final class Audio507997TrackInfoErrorToast
implements Runnable {
	final Audio507997 owner;
	
	Audio507997TrackInfoErrorToast(Audio507997 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
