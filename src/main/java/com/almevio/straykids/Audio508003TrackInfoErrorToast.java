/*
 * Runnable posted when track info cannot be loaded. It removes the owner's dialog 3 and shows the
 * unable_to_get_track_info toast.
 */
package com.almevio.straykids;

import android.widget.Toast;

final class Audio508003TrackInfoErrorToast implements Runnable {
   final Audio508003 audio;

   Audio508003TrackInfoErrorToast(Audio508003 audio) {
      this.audio = audio;
   }

   @Override
   public final void run() {
      this.audio.removeDialog(3);
      // Duration 1 is Toast.LENGTH_LONG.
      Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
   }
}
