/*
 * Checks the start of the program: the splash screen that fetches the top list into the songs
 * table and then opens the list, the welbevel list that fetches on opening, and the player.
 * Network answers come from a MockWebServer rule set through TopServer.serve before any screen
 * starts, and TopServer.fetched is called before results are read from the table. Time-based
 * behaviour is driven by advancing Robolectric's main looper instead of sleeping.
 */
package com.briroVan.dSasdSas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.TextView;

import com.squareup.okhttp.mockwebserver.MockResponse;
import com.squareup.okhttp.mockwebserver.MockWebServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Rule
    public final MockWebServer server = new MockWebServer();

    @Test
    public void splashReportsStartFillsTheTableAndOpensTheListAfterThreeSeconds() throws Exception {
        TopServer.serve(server, new MockResponse().setBody(TopServer.tracks(2)));
        // The time is taken before the splash is built, so its 3000 ms delay can be measured from
        // creation.
        long created = SystemClock.uptimeMillis();
        SplashSasisadSas splash = Robolectric.buildActivity(SplashSasisadSas.class).setup().get();
        TopServer.fetched();

        // The first log entry under the tag the splash uses must read start app.
        assertEquals("start app", ShadowLog.getLogsForTag("YandexMetrica").get(0).msg);
        ArrayList<HashMap<String, String>> songs = BdSasisadSas.readArraySongs(splash);
        assertEquals(2, songs.size());
        assertEquals("Artist2", songs.get(1).get("nameArtist"));
        // A freshly fetched track is stored with fav 0.
        assertEquals("0", songs.get(1).get("fav"));

        // Idles up to 2999 ms after creation, whatever time setup and the fetch used: if 120 ms
        // had passed, it idles 2879 ms. Nothing may have started by then, and one more millisecond
        // must start the list.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(created + 2999 - SystemClock.uptimeMillis()));
        assertNull(shadowOf(splash).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(ListWelbevel.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void aTouchOnTheSplashOpensTheListAtOnce() {
        TopServer.serve(server, new MockResponse().setBody(TopServer.tracks(1)));
        SplashSasisadSas splash = Robolectric.buildActivity(SplashSasisadSas.class).setup().get();
        long now = SystemClock.uptimeMillis();
        // A single ACTION_DOWN is enough to skip the wait.
        splash.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));

        assertEquals(ListWelbevel.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void backOnTheSplashLeavesTheListClosed() throws Exception {
        TopServer.serve(server, new MockResponse().setBody(TopServer.tracks(1)));
        ActivityController<SplashSasisadSas> splash = Robolectric.buildActivity(SplashSasisadSas.class).setup();
        // Back and then the full teardown must cancel the pending hand-off: after three simulated
        // seconds no activity has been started.
        splash.get().onBackPressed();
        splash.pause().stop().destroy();
        TopServer.fetched();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
    }

    @Test
    public void theWelbevelListFetchesTheTopWhenItOpens() throws Exception {
        TopServer.serve(server, new MockResponse().setBody(TopServer.tracks(3)));
        com.welbevel.musichot.ListWelbevel list =
                Robolectric.buildActivity(com.welbevel.musichot.ListWelbevel.class).setup().get();
        TopServer.fetched();

        // Exactly one request shows the list fetched once on opening.
        assertEquals(1, server.getRequestCount());
        assertEquals(3, com.welbevel.musichot.BdWelbevel.readArraySongs(list).size());
    }

    @Test
    public void thePlayerPlaysTheTappedTrackStepsThroughTheListAndPauses() {
        // Every data source reports a 60 s track with no preparation delay, so prepareAsync
        // completes once the looper idles.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(60000, 0));
        final MediaPlayer[] player = new MediaPlayer[1];
        // The create listener stores each new MediaPlayer, so player[0] always holds the one built
        // last.
        ShadowMediaPlayer.setCreateListener((created, shadow) -> player[0] = created);
        ArrayList<HashMap<String, String>> songs = new ArrayList<>();
        for (int i = 1; i <= 3; i++) {
            HashMap<String, String> song = new HashMap<>();
            song.put("nameArtist", "Artist" + i);
            song.put("nameMp3", "Title" + i);
            song.put("urlMp3", "/sdcard/Download/sasisamp3/Artist" + i + " - Title" + i + ".mp3");
            songs.add(song);
        }
        // Starting at id 1 makes the second track play first.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), com.welbevel.musichot.PlayWelbevel.class)
                .putExtra("id", 1).putExtra("song", songs);
        ActivityController<com.welbevel.musichot.PlayWelbevel> controller =
                Robolectric.buildActivity(com.welbevel.musichot.PlayWelbevel.class, intent).setup();
        dSasdSasdSasdSas activity = controller.get();
        TextView title = activity.findViewById(R.id.textview_title);
        Button pause = activity.findViewById(R.id.button_pause);

        // Idling runs onPrepared, which is when the player reaches STARTED.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Artist2 - Title2", title.getText().toString());
        assertPlaying(player[0], songs.get(1).get("urlMp3"));

        activity.findViewById(R.id.button_next).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Artist3 - Title3", title.getText().toString());
        assertPlaying(player[0], songs.get(2).get("urlMp3"));

        // From index 2, two steps back give 1 and then 0, the first track.
        activity.findViewById(R.id.button_prev).performClick();
        activity.findViewById(R.id.button_prev).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Artist1 - Title1", title.getText().toString());
        assertPlaying(player[0], songs.get(0).get("urlMp3"));

        pause.performClick();
        assertEquals(State.PAUSED, shadowOf(player[0]).getState());
        assertEquals("Играть", pause.getText().toString());
        pause.performClick();
        assertEquals(State.STARTED, shadowOf(player[0]).getState());

        // Destroying the screen releases the player, which moves it to END.
        controller.destroy();
        assertEquals(State.END, shadowOf(player[0]).getState());
    }

    /**
     * Checks the data source the player was given and that playback has started.
     */
    private static void assertPlaying(MediaPlayer player, String path) {
        assertEquals(DataSource.toDataSource(path), shadowOf(player).getDataSource());
        assertEquals(State.STARTED, shadowOf(player).getState());
    }
}
