/*
 * Runs the inherited ScreenTestBase tests against Audio508000, which answers false from
 * expandable(), and adds one test of its track info dialog for a live stream. The test points the
 * third playlist item at a local HTTP server that answers every request with 404. It then opens
 * track info twice, with a rotation between the two. The dialog must show the stored title and
 * description, and it must keep the shoutcast line hidden. The request counter shared with the
 * server handler proves that only the first lookup reached the server.
 */
package com.almevio.straykids;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

public class Audio508000Test extends ScreenTestBase {
    @Override
    protected Class<? extends Activity> screen() {
        return Audio508000.class;
    }

    @Override
    protected boolean expandable() {
        return false;
    }

    /**
     * This screen's AudioTrackCallback (shadowed by a nested copy without it before) keeps a stream
     * whose server has no status page in lastErrorHtml, also over a rotation: the stream is not
     * asked again and shows its own title and description at once.
     */
    @Test
    public void remembersAStreamWithoutStatusPage() throws Exception {
        // Written on the server's handler thread and read on the test thread, so it is atomic
        // rather than a plain int.
        AtomicInteger asked = new AtomicInteger();
        // Port 0 lets the system pick a free port, so the URI below is built from
        // getAddress().getPort() and not from a fixed number.
        HttpServer noStatus = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        noStatus.createContext("/", exchange -> {
            asked.incrementAndGet();
            // A length of -1 sends the 404 with no body, so the stream answers with a status but
            // with no page.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        noStatus.start();
        try {
            launch(launcherIntent());
            RecyclerView list = activity.findViewById(R.id.recycler);
            // Index 2 is the playlist's stream entry, and its uri is replaced before any track
            // info is asked for.
            AudioItem live = (AudioItem) ((PlaylistAdapter) list.getAdapter()).getItem(2);
            live.uri = "http://localhost:" + noStatus.getAddress().getPort() + "/508000/live";
            choose(2, R.string.audio_context_menu_track_info);
            assertEquals(array("track_titles", 2), trackInfo());
            // With no status page to read, the shoutcast line stays hidden on the first lookup.
            assertEquals(View.GONE, dialog().findViewById(R.id.shoutcast_text).getVisibility());
            closeTrackInfo();
            // The remembered failure has to survive the activity being recreated, otherwise the
            // second choose would ask the server again.
            rotate();
            choose(2, R.string.audio_context_menu_track_info);
            assertEquals(array("track_titles", 2), trackInfo());
            assertEquals(array("track_descriptions", 2), ((TextView) dialog().findViewById(R.id.description_text)).getText().toString());
            closeTrackInfo();
            // One request across both dialogs proves that the second lookup, made after the
            // rotation, was answered from what the screen remembered.
            assertEquals(1, asked.get());
        } finally {
            // Stopped in finally so that a failed assertion does not leave the port bound for
            // later tests.
            noStatus.stop(0);
        }
    }
}
