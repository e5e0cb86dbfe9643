/*
 * Runnable for a failed track-info load. It removes the owner's dialog 3 and then shows the
 * unable_to_get_track_info toast, with the owner as context.
 */
package com.almevio.straykids;

import android.widget.Toast;

final class Audio507999TrackInfoErrorToast implements Runnable
{
    final Audio507999 owner;

    Audio507999TrackInfoErrorToast(Audio507999 activity)
    {
        owner = activity;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
