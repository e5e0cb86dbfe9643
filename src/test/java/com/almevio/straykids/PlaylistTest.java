/*
 * Exercises Playlist, AudioItem and PlaylistAdapter without any services. It builds the 507997
 * screen's three-track playlist from its resource arrays and moves through it in sequential and
 * shuffled modes. It also round-trips an AudioItem through a Parcel. Finally it lays the adapter
 * out in a RecyclerView to read each row's title, typeface, play mark and cache status, and to
 * fire taps.
 */
package com.almevio.straykids;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Parcel;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * setup() runs the bare Activity through to resumed, giving a usable context; the test expects
     * its class name to become the playlist id.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /** The basic playlist a screen builds at once from its four arrays. */
    private Playlist basic() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(activity)
                .withResources(activity, R.array.Audio507997_track_files, R.array.Audio507997_track_titles,
                               R.array.Audio507997_track_descriptions, R.array.Audio507997_track_types);
        // The folder is set after withResources and before build, so the built playlist carries
        // it.
        expander.folder = "Audio507997/playlist_948402_495624_507997";
        return expander.build();
    }

    @Test
    public void basicPlaylistIsBuiltFromTheArraysAndMovesByItsModes() {
        // The 507997 arrays are expected not to be expandable, while 507996's are; the latter is
        // the screen PlaylistManagerTest expands from a feed.
        assertFalse(Playlist.isExpandable(activity, R.array.Audio507997_track_types, R.array.Audio507997_track_files));
        assertTrue(Playlist.isExpandable(activity, R.array.Audio507996_track_types, R.array.Audio507996_track_files));

        Playlist playlist = basic();
        assertEquals(Activity.class.getName(), playlist.id);
        assertEquals(3, playlist.size());
        AudioItem asset = playlist.getItem(0), remote = playlist.getItem(1), live = playlist.getItem(2);
        assertEquals("track1.wav", asset.uri);
        assertEquals("Track 2.1", asset.title);
        assertTrue(asset.isAsset() && !asset.isRemote() && !asset.isDownloadable());
        assertTrue(remote.isRemote() && remote.isDownloadable() && !remote.type.isLiveStream());
        assertTrue(live.isRemote() && !live.isDownloadable() && live.type.isLiveStream());
        // An index past the end gives null rather than throwing.
        assertNull(playlist.getItem(3));
        // A fresh item with the same uri, title and type but no description is still found at 1,
        // so the description plays no part in this match.
        assertEquals(1, playlist.indexOf(new AudioItem(remote.uri, remote.title, null, remote.type)));
        assertEquals(-1, playlist.indexOf(AudioItem.empty()));
        // Two playlists built separately from the same arrays count as the same; null never does.
        assertTrue(basic().isSameAs(playlist) && !playlist.isSameAs(null));

        // Sequential: a user's next wraps; a completed last track ends the list unless repeating.
        assertEquals(-1, playlist.getCurrentIndex());
        // Trace: from 2, a MANUAL advance wraps to 0; previous from 0 wraps back to 2. A COMPLETED
        // advance on the last track with the default repeat gives -1. With ONE_TRACK, a COMPLETED
        // advance at 1 stays at 1.
        playlist.setCurrentIndex(2);
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());
        playlist.advance(Playlist.AdvanceReason.COMPLETED);
        assertEquals(-1, playlist.getCurrentIndex());
        playlist.setCurrentIndex(1);
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        playlist.advance(Playlist.AdvanceReason.COMPLETED);
        assertEquals(1, playlist.getCurrentIndex());

        // Shuffled: one pass visits every row once, in the drawn order.
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // The drawn order is random, so only the membership of all three rows is checked, not
        // their sequence.
        playlist.shuffle();
        List<Integer> seen = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            playlist.advance(Playlist.AdvanceReason.COMPLETED);
            seen.add(playlist.getCurrentIndex());
        }
        assertTrue(seen.contains(0) && seen.contains(1) && seen.contains(2));
        // previous steps back one place in the drawn order, from seen[2] to seen[1].
        playlist.previous();
        assertEquals((int) seen.get(1), playlist.getCurrentIndex());
        assertTrue(playlist.hasSameOrder(playlist));
    }

    @Test
    public void audioItemSurvivesAParcel() {
        // artist and year are set and album is left null, so the parcel must carry both set and
        // null fields.
        AudioItem item = new AudioItem("http://localhost:18080/a.mp3", "A", "About A", AudioItem.TrackType.REMOTE);
        item.artist = "Host";
        item.year = "2026";
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(item, 0);
        // The parcel is rewound before reading; readParcelable takes the class loader that can
        // find AudioItem.
        parcel.setDataPosition(0);
        AudioItem back = parcel.readParcelable(AudioItem.class.getClassLoader());
        parcel.recycle();
        assertTrue(AudioItem.areSame(item, back));
        assertEquals("About A", back.description);
        assertEquals("Host", back.artist);
        assertNull(back.album);
        assertEquals("2026", back.year);
    }

    @Test
    public void adapterDrawsRowsAndPassesTapsAndLongPresses() {
        Playlist playlist = basic();
        // Row 1 is current and paused, so its title is expected bold with a left-hand mark.
        playlist.setCurrentIndex(1);
        playlist.playerState = AudioService.PlaybackState.Paused;
        final List<String> calls = new ArrayList<>();
        // Both callbacks record into calls, so the order of the tap and the long press can be
        // checked.
        PlaylistAdapter adapter = new PlaylistAdapter(activity, position -> calls.add("click " + position),
                (menu, position) -> calls.add("menu " + position), playlist, R.layout.audio_list_row_audio507997);
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter);
        activity.setContentView(list);
        list.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(800, MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);

        assertEquals(3, list.getChildCount());
        TextView title0 = list.getChildAt(0).findViewById(R.id.row_title);
        TextView title1 = list.getChildAt(1).findViewById(R.id.row_title);
        assertEquals("Track 2.1", title0.getText().toString());
        assertEquals("Asset track", ((TextView) list.getChildAt(0).findViewById(R.id.row_description)).getText().toString());
        assertTrue(title0.getTypeface() == null || title0.getTypeface().getStyle() == Typeface.NORMAL);
        // Index 0 of getCompoundDrawables is the left drawable; the non-current row has none.
        assertEquals(null, title0.getCompoundDrawables()[0]);
        assertEquals(Typeface.BOLD, title1.getTypeface().getStyle());
        assertTrue(title1.getCompoundDrawables()[0] != null);
        assertTrue(adapter.getItem(2) == playlist.getItem(2));

        // Stopped: the current row stays bold but loses its play/pause mark. A row shows its cache record.
        playlist.playerState = AudioService.PlaybackState.Stopped;
        // The cache is registered under "audio_cache.dat", the name the adapter is expected to
        // look up for the row's cache record.
        AudioCacheMap cache = new AudioCacheMap(null);
        cache.setStatus(playlist.getItemUri(1), CacheItem.CacheStatus.DOWNLOADING);
        AudioCacheService.registerCache("audio_cache.dat", cache);
        // Setting the playlist again and repeating the layout rebinds the rows with the Stopped
        // state and the cache record.
        adapter.setPlaylist(playlist);
        list.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(800, MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        title1 = list.getChildAt(1).findViewById(R.id.row_title);
        assertEquals(Typeface.BOLD, title1.getTypeface().getStyle());
        assertEquals(null, title1.getCompoundDrawables()[0]);
        assertEquals("Downloading", ((TextView) list.getChildAt(1).findViewById(R.id.row_cache_status)).getText().toString());
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.row_cache_status).getVisibility());
        // Unregistering keeps this cache from reaching later tests.
        AudioCacheService.registerCache("audio_cache.dat", null);

        list.getChildAt(2).performClick();
        View row = list.getChildAt(1);
        row.performLongClick();
        assertEquals("click 2", calls.get(0));
        // The tap on row 2 comes first and the long press on row 1 last, each passing its adapter
        // position.
        assertEquals("menu 1", calls.get(calls.size() - 1));
    }
}
