/*
 * Drives one playlist screen through Robolectric as a user would. A subclass only says whether its
 * arrays expand a podcast feed; the extended harness supplies the activity, the audio service, the
 * recorded starts and broadcasts, the gate latch and the waiting helpers. The helpers here turn
 * user actions into calls: a row's context menu is rebuilt on each use, options and clicks act on
 * live views, and settle follows each action so posted work runs before the checks. Background
 * results are polled with waitFor and never asserted at once. Each test launches the screen before
 * any helper reads the activity.
 */
package com.almevio.straykids;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The jobs of a playlist screen, one test each, driven as a user would on the screen started through
 * its launcher intent. A screen's test extends this and names the screen. Rows 0, 1 and 2 are the
 * asset track, the remote file and the live stream of the screen's arrays.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTestBase extends ScreenHarness {
    /** Whether the screen's arrays hold a podcast feed, which its manager expands. */
    protected abstract boolean expandable();

    /** The rows the arrays make: their titles, a podcast entry replaced by its feed's episodes. */
    protected List<String> tracks() {
        // Builds the expected rows in order. Each title is kept unless its type at the same index
        // is podcast, which becomes two episode rows. For example, titles A, B, C with types
        // other, podcast, other give A, Episode 1, Episode 2, C. The types array must be at least
        // as long as the titles array.
        String[] titles = app.getResources().getStringArray(resource("array", "track_titles"));
        String[] types = app.getResources().getStringArray(resource("array", "track_types"));
        List<String> tracks = new ArrayList<>();
        for (int i = 0; i < titles.length; i++)
            tracks.addAll("podcast".equals(types[i]) ? List.of("Episode 1", "Episode 2") : List.of(titles[i]));
        return tracks;
    }

    protected String array(String name, int i) {
        // Reads entry i of the named string array from the app's resources. An index past its end
        // throws ArrayIndexOutOfBoundsException rather than failing an assertion.
        return app.getResources().getStringArray(resource("array", name))[i];
    }

    /** Long-presses row i: the context menu it opens. */
    protected ContextMenu contextMenu(int i) {
        // Builds a fresh menu on every call and fills it through the row view's createContextMenu,
        // as a long press would. The entries therefore always reflect the row's current state.
        ContextMenu menu = new ContextMenuBuilder(activity);
        row(i).createContextMenu(menu);
        return menu;
    }

    protected List<String> entries(int i) {
        // Lists the titles in menu order. Because the menu is rebuilt each time, waitFor can watch
        // an entry appear or disappear.
        ContextMenu menu = contextMenu(i);
        List<String> titles = new ArrayList<>();
        for (int k = 0; k < menu.size(); k++)
            titles.add(menu.getItem(k).getTitle().toString());
        return titles;
    }

    /** Chooses the entry of row i's context menu. */
    protected void choose(int i, int entry) {
        ContextMenu menu = contextMenu(i);
        // Matches by the shown title rather than an item id, so the first entry whose text equals
        // the string resource is selected. The selection goes straight to the activity's
        // onContextItemSelected, with no popup.
        for (int k = 0; k < menu.size(); k++) {
            MenuItem item = menu.getItem(k);
            if (item.getTitle().toString().equals(string(entry))) {
                activity.onContextItemSelected(item);
                settle();
                return;
            }
        }
        // Reached only when no entry matched. The message lists the row's entries from a freshly
        // built menu.
        throw new AssertionError("no '" + string(entry) + "' in " + entries(i));
    }

    /** Chooses an item of the toolbar's options menu. */
    protected void option(int id) {
        // Asserted first because performIdentifierAction only returns false for an unknown id,
        // which would let a test go on as if the option had run.
        assertNotNull(toolbar().getMenu().findItem(id));
        toolbar().getMenu().performIdentifierAction(id, 0);
        settle();
    }

    protected void click(int id) {
        // Clicks the view in the current activity. settle then runs what the click posted, so the
        // following assertions see its effects.
        activity.findViewById(id).performClick();
        settle();
    }

    protected boolean shown(int id) {
        // Only VISIBLE counts as shown; INVISIBLE and GONE both give false, so either can hide the
        // time while it blinks.
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    protected String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected Dialog dialog() {
        // The most recently created dialog counts only while it is showing, so a dismissed one
        // reads as null.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Waits for the track-info dialog and returns its title text. */
    protected String trackInfo() {
        // Waits for a dialog that holds a title_text view, which the progress dialog shown during
        // the lookup lacks. This returns only once the info itself is on screen.
        waitFor("the track info", () -> dialog() != null && dialog().findViewById(R.id.title_text) != null);
        return ((android.widget.TextView) dialog().findViewById(R.id.title_text)).getText().toString();
    }

    protected void answer(int button) {
        ((AlertDialog) dialog()).getButton(button).performClick();
        settle();
    }

    /** Closes the track-info dialog with OK. */
    protected void closeTrackInfo() {
        answer(DialogInterface.BUTTON_POSITIVE);
        // Robolectric's showDialog prepares a dialog only when it creates it, Android on every
        // show; removed, the dialog is created and prepared again when next shown.
        activity.removeDialog(2);
    }

    /** The last intent the app started the service with. */
    protected Intent lastStarted(Class<?> service) {
        // Walks the recorded starts from newest to oldest, so the latest start of that service
        // wins. Intents are matched by the class name of their component.
        for (int i = started.size() - 1; i >= 0; i--)
            if (started.get(i).getComponent().getClassName().equals(service.getName()))
                return started.get(i);
        throw new AssertionError(service.getSimpleName() + " was not started");
    }

    protected boolean received(String action) {
        // True when any recorded broadcast has exactly this action; extras are not checked.
        return broadcasts.stream().anyMatch(intent -> action.equals(intent.getAction()));
    }

    protected void play(int i) {
        row(i).performClick();
        // Waiting on both conditions stops a stale index, or playback of another track, from
        // ending the wait early.
        waitFor("track " + i + " playing", () -> audio.isPlaying() && audio.getPlaylist().getCurrentIndex() == i);
    }

    @Test
    public void showsItsTitleAndTracks() throws Exception {
        launch(launcherIntent());
        assertEquals(string(resource("string", "activity_title")), toolbar().getTitle().toString());
        assertEquals(tracks(), rows());
        // Screens without a podcast feed end after the title and row checks and must offer no
        // refresh option.
        if (!expandable()) {
            assertNull(toolbar().getMenu().findItem(R.id.refresh));
            return;
        }
        // Expanded from the feed and saved; opened again, the saved playlist is loaded back.
        String manager = "com.almevio.straykids." + screen().getSimpleName() + ".PlaylistManager.broadcast.";
        // The actions are the screen's manager prefix plus a suffix. Waiting for the save before
        // closing makes sure the relaunch has a saved playlist to load.
        waitFor("the saved playlist", () -> received(manager + "PLAYLIST_SAVED"));
        close();
        // Cleared so the next wait sees only the load broadcast from the relaunched screen, not
        // one left from the first launch.
        broadcasts.clear();
        launch(launcherIntent());
        waitFor("the loaded playlist", () -> received(manager + "PLAYLIST_LOADED"));
        assertEquals(tracks(), rows());
        // Still one request, so the relaunch loaded the saved playlist without fetching the feed
        // again.
        assertEquals(1, feedRequests.get());

        // Refresh shows its progress until the feed has been expanded again.
        gate = new CountDownLatch(1);
        option(R.id.refresh);
        assertTrue(toolbar().getMenu().findItem(R.id.refresh).isActionViewExpanded());
        gate.countDown();
        waitFor("the refresh", () -> !toolbar().getMenu().findItem(R.id.refresh).isActionViewExpanded());
        // The refresh made the second feed request and rebuilt the same rows.
        assertEquals(2, feedRequests.get());
        assertEquals(tracks(), rows());
    }

    @Test
    public void playsPausesSkipsSeeksAndStops() {
        launch(launcherIntent());
        play(0);
        assertTrue(text(R.id.track_title).contains(tracks().get(0)));
        assertEquals("1:00", text(R.id.time_total));
        assertTrue(shown(R.id.pause) && !shown(R.id.play));
        // Advancing Robolectric's main looper by two seconds moves playback on, so the time reads
        // 0:02.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals("0:02", text(R.id.time_current));

        // Paused, the time blinks.
        click(R.id.pause);
        assertTrue(audio.isPaused() && shown(R.id.play));
        boolean hidden = false;
        // Checks at 0, 0.5, 1 and 1.5 seconds of the pause, idling 500 ms after each check. At
        // least one check must find the time hidden for the blink to count.
        for (int i = 0; i < 4; i++, ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS))
            hidden |= !shown(R.id.time_current);
        assertTrue(hidden);
        click(R.id.play);
        assertTrue(audio.isPlaying() && shown(R.id.time_current));

        click(R.id.next);
        // Waits until the service reports index 1 playing; prev is then awaited the same way back
        // to index 0.
        waitFor("the next track", () -> audio.isPlaying() && audio.getPlaylist().getCurrentIndex() == 1);
        assertTrue(text(R.id.track_title).contains(tracks().get(1)));
        click(R.id.prev);
        waitFor("the previous track", () -> audio.isPlaying() && audio.getPlaylist().getCurrentIndex() == 0);

        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // Calls the bar's change listener directly with a progress of 30000, marked as coming from
        // the user, as a drag would.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        settle();
        // To the second, as the screen shows it: each frame moves Robolectric's clock on by 15 ms.
        assertEquals(30, audio.getCurrentPosition() / 1000);
        assertEquals("0:30", text(R.id.time_current));

        // Stop leaves the play button and a zero time. After it the screen has no current track,
        // so the goto option only shows a toast.
        option(R.id.stop);
        assertTrue(audio.isStopped() && shown(R.id.play));
        assertEquals("0:00", text(R.id.time_current));
        option(R.id.goto_current_track);
        assertEquals(string(R.string.no_current_track), toast());
    }

    @Test
    public void keepsShuffleAndRepeatWhenOpenedAgain() {
        launch(launcherIntent());
        option(R.id.shuffle_mode_on);
        option(R.id.repeat_mode_all);
        // Both menu options reach the service's playlist modes.
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());

        // The indicators cycle repeat all → off → one and turn shuffle off.
        click(R.id.indicator_repeat);
        assertEquals(string(R.string.repeat_is_off), toast());
        // The first click turned repeat off; this second one repeats the current track.
        click(R.id.indicator_repeat);
        assertEquals(string(R.string.repeating_current_song), toast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
        click(R.id.indicator_shuffle);
        assertEquals(string(R.string.audio_shuffle_is_off), toast());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.getShuffleMode());

        close();
        launch(launcherIntent());
        // Reopened, the menu checks the modes left by the indicator clicks, not those first chosen
        // from the menu, so the last change is the one kept.
        assertTrue(toolbar().getMenu().findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(toolbar().getMenu().findItem(R.id.repeat_mode_single).isChecked());
    }

    @Test
    public void showsTrackInfoOfAStreamAFileAndAnAsset() throws InterruptedException {
        launch(launcherIntent());
        // Row 2, the live stream, shows its title and a status text with one line per value,
        // joined with the platform line separator.
        choose(2, R.string.audio_context_menu_track_info);
        assertTrue(trackInfo().contains("Live Song"));
        assertEquals(string(R.string.metadata_status_online) + System.lineSeparator()
                + string(R.string.metadata_current_listeners, 12, 9) + System.lineSeparator()
                + string(R.string.metadata_peak_listeners, 30) + System.lineSeparator()
                + string(R.string.metadata_max_listeners, 100) + System.lineSeparator()
                + string(R.string.metadata_bitrate, 128),
                ((android.widget.TextView) dialog().findViewById(R.id.shoutcast_text)).getText().toString());
        closeTrackInfo();

        // Row 1, the remote file, shows its title and its entry from the descriptions array.
        choose(1, R.string.audio_context_menu_track_info);
        assertEquals(tracks().get(1), trackInfo());
        assertEquals(array("track_descriptions", 1), ((android.widget.TextView) dialog().findViewById(R.id.description_text)).getText().toString());
        closeTrackInfo();

        // Row 0, the asset, is checked only for its title.
        choose(0, R.string.audio_context_menu_track_info);
        assertEquals(tracks().get(0), trackInfo());
        closeTrackInfo();

        // The lookup ends just as the screen turns: the turned screen has no track to look up.
        gate = new CountDownLatch(1);
        // The lookup is held by the fresh latch until countDown on the next line.
        choose(2, R.string.audio_context_menu_track_info);
        gate.countDown();
        // Spins on the wall clock for up to ten seconds while the main looper has nothing queued.
        // The lookup's result arrives from outside the main thread, so advancing Robolectric's
        // clock would not bring it.
        for (long end = System.currentTimeMillis() + 10000; shadowOf(Looper.getMainLooper()).isIdle(); Thread.sleep(10))
            assertTrue("the lookup's result", System.currentTimeMillis() < end);
        // Runs exactly that one task, then turns the screen before anything it posted can run.
        shadowOf(Looper.getMainLooper()).runOneTask();
        rotate();
        // The turned screen reports the failure with a toast instead of showing the info.
        assertEquals(string(R.string.unable_to_get_track_info), toast());
    }

    /** The user's write-settings toggle for this app. */
    private void writeSettings(int mode) {
        // Sets this app's WRITE_SETTINGS app-op for its own uid and package. MODE_ERRORED denies
        // it and MODE_ALLOWED grants it.
        app.getSystemService(AppOpsManager.class).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    @Test
    public void setsSoundsThroughThePermissionSteps() {
        launch(launcherIntent());
        ShadowActivity screen = shadowOf(activity);
        writeSettings(AppOpsManager.MODE_ERRORED);
        // With write settings denied, choosing a ringtone first asks for confirmation. Its
        // positive answer starts the system write-settings page for a result, aimed at this
        // package.
        choose(0, R.string.audio_context_menu_ringtone);
        answer(DialogInterface.BUTTON_POSITIVE);
        Intent settings = screen.getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:com.almevio.straykids", settings.getDataString());
        // Granted before the result is delivered, so the screen finds write settings allowed when
        // it carries on with the steps.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        screen.receiveResult(settings, Activity.RESULT_OK, null);

        // The screen then asks for the storage permission alone. Granting it both in the shadow
        // app and through the result callback lets the set go on.
        ShadowActivity.PermissionsRequest request = screen.getLastRequestedPermission();
        assertEquals(List.of(Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(request.requestedPermissions));
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        settle();
        // The set is handed to SetRingtoneService with the ringtone type and the row's item. The
        // default ringtone URI is checked only after the service's done broadcast.
        Intent set = lastStarted(SetRingtoneService.class);
        assertEquals(RingtoneManager.TYPE_RINGTONE, set.getIntExtra("com.almevio.straykids.SetRingtoneService.RINGTONE_TYPE", 0));
        assertEquals(tracks().get(0), ((AudioItem) set.getParcelableExtra("com.almevio.straykids.SetRingtoneService.AUDIO_ITEM")).title);
        waitFor("the ringtone", () -> received("com.almevio.straykids.SetRingtoneService.RINGTONE_SET"));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));

        // Both permissions held, the sound is set at once.
        choose(1, R.string.audio_context_menu_notification_sound);
        waitFor("the notification sound", () -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION) != null);
        // A live stream cannot be set as a sound: the screen shows a toast naming the alarm sound
        // and leaves the alarm URI unset.
        choose(2, R.string.audio_context_menu_alarm_sound);
        assertEquals(string(R.string.unable_to_set_live_stream, string(R.string.alarm_sound)), toast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void sharesATrack() {
        launch(launcherIntent());
        choose(1, R.string.audio_context_menu_share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text is the listening_to string filled with the row's title, a space and its
        // entry from the files array.
        assertEquals(string(R.string.listening_to, tracks().get(1) + " " + array("track_files", 1)), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void keepsPlaybackAndDialogsWhenRecreatedOrReopened() {
        launch(launcherIntent());
        play(0);
        // Turned while getting the track info, the screen gets it again; turned again, it keeps showing it.
        gate = new CountDownLatch(1);
        choose(2, R.string.audio_context_menu_track_info);
        rotate();
        // The recreated screen shows a ProgressDialog until countDown lets the held lookup finish.
        assertTrue(dialog() instanceof ProgressDialog);
        gate.countDown();
        String info = trackInfo();
        assertTrue(info.contains("Live Song"));
        rotate();
        // After a second turn the same text is shown, and row 0 is still marked as playing.
        assertEquals(info, trackInfo());
        assertTrue(shown(R.id.pause) && row(0).isActivated());
        assertTrue(text(R.id.track_title).contains(tracks().get(0)));
        closeTrackInfo();

        // The playback notification opens the screen on the service's playlist.
        Notification notification = shadowOf(audio).getLastForegroundNotification();
        // The notification's content intent, saved by Robolectric's PendingIntent shadow, is
        // launched on a fresh screen, which must show row 0 still playing.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        close();
        launch(open);
        assertTrue(shown(R.id.pause) && row(0).isActivated());
        click(R.id.next);
        waitFor("the next track", () -> audio.getPlaylist().getCurrentIndex() == 1 && row(1).isActivated());

        option(R.id.stop);
        close();
        // Stopped and closed, the screen is launched with AutoPlayTrack set to 1 and starts that
        // track by itself.
        launch(launcherIntent().putExtra("AutoPlayTrack", 1));
        waitFor("track 1 played", () -> audio.isPlaying() && audio.getPlaylist().getCurrentIndex() == 1);
        assertTrue(shown(R.id.pause));
        // Turned while that track plays, the screen lets it play on.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        rotate();
        // Three seconds of looper time before the turn, and still three seconds after it, so
        // recreation neither restarted nor moved the track.
        assertEquals(3, audio.getCurrentPosition() / 1000);
    }

    @Test
    public void downloadsCancelsDeletesPlaysFromTheCacheAndRestarts() {
        launch(launcherIntent());
        String download = string(R.string.audio_context_menu_download);
        // The remote file offers both download entries; the live stream offers no download.
        assertTrue(entries(1).containsAll(List.of(download, string(R.string.audio_context_menu_download_and_play))));
        assertFalse(entries(2).contains(download));

        // A download on hold can be cancelled.
        gate = new CountDownLatch(1);
        // Held by the gate, the download stays pending long enough for its cancel entry to appear
        // and be chosen before countDown.
        choose(1, R.string.audio_context_menu_download);
        waitFor("the cancel entry", () -> entries(1).contains(string(R.string.audio_context_menu_cancel_download)));
        choose(1, R.string.audio_context_menu_cancel_download);
        gate.countDown();
        waitFor("the download entry", () -> entries(1).contains(download));

        // Downloaded with progress, then deleted.
        choose(1, R.string.audio_context_menu_download);
        waitFor("the download", () -> received("com.almevio.straykids.AudioCache.broadcast.DOWNLOADED"));
        // One recorded broadcast carries the total-size extra with exactly this byte count.
        assertTrue(broadcasts.stream().anyMatch(b -> b.getLongExtra("com.almevio.straykids.extra.TOTAL_BYTES", 0) == 2500000));
        waitFor("the cached entries", () -> entries(1).contains(string(R.string.audio_context_menu_delete)));
        assertEquals(string(R.string.status_downloaded), ((TextView) row(1).findViewById(R.id.row_cache_status)).getText().toString());
        // The cached copy's path comes from the cache for the row's file name. Deleting must
        // remove that file and bring back the download entry.
        File file = new File(cache.getCachePath(array("track_files", 1)));
        assertTrue(file.exists());
        choose(1, R.string.audio_context_menu_delete);
        waitFor("the delete", () -> !file.exists() && entries(1).contains(download));

        // Downloaded and played from the cache, then played from the start.
        choose(1, R.string.audio_context_menu_download_and_play);
        // Not streaming shows that the track plays from the downloaded copy.
        waitFor("track 1 played from the cache", () -> audio.isPlaying() && !audio.isStreaming() && audio.getPlaylist().getCurrentIndex() == 1);
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        choose(1, R.string.audio_context_menu_restart);
        // After three seconds of play, restart brings the position back under one second.
        assertEquals(0, audio.getCurrentPosition() / 1000);
    }
}
