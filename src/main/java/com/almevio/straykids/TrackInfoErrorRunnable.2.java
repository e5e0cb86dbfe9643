package com.almevio.straykids;

/**
 * Removes dialog 3 and shows a long toast in place of the track info dialog.
 */
final class TrackInfoErrorRunnable implements Runnable {
    final Audio508004 owner;

    TrackInfoErrorRunnable(Audio508004 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        android.widget.Toast.makeText(owner, R.string.unable_to_get_track_info,
                                      android.widget.Toast.LENGTH_LONG).show();
    }
}
