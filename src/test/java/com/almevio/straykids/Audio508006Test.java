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
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.SeekBar;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class Audio508006Test {
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<ActivityController<Audio508006>> screens = new ArrayList<>();
	private ServiceController<AudioService> audioService;
	private ServiceController<AudioCacheService> cacheService;
	private AudioService audio;
	private AudioCacheService cache;

	@Before
	public void setUp() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
		audio = (audioService = Robolectric.buildService(AudioService.class).create()).get();
		cache = (cacheService = Robolectric.buildService(AudioCacheService.class).create()).get();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent("com.almevio.straykids.audio.action.START", null, app, AudioService.class),
			new ComponentName(app, AudioService.class), audio.onBind(null));
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
			new ComponentName(app, AudioCacheService.class), cache.onBind(null));
	}

	// LocalBroadcastManager outlives the test: the screens and services let go of their receivers
	@After
	public void tearDown() {
		for (ActivityController<Audio508006> screen : screens)
			if (!screen.get().isDestroyed())
				screen.pause().stop().destroy();
		cacheService.destroy();
		audioService.destroy();
	}

	private ActivityController<Audio508006> start(Intent intent) {
		ActivityController<Audio508006> controller = Robolectric.buildActivity(Audio508006.class, intent).setup();
		screens.add(controller);
		idle();
		return controller;
	}

	// The screen as its launcher entry starts it
	private ActivityController<Audio508006> launch(Intent extras) {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		for (ResolveInfo info : app.getPackageManager().queryIntentActivities(main, 0))
			if (info.activityInfo.name.equals(Audio508006.class.getName()))
				main.setClassName(info.activityInfo.packageName, info.activityInfo.name);
		if (extras != null)
			main.putExtras(extras);
		return start(main);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	// Hands the service commands the screen started over to the service
	private void runAudioCommands() {
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null)
			if (intent.getComponent() != null && intent.getComponent().getClassName().equals(AudioService.class.getName()))
				audio.onStartCommand(intent, 0, 1);
		idle();
	}

	private static View row(Audio508006 activity, int position) {
		idle();
		RecyclerView recycler = activity.findViewById(R.id.recycler);
		return recycler.findViewHolderForAdapterPosition(position).itemView;
	}

	private static String text(Audio508006 activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	// Long-presses a row and picks the entry of the given group from its context menu
	private static void contextMenu(Audio508006 activity, int position, int group) {
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		row(activity, position).createContextMenu(menu);
		MenuItem item = null;
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).getGroupId() == group)
				item = menu.getItem(i);
		assertNotNull("no context menu entry of group " + group, item);
		activity.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, item);
	}

	// Waits for what a background task brings about
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			idle();
		}
		assertTrue(done.getAsBoolean());
	}

	// The track-info dialog that a background loader opens
	private static AlertDialog trackInfoDialog() throws InterruptedException {
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	// A loopback server on a port of its own; tests point a track's address at it
	private static HttpServer serve(String path, String body) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		final byte[] bytes = body.getBytes();
		server.createContext(path, exchange -> {
			exchange.getResponseHeaders().set("Content-Type", path.endsWith(".wav") ? "audio/wav" : "text/html");
			exchange.sendResponseHeaders(200, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
		return server;
	}

	// Robolectric's showDialog keeps no state for Activity to save, so the test shows a dialog
	// that was open before a recreation as Android restores it
	private static void restoreDialog(ActivityController<Audio508006> controller, int id) {
		controller.get().showDialog(id);
		idle();
	}

	// OK closes the dialog. Robolectric's showDialog prepares a kept dialog only when it creates
	// it, so the test drops it to have the next showDialog prepare it as Android does.
	private static void ok(Audio508006 activity, AlertDialog dialog) {
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		activity.removeDialog(2);
	}

	private static String shown(Dialog dialog, int id) {
		TextView view = dialog.findViewById(id);
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	@Test
	public void showsItsTitleAndTheTracksOfItsArrays() {
		Audio508006 activity = launch(null).get();
		assertEquals("Playlist 11", activity.getTitle().toString());
		RecyclerView recycler = activity.findViewById(R.id.recycler);
		assertEquals(3, recycler.getAdapter().getItemCount());
		assertEquals("Track 11.1", ((TextView) row(activity, 0).findViewById(R.id.row_title)).getText().toString());
		assertEquals("Live 11", ((TextView) row(activity, 2).findViewById(R.id.row_title)).getText().toString());
		assertEquals(app.getString(R.string.no_track), text(activity, R.id.track_title));
	}

	@Test
	public void aTapPlaysTheTrackThroughTheServiceAndTheControlsDriveIt() {
		Audio508006 activity = launch(null).get();
		row(activity, 1).performClick();
		runAudioCommands();
		assertTrue(audio.isPlaying());
		assertEquals(1, audio.getPlaylist().getCurrentIndex());
		assertEquals("Track 11.2", text(activity, R.id.track_title));
		assertEquals("0:10", text(activity, R.id.time_total));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());

		SeekBar seekBar = activity.findViewById(R.id.seekbar);
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true);
		idle();
		assertEquals(4, audio.getCurrentPosition() / 1000);
		assertEquals("0:04", text(activity, R.id.time_current));

		// Paused, the current time blinks; played again, it stays
		activity.findViewById(R.id.pause).performClick();
		runAudioCommands();
		assertTrue(audio.isPaused());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		View time = activity.findViewById(R.id.time_current);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(View.INVISIBLE, time.getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(View.VISIBLE, time.getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		activity.findViewById(R.id.play).performClick();
		runAudioCommands();
		assertTrue(audio.isPlaying());
		assertEquals(View.VISIBLE, time.getVisibility());
		assertEquals(4, audio.getCurrentPosition() / 1000);

		activity.findViewById(R.id.next).performClick();
		runAudioCommands();
		assertEquals("Live 11", text(activity, R.id.track_title));
		activity.findViewById(R.id.prev).performClick();
		activity.findViewById(R.id.prev).performClick();
		runAudioCommands();
		assertEquals(0, audio.getPlaylist().getCurrentIndex());
		assertEquals("Track 11.1", text(activity, R.id.track_title));

		Toolbar toolbar = activity.findViewById(R.id.toolbar);
		toolbar.getMenu().performIdentifierAction(R.id.stop, 0);
		runAudioCommands();
		assertTrue(audio.isStopped());
		assertEquals("", text(activity, R.id.track_title));
		assertEquals("0:00", text(activity, R.id.time_current));

		toolbar.getMenu().performIdentifierAction(R.id.goto_current_track, 0);
		assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shuffleAndRepeatFromTheMenuAndTheIndicatorsAreKeptForTheNextVisit() {
		ActivityController<Audio508006> controller = launch(null);
		Audio508006 activity = controller.get();
		activity.findViewById(R.id.indicator_shuffle).performClick();
		assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getPlaylist().shuffleMode);
		activity.findViewById(R.id.indicator_repeat).performClick();
		assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
		Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
		menu.performIdentifierAction(R.id.repeat_mode_all, 0);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
		menu.performIdentifierAction(R.id.shuffle_mode_off, 0);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.getPlaylist().shuffleMode);
		menu.performIdentifierAction(R.id.shuffle_mode_on, 0);
		controller.pause().stop().destroy();

		activity = launch(null).get();
		menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
		activity.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getPlaylist().shuffleMode);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getPlaylist().repeatMode);
	}

	@Test
	public void trackInfoOfALiveStreamAFileAndAnAsset() throws Exception {
		HttpServer server = serve("/7.html", "<html><body>3,1,9,100,2,128,Band - Song</body></html>");
		try {
			ActivityController<Audio508006> controller = launch(null);
			Audio508006 activity = controller.get();
			audio.getPlaylist().getItem(2).uri = "http://localhost:" + server.getAddress().getPort() + "/508006/live";
			contextMenu(activity, 2, 6);
			AlertDialog dialog = trackInfoDialog();
			String lines = System.getProperty("line.separator");
			assertEquals("Live 11" + lines + lines + "Band - Song", shown(dialog, R.id.title_text));
			assertTrue(shown(dialog, R.id.shoutcast_text).endsWith(app.getString(R.string.metadata_bitrate, 128)));
			assertEquals("Live stream", shown(dialog, R.id.description_text));
			assertNull(shown(dialog, R.id.artist_text));
			ok(activity, dialog);

			ShadowMediaMetadataRetriever.addMetadata("http://localhost:18080/508006/track2.wav", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
			contextMenu(activity, 1, 6);
			dialog = trackInfoDialog();
			assertEquals("Track 11.2", shown(dialog, R.id.title_text));
			assertEquals("Band", shown(dialog, R.id.artist_text));
			assertNull(shown(dialog, R.id.shoutcast_text));
			ok(activity, dialog);

			contextMenu(activity, 0, 6);
			dialog = trackInfoDialog();
			assertEquals("Track 11.1", shown(dialog, R.id.title_text));
			assertEquals("Asset track", shown(dialog, R.id.description_text));
			assertNull(shown(dialog, R.id.artist_text));
			ok(activity, dialog);

			// The stream's info arrives just before a rotation: the progress dialog that Android
			// restores then has nothing left to look up
			contextMenu(activity, 2, 6);
			for (int i = 0; activity.pendingItem != null && i < 1000; i++)
				if (shadowOf(Looper.getMainLooper()).isIdle())
					Thread.sleep(5);
				else
					shadowOf(Looper.getMainLooper()).runOneTask();
			controller.recreate();
			restoreDialog(controller, 3);
			assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
		} finally {
			server.stop(0);
		}
	}

	// The next service the screen started of the given class
	private Intent started(Class<?> service) {
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null)
			if (intent.getComponent() != null && intent.getComponent().getClassName().equals(service.getName()))
				return intent;
		throw new AssertionError("no " + service.getSimpleName() + " started");
	}

	// What the system's write-settings screen lets the app do
	private void writeSettings(int mode) {
		shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
	}

	@Test
	public void setsRingtoneNotificationSoundAndAlarmThroughThePermissionSteps() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		writeSettings(AppOpsManager.MODE_ERRORED);
		Audio508006 activity = launch(null).get();
		contextMenu(activity, 0, 1);
		idle();
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.write_settings_permission_request), ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
		writeSettings(AppOpsManager.MODE_ALLOWED);
		shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertEquals(1, request.requestCode);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
		Intent ringtone = started(SetRingtoneService.class);
		assertEquals(RingtoneManager.TYPE_RINGTONE, ringtone.getIntExtra(SetRingtoneService.RINGTONE_TYPE, 0));
		assertEquals("Track 11.1", ((AudioItem) ringtone.getParcelableExtra(SetRingtoneService.AUDIO_ITEM)).title);
		assertEquals("Audio508006/playlist_948402_495624_508006", ringtone.getStringExtra(SetRingtoneService.AUDIO_FOLDER));

		// Both allowed now: the other two sounds go straight to the service
		contextMenu(activity, 1, 2);
		assertEquals(RingtoneManager.TYPE_NOTIFICATION, started(SetRingtoneService.class).getIntExtra(SetRingtoneService.RINGTONE_TYPE, 0));
		contextMenu(activity, 0, 3);
		assertEquals(RingtoneManager.TYPE_ALARM, started(SetRingtoneService.class).getIntExtra(SetRingtoneService.RINGTONE_TYPE, 0));

		contextMenu(activity, 2, 3);
		assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void sharesATrack() {
		Audio508006 activity = launch(null).get();
		contextMenu(activity, 1, 4);
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(app.getString(R.string.listening_to, "Track 11.2 http://localhost:18080/508006/track2.wav"), share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void keepsPlaybackAndDialogsWhenRecreatedOrReopenedAndAdoptsTheServicesPlaylist() throws Exception {
		ActivityController<Audio508006> controller = launch(null);
		Audio508006 activity = controller.get();
		row(activity, 1).performClick();
		runAudioCommands();
		contextMenu(activity, 0, 6);
		trackInfoDialog();

		// Rotation
		controller.recreate();
		restoreDialog(controller, 2);
		activity = controller.get();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Track 11.1", shown(dialog, R.id.title_text));
		assertTrue(audio.isPlaying());
		assertEquals("Track 11.2", text(activity, R.id.track_title));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
		assertTrue(row(activity, 1).isActivated());
		controller.pause().stop().destroy();

		// Back from the playback notification, the playing playlist is the one shown
		Intent open = shadowOf(shadowOf(audio).getLastForegroundNotification().contentIntent).getSavedIntent();
		activity = start(open).get();
		assertTrue(row(activity, 1).isActivated());
		assertEquals("Track 11.2", text(activity, R.id.track_title));
		activity.findViewById(R.id.next).performClick();
		runAudioCommands();
		assertEquals("Live 11", text(activity, R.id.track_title));
		assertTrue(row(activity, 2).isActivated());
		activity.findViewById(R.id.pause).performClick();
		runAudioCommands();
		activity.findViewById(R.id.play).performClick();
		runAudioCommands();
		assertEquals(2, audio.getPlaylist().getCurrentIndex());
		activity.findViewById(R.id.pause).performClick();
		runAudioCommands();

		// AutoPlayTrack plays its track, over a paused track of its own playlist too
		Intent autoPlay = new Intent().putExtra("AutoPlayTrack", 0);
		activity = launch(autoPlay).get();
		runAudioCommands();
		assertTrue(audio.isPlaying());
		assertEquals("Track 11.1", text(activity, R.id.track_title));
	}

	@Test
	public void downloadsCancelsPlaysRestartsAndDeletesFromTheRowsContextMenu() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		HttpServer server = serve("/track2.wav", "RIFF....WAVE");
		try {
			Audio508006 activity = launch(null).get();
			final String uri = "http://localhost:" + server.getAddress().getPort() + "/track2.wav";
			audio.getPlaylist().getItem(1).uri = uri;

			// A download, cancelled while it waits
			contextMenu(activity, 1, 12);
			Intent download = started(FileDownloader.class);
			assertEquals(CacheItem.CacheStatus.QUEUED, cache.getCacheItem(uri).status);
			contextMenu(activity, 1, 13);
			FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, download).create().get();
			downloader.onStartCommand(started(FileDownloader.class), 0, 2);
			downloader.onHandleIntent(download);
			idle();
			assertEquals(CacheItem.CacheStatus.CANCELLED, cache.getCacheItem(uri).status);

			// Download and play: the track plays from the cache once it is there
			contextMenu(activity, 1, 11);
			download = started(FileDownloader.class);
			Robolectric.buildIntentService(FileDownloader.class, download).create().get().onHandleIntent(download);
			idle();
			assertTrue(cache.isCached(uri));
			runAudioCommands();
			assertTrue(audio.isPlaying());
			assertFalse(audio.isStreaming());
			assertEquals("Track 11.2", text(activity, R.id.track_title));

			// Restart puts the stored position back to the start; delete removes the file
			cache.setCacheProgress(uri, 5000);
			contextMenu(activity, 1, 18);
			assertEquals(0, cache.getCacheItem(uri).progress);
			File file = new File(cache.getCachePath(uri));
			assertTrue(file.exists());
			contextMenu(activity, 1, 19);
			waitFor(() -> !cache.isCached(uri) && !file.exists());
		} finally {
			server.stop(0);
		}
	}
}
