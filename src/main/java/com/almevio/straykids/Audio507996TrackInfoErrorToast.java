/*
 * Runs when no track info can be fetched: it closes DIALOG_GETTING_TRACK_INFO and shows a long
 * error toast.
 */
package com.almevio.straykids;

import android.widget.Toast;

final class Audio507996TrackInfoErrorToast
	implements Runnable
{
	final Audio507996 owner;

	Audio507996TrackInfoErrorToast(final Audio507996 owner)
	{
		this.owner = owner;
	}


	@Override
	public void run()
	{
		owner.removeDialog(Audio507996.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
