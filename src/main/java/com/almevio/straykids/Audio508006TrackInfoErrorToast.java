/*
 * Runnable that, when run, removes dialog 3 from the held activity and shows a long toast saying
 * the track info could not be obtained.
 */
package com.almevio.straykids;

import android.widget.Toast;

final class Audio508006TrackInfoErrorToast implements Runnable
{
  final Audio508006 activity;

  Audio508006TrackInfoErrorToast(Audio508006 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    activity.removeDialog(3);
    // Dialog 3 is removed first.
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
