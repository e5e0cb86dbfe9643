package com.almevio.straykids;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * A list of tracks with a current index and a play order. A basic playlist is built at once from
 * the four track arrays; an expandable one (any podcast entry) is expanded by the screen's
 * playlist manager, which fetches each feed and puts the episodes it lists in its place, and which
 * keeps the result in an app-private JSON file.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum LoadMode { AUTOMATIC }

    /** MANUAL is a user's next; COMPLETED follows the repeat mode when a track has ended. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /** The activity class name of the screen that owns the playlist. */
    public String id;
    /** Asset folder of the tracks: folder "music" and uri "a.mp3" give "music/a.mp3". */
    public String folder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    public LoadMode loadMode = LoadMode.AUTOMATIC;
    /** When the tracks were built; saving keeps it, so a saved playlist goes stale a day after expansion. */
    public long timestamp;

    private final List<AudioItem> items;
    private int[] order;
    private int currentIndex = -1;

    Playlist(String id, String folder, List<AudioItem> items) {
        this.id = id;
        this.folder = folder;
        this.items = items;
        this.order = new int[items.size()];
        for (int i = 0; i < order.length; i++)
            order[i] = i;
    }

    /** True when any (type, file) pair of the arrays is a podcast feed to expand. */
    public static boolean isExpandable(Context context, int trackTypesRes, int trackFilesRes) {
        String[] types = context.getResources().getStringArray(trackTypesRes);
        String[] files = context.getResources().getStringArray(trackFilesRes);
        for (int i = 0; i < types.length && i < files.length; i++)
            if (AudioItem.TrackType.of(types[i], files[i]) == AudioItem.TrackType.PODCAST)
                return true;
        return false;
    }

    /** Called before a screen syncs with the service; there is nothing to prepare. */
    public static void prepare() {
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++)
            if (items.get(i).isSameAs(item))
                return i;
        return -1;
    }

    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++)
            if (uri != null && uri.equals(items.get(i).uri))
                return i;
        return -1;
    }

    /** Moves to the previous track of the play order, from the first to the last. */
    public void previous() {
        if (items.isEmpty())
            return;
        int position = currentIndex < 0 ? 0 : positionOf(currentIndex) - 1;
        currentIndex = trackAt(position < 0 ? items.size() - 1 : position);
    }

    /**
     * Moves to the next track of the play order. A completed track repeats under ONE_TRACK, and
     * at the end of the list leaves no current track under OFF; otherwise the order starts again.
     */
    public void advance(AdvanceReason reason) {
        if (items.isEmpty())
            return;
        boolean completed = reason == AdvanceReason.COMPLETED;
        if (completed && repeatMode == RepeatMode.ONE_TRACK && currentIndex >= 0)
            return;
        int position = currentIndex < 0 ? 0 : positionOf(currentIndex) + 1;
        if (position >= items.size()) {
            if (completed && repeatMode == RepeatMode.OFF) {
                currentIndex = -1;
                return;
            }
            position = 0;
        }
        currentIndex = trackAt(position);
    }

    /** Draws a new random play order; the rows keep their places. */
    public void shuffle() {
        Random random = new Random();
        for (int i = order.length - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int track = order[i];
            order[i] = order[j];
            order[j] = track;
        }
    }

    public boolean hasSameOrder(Playlist other) {
        return other != null && (other == this || Arrays.equals(order, other.order));
    }

    /** The same playlist: the same id. */
    public boolean isSameAs(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    private int trackAt(int position) {
        return shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
    }

    private int positionOf(int index) {
        if (shuffleMode == ShuffleMode.SHUFFLE)
            for (int i = 0; i < order.length; i++)
                if (order[i] == index)
                    return i;
        return index;
    }

    /**
     * Builds a playlist. In a screen: an empty template or the basic playlist from the resource
     * arrays; in a manager, on its worker thread: the expanded playlist.
     */
    public static class PlaylistExpander {
        public String id;
        public String folder;
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> items = new ArrayList<>();
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        public PlaylistExpander(Context context) {
            this.id = context.getClass().getName();
        }

        public PlaylistExpander(String id, String folder) {
            this.id = id;
            this.folder = folder;
        }

        /** Adds one track per index of the four parallel arrays, as they are. */
        public PlaylistExpander withResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesRes);
            String[] titles = resources.getStringArray(titlesRes);
            String[] descriptions = resources.getStringArray(descriptionsRes);
            String[] types = resources.getStringArray(typesRes);
            for (int i = 0; i < files.length; i++)
                items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.of(types[i], files[i])));
            return this;
        }

        /** Adds the tracks of the arrays, each podcast entry replaced by the episodes of its feed. */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            setState(PlaylistLoader.LoaderState.RUNNING);
            try {
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.of(trackTypes[i], files[i]);
                    if (type == AudioItem.TrackType.PODCAST)
                        items.addAll(fetchFeed(files[i]));
                    else
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                }
                setState(PlaylistLoader.LoaderState.DONE);
            } catch (IOException | XmlPullParserException e) {
                e.printStackTrace();
                setState(PlaylistLoader.LoaderState.FAILED);
            }
            return this;
        }

        /** The episodes (items with an enclosure) of a podcast RSS feed. */
        private List<AudioItem> fetchFeed(String address) throws IOException, XmlPullParserException {
            List<AudioItem> episodes = new ArrayList<>();
            HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try (InputStream in = connection.getInputStream()) {
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(in, null);
                String channelTitle = null;
                AudioItem episode = null;
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !isCancelled(); event = parser.next()) {
                    if (event == XmlPullParser.END_TAG && "item".equals(parser.getName()) && episode != null) {
                        if (episode.uri != null)
                            episodes.add(episode);
                        episode = null;
                    }
                    if (event != XmlPullParser.START_TAG)
                        continue;
                    String name = parser.getName();
                    if ("item".equals(name)) {
                        episode = new AudioItem(null, null, null, AudioItem.TrackType.REMOTE);
                        episode.album = channelTitle;
                    } else if ("title".equals(name) && episode == null && channelTitle == null)
                        channelTitle = parser.nextText().trim();
                    else if (episode == null)
                        continue;
                    else if ("title".equals(name))
                        episode.title = parser.nextText().trim();
                    else if ("description".equals(name))
                        episode.description = parser.nextText().trim();
                    else if ("enclosure".equals(name))
                        episode.uri = parser.getAttributeValue(null, "url");
                    else if ("author".equals(name))
                        episode.artist = parser.nextText().trim();
                    else if ("pubDate".equals(name)) {
                        String[] date = parser.nextText().trim().split("\\s+");
                        episode.year = date.length > 3 ? date[3] : null;
                    }
                }
            } finally {
                connection.disconnect();
            }
            return episodes;
        }

        /** The playlist, or null when expanding failed. */
        public Playlist build() {
            if (state == PlaylistLoader.LoaderState.FAILED)
                return null;
            Playlist playlist = new Playlist(id, folder, new ArrayList<>(items));
            playlist.loadMode = loadMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.timestamp = System.currentTimeMillis();
            return playlist;
        }

        public synchronized void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        private synchronized void setState(PlaylistLoader.LoaderState newState) {
            if (state != PlaylistLoader.LoaderState.CANCELLED)
                state = newState;
        }
    }

    /** Reads a playlist from, or writes one to, an app-private JSON file. */
    public static class PlaylistLoader {
        /** Life of a loader or expander; the managers set CANCELLED from the main thread. */
        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public volatile LoaderState state = LoaderState.PENDING;
        /** When the loaded playlist's tracks were built (ms). */
        public long timestamp;

        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Throws FileNotFoundException for a missing file and IOException when it can't be read;
         * content that is not a playlist leaves hasFailed() true instead.
         */
        public void load(Context context, String fileName) throws IOException {
            setState(LoaderState.RUNNING);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(fileName)) {
                byte[] buffer = new byte[8192];
                for (int n; !isCancelled() && (n = in.read(buffer)) > 0; )
                    bytes.write(buffer, 0, n);
            }
            if (isCancelled())
                return;
            try {
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                JSONArray tracks = json.getJSONArray("tracks");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(track.optString("uri", null), track.optString("title", null),
                            track.optString("description", null), AudioItem.TrackType.valueOf(track.getString("type")));
                    item.artist = track.optString("artist", null);
                    item.album = track.optString("album", null);
                    item.year = track.optString("year", null);
                    items.add(item);
                }
                playlist = new Playlist(json.optString("id", null), json.optString("folder", null), items);
                playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                playlist.loadMode = LoadMode.valueOf(json.getString("loadMode"));
                playlist.timestamp = timestamp = json.getLong("timestamp");
                setState(LoaderState.DONE);
            } catch (JSONException | IllegalArgumentException e) {
                e.printStackTrace();
                setState(LoaderState.FAILED);
            }
        }

        public void save(Context context, String fileName) throws IOException {
            setState(LoaderState.RUNNING);
            JSONObject json = new JSONObject();
            try {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items)
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.type.name())
                            .put("artist", item.artist).put("album", item.album).put("year", item.year));
                json.put("id", playlist.id).put("folder", playlist.folder).put("tracks", tracks)
                        .put("shuffleMode", playlist.shuffleMode.name()).put("repeatMode", playlist.repeatMode.name())
                        .put("loadMode", playlist.loadMode.name()).put("timestamp", playlist.timestamp);
            } catch (JSONException e) {
                throw new IOException(e);
            }
            try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            }
            setState(LoaderState.DONE);
        }

        /** The playlist read by a good load. */
        public Playlist build(Context context) {
            return playlist;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        private void setState(LoaderState newState) {
            if (state != LoaderState.CANCELLED)
                state = newState;
        }
    }
}
