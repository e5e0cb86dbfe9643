/*
 * Runs the inherited ScreenTestBase tests against Audio508004, which answers false from
 * expandable(), and adds a test of how its track info dialog behaves when a lookup fails. Three
 * failures are driven in turn through the playlist items: an asset that cannot be opened, a stream
 * whose server answers 404, and a stream whose server is down. For the 404 stream, the screen's
 * lastBadHtml field must hold the stream URI, and the server must be asked only once across two
 * dialogs. A later unreachable URI must leave that field unchanged. The item and dialog helpers
 * read the activity's RecyclerView and the open dialog that the base class provides.
 */
package com.almevio.straykids;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

public class Audio508004Test extends ScreenTestBase {
    @Override
    protected Class<? extends Activity> screen() {
        return Audio508004.class;
    }

    @Override
    protected boolean expandable() {
        return false;
    }

    /**
     * Returns the live AudioItem object held by the adapter, so setting its uri changes what the
     * next track info lookup reads.
     */
    private AudioItem item(int i) {
        return (AudioItem) ((PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).getItem(i);
    }

    /**
     * True only when the shoutcast line is VISIBLE; GONE and INVISIBLE both count as not shown.
     */
    private boolean shoutcastShown() {
        return dialog().findViewById(R.id.shoutcast_text).getVisibility() == android.view.View.VISIBLE;
    }

    /** This screen's own helpers: TrackInfoFallback and the failures TrackInfoLoadListener remembers. */
    @Test
    public void showsTrackInfoWhenTheLookupFails() throws Exception {
        launch(launcherIntent());
        // An asset that cannot be opened still shows its title and description.
        item(0).uri = "missing.wav";
        choose(0, R.string.audio_context_menu_track_info);
        // Even with the asset missing, the title still matches the playlist's own track list.
        assertEquals(tracks().get(0), trackInfo());
        assertEquals(array("track_descriptions", 0), text(dialog(), R.id.description_text));
        closeTrackInfo();

        // A stream server without a status page is asked once; the stream then shows its title only.
        AtomicInteger asked = new AtomicInteger();
        // Bound to port 0, so the stream URI is built from the port the system actually picked.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            asked.incrementAndGet();
            // A 404 with no body makes the server one without a status page.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        String stream = "http://localhost:" + server.getAddress().getPort() + "/live";
        item(2).uri = stream;
        try {
            // Two rounds: the first fails against the server and the second must be served from
            // the remembered failure, which the counter checks below.
            for (int i = 0; i < 2; i++) {
                choose(2, R.string.audio_context_menu_track_info);
                assertEquals(tracks().get(2), trackInfo());
                assertFalse(shoutcastShown());
                closeTrackInfo();
            }
        } finally {
            server.stop(0);
        }
        // The count is read after stop(0), so no later request can still change it.
        assertEquals(1, asked.get());
        // lastBadHtml holds exactly the URI whose lookup got the 404.
        assertEquals(stream, ((Audio508004) activity).lastBadHtml);

        // An unreachable server is not remembered, so the stream is asked again next time.
        item(2).uri = stream + "2";
        // The "/live2" URI points at the server that is now stopped, so the lookup cannot connect
        // at all, and the dialog must still show the title.
        choose(2, R.string.audio_context_menu_track_info);
        assertEquals(tracks().get(2), trackInfo());
        // Still the first stream's URI: a connection failure does not overwrite the remembered 404
        // stream.
        assertEquals(stream, ((Audio508004) activity).lastBadHtml);
    }

    /**
     * Reads a dialog TextView as a String; assertEquals needs that, because getText() returns a
     * CharSequence.
     */
    private static String text(android.app.Dialog dialog, int id) {
        return ((android.widget.TextView) dialog.findViewById(id)).getText().toString();
    }
}
