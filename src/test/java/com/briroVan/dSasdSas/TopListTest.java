/*
 * Checks the top-list screen of both programs, run once per Program by the parameterised runner.
 * Each test starts with the mock server answering an empty JSON array and ends with
 * TopServer.fetched, the same call the tests make after each fetch they start. Songs are seeded
 * through Program.addSong, and rows are built through the adapter without recycling. Timed
 * behaviour is driven by idling the main looper for exact spans.
 */
package com.briroVan.dSasdSas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;

import com.squareup.okhttp.mockwebserver.MockResponse;
import com.squareup.okhttp.mockwebserver.MockWebServer;
import com.squareup.okhttp.mockwebserver.SocketPolicy;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@RunWith(ParameterizedRobolectricTestRunner.class)
public class TopListTest {
    @Parameters(name = "{0}")
    public static List<Object[]> programs() {
        return Program.both();
    }

    /**
     * The rule starts a fresh server for each test and shuts it down afterwards.
     */
    @Rule
    public final MockWebServer server = new MockWebServer();
    private final Program program;
    private Application app;

    public TopListTest(Program program) {
        this.program = program;
    }

    @Before
    public void serveAnEmptyTop() {
        app = RuntimeEnvironment.getApplication();
        // Serving [] keeps the opening fetch from adding tracks, which the empty-table test relies
        // on.
        TopServer.serve(server, new MockResponse().setBody("[]"));
    }

    @After
    public void waitForTheFetch() throws InterruptedException {
        TopServer.fetched();
    }

    private Activity open() {
        return Robolectric.buildActivity(program.list).setup().get();
    }

    /**
     * Builds the row at position with no view to recycle.
     */
    private static View row(Activity list, int position) {
        ListView listView = list.findViewById(R.id.listView);
        return listView.getAdapter().getView(position, null, listView);
    }

    /**
     * Advances the main looper's simulated clock by millis, running everything due in that span.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void theFetchStoresNewTracksWithFavZeroOnceAndNothingOnNoAnswerOrA404() throws Exception {
        Program.addSong(app, 1, 1);
        Activity list = open();
        // The fetch started by opening is let finish first, so later counts concern only the
        // fetches started below.
        TopServer.fetched();

        // A dropped connection must show exactly one failure toast.
        TopServer.serve(server, new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST));
        int toasts = ShadowToast.shownToastCount();
        // The task is built by reflection through its Context constructor, so one test covers both
        // programs' task classes.
        program.fetch.getConstructor(Context.class).newInstance(list).execute();
        TopServer.fetched();
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals("Не получается загрузить топ :-(", ShadowToast.getTextOfLatestToast());

        // A 404 with an HTML body is also a failure, and the table still holds only the seeded
        // song.
        TopServer.serve(server, new MockResponse().setResponseCode(404).setBody("<h1>404 Not Found</h1>"));
        program.fetch.getConstructor(Context.class).newInstance(list).execute();
        TopServer.fetched();
        assertEquals("Не получается загрузить топ :-(", ShadowToast.getTextOfLatestToast());
        assertEquals(1, BdSasisadSas.readArraySongs(app).size());

        // A good answer adds song 2 with fav 0 while song 1 keeps fav 1, so existing rows are not
        // overwritten.
        TopServer.serve(server, new MockResponse().setBody(TopServer.tracks(2)));
        AsyncTask<Void, Void, String> fetch = program.fetch.getConstructor(Context.class).newInstance(list);
        fetch.execute();
        TopServer.fetched();
        ArrayList<HashMap<String, String>> songs = BdSasisadSas.readArraySongs(app);
        assertEquals(2, songs.size());
        assertEquals("1", songs.get(0).get("fav"));
        assertEquals("2", songs.get(1).get("id_song"));
        assertEquals("Artist2", songs.get(1).get("nameArtist"));
        assertEquals("Title2", songs.get(1).get("nameMp3"));
        assertEquals("http://tracks.example/2.mp3", songs.get(1).get("urlMp3"));
        assertEquals("0", songs.get(1).get("fav"));
    }

    @Test
    public void eachRowShowsItsNumberArtistTitleAndStar() {
        Program.addSong(app, 1, 0);
        Program.addSong(app, 2, 1);
        Activity list = open();

        // Building two rows must not change how many databases are open.
        int databases = Program.openDatabases();
        View first = row(list, 0);
        View second = row(list, 1);
        assertEquals(databases, Program.openDatabases());
        assertEquals("1. Artist1", Program.text(first, R.id.textview_title));
        assertEquals("Title1", Program.text(first, R.id.textview_description));
        // Exactly one of the two star icons is visible: favorit_icon for fav 0, favorit_icon_on
        // for fav 1.
        assertEquals(View.VISIBLE, first.findViewById(R.id.favorit_icon).getVisibility());
        assertEquals(View.GONE, first.findViewById(R.id.favorit_icon_on).getVisibility());
        assertEquals("2. Artist2", Program.text(second, R.id.textview_title));
        assertEquals(View.GONE, second.findViewById(R.id.favorit_icon).getVisibility());
        assertEquals(View.VISIBLE, second.findViewById(R.id.favorit_icon_on).getVisibility());
    }

    @Test
    public void offlineTheListIsShownWithoutRowsOrPage() {
        Program.addSong(app, 1, 0);
        // Clearing the active network must make the screen report no connection, set no adapter
        // and load no page, yet still show the list and toolbar.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Activity list = open();

        assertEquals("Нет интернета", ShadowToast.getTextOfLatestToast());
        ListView listView = list.findViewById(R.id.listView);
        assertNull(listView.getAdapter());
        assertEquals(View.VISIBLE, listView.getVisibility());
        assertEquals(View.VISIBLE, list.findViewById(R.id.toolbar).getVisibility());
        assertNull(shadowOf((WebView) list.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void anEmptyTableAsksToRefreshAndReadsTheTableFiveSecondsLater() throws Exception {
        Activity list = open();
        // With [] served the table stays empty, so after the fetch a dialog asks the user to
        // refresh.
        TopServer.fetched();
        assertEquals("Для получения списка треков нажмите ОБНОВИТЬ", Program.dialogText(android.R.id.message));

        // The song is added before the button is pressed, so the delayed read has something to
        // find.
        Program.addSong(app, 1, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ListView listView = list.findViewById(R.id.listView);
        // The read runs 5000 ms after the tap: at 4999 ms there is no adapter yet, and one more
        // millisecond sets it.
        idle(4999);
        assertNull(listView.getAdapter());
        idle(1);
        assertEquals(1, listView.getAdapter().getCount());
    }

    @Test
    public void thePageHidesTheListUntilItsCloseImageIsTapped() {
        Activity list = open();
        WebView web = list.findViewById(R.id.webView);
        View image = list.findViewById(R.id.imageView);
        View listView = list.findViewById(R.id.listView);
        View toolbar = list.findViewById(R.id.toolbar);
        String url = shadowOf(web).getLastLoadedUrl();
        // The page address must end with the app's package as a query parameter.
        assertTrue(url, url.startsWith("http://tracker.example/") && url.endsWith("?utm_pakage=com.briroVan.dSasdSas"));
        // While the page is shown, the list and toolbar are hidden.
        assertEquals(View.GONE, listView.getVisibility());
        assertEquals(View.GONE, toolbar.getVisibility());

        WebViewClient client = shadowOf(web).getWebViewClient();
        // A finished page on another host hides the page and its close image; a page on the page's
        // own host shows both.
        client.onPageFinished(web, "https://yandex.ru/");
        assertEquals(View.GONE, web.getVisibility());
        assertEquals(View.GONE, image.getVisibility());
        client.onPageFinished(web, "http://tracker.example/offer");
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(View.VISIBLE, image.getVisibility());

        // The close image hides the page and brings back the list and toolbar.
        image.performClick();
        assertEquals(View.GONE, web.getVisibility());
        assertEquals(View.GONE, image.getVisibility());
        assertEquals(View.VISIBLE, listView.getVisibility());
        assertEquals(View.VISIBLE, toolbar.getVisibility());

        // A link on the page's own host stays in the web view; a link to another host is handed to
        // an ACTION_VIEW intent with the same address.
        assertFalse(client.shouldOverrideUrlLoading(web, "http://tracker.example/next"));
        assertNull(shadowOf(list).getNextStartedActivity());
        assertTrue(client.shouldOverrideUrlLoading(web, "http://musicmeg112f.example/app"));
        Intent view = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("http://musicmeg112f.example/app"), view.getData());
    }

    @Test
    public void theStarsAddAndRemoveTheFavourite() {
        Program.addSong(app, 1, 0);
        ListView listView = open().findViewById(R.id.listView);
        View row = listView.getAdapter().getView(0, null, listView);

        // Tapping the empty star sets fav to 1 in the table and swaps the icons.
        row.findViewById(R.id.favorit_icon).performClick();
        assertEquals("1", BdSasisadSas.readArraySongs(app).get(0).get("fav"));
        assertEquals(View.GONE, row.findViewById(R.id.favorit_icon).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.favorit_icon_on).getVisibility());
        assertEquals("Трек \"Title1\" добавлен в избранное", ShadowToast.getTextOfLatestToast());
        listView.getAdapter().getView(0, row, listView); // the row scrolls away and back
        // After rebinding, the filled star must still show.
        assertEquals(View.VISIBLE, row.findViewById(R.id.favorit_icon_on).getVisibility());

        row.findViewById(R.id.favorit_icon_on).performClick();
        assertEquals("0", BdSasisadSas.readArraySongs(app).get(0).get("fav"));
        assertEquals(View.VISIBLE, row.findViewById(R.id.favorit_icon).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.favorit_icon_on).getVisibility());
    }

    @Test
    public void theDownloadAsksForStorageThenEnqueuesTheTrackAndReportsItsCompletion() {
        Program.addSong(app, 1, 0);
        Activity list = open();
        View row = row(list, 0);
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

        // Without permission the tap only requests it with code 1; a denial and a grant each show
        // a dialog with its own title.
        row.findViewById(R.id.download_icon).performClick();
        assertEquals(1, shadowOf(list).getLastRequestedPermission().requestCode);
        list.onRequestPermissionsResult(1, storage, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Ошибка", Program.dialogText(android.support.v7.appcompat.R.id.alertTitle));
        list.onRequestPermissionsResult(1, storage, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("Поздравляем!", Program.dialogText(android.support.v7.appcompat.R.id.alertTitle));

        shadowOf(app).grantPermissions(storage);
        row.findViewById(R.id.download_icon).performClick();
        assertEquals("Начали закачку \"Artist1 - Title1\"", ShadowToast.getTextOfLatestToast());
        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // Once granted, one request is enqueued for the song's address into Download/sasisamp3,
        // named Artist1 - Title1.mp3.
        assertEquals(1, shadowOf(downloads).getRequestCount());
        long id = Program.enqueuedId(downloads);
        DownloadManager.Request request = shadowOf(downloads).getRequest(id);
        assertEquals(Uri.parse("http://tracks.example/1.mp3"), shadowOf(request).getUri());
        assertTrue(shadowOf(request).getDestination().getPath().endsWith("/Download/sasisamp3/Artist1 - Title1.mp3"));

        int toasts = ShadowToast.shownToastCount();
        // A completion broadcast for another id (id + 1) must show no toast; only the enqueued id
        // does.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id + 1));
        // idle(0) runs the receiver posted to the main looper without moving the clock.
        idle(0);
        assertEquals(toasts, ShadowToast.shownToastCount());
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        idle(0);
        assertEquals("Загрузка успешно завершена", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theMenuAndARowOpenTheOtherScreens() {
        Program.addSong(app, 1, 0);
        Activity list = open();

        // The menu items open the favourites and downloads screens of the same program.
        shadowOf(list).clickMenuItem(R.id.menu_fav);
        assertEquals(program.fav.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        shadowOf(list).clickMenuItem(R.id.menu_down);
        assertEquals(program.downloads.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());

        Program.addSong(app, 2, 0);
        // The top item re-reads the table, picking up song 2 added after opening, and toasts that
        // the top was refreshed.
        shadowOf(list).clickMenuItem(R.id.menu_top);
        ListView listView = list.findViewById(R.id.listView);
        assertEquals(2, listView.getAdapter().getCount());
        assertEquals("ТОП обновлен", ShadowToast.getTextOfLatestToast());

        // A tap on position 1 starts the player with id 1 and the whole two-song list.
        listView.performItemClick(null, 1, 1);
        Intent play = shadowOf(list).getNextStartedActivity();
        assertEquals(program.player.getName(), play.getComponent().getClassName());
        assertEquals(1, play.getIntExtra("id", -1));
        assertEquals(2, ((ArrayList<?>) play.getSerializableExtra("song")).size());
    }

    @Test
    public void backClosesTheListOnlyWhenPressedTwiceWithinTwoSeconds() throws InterruptedException {
        Activity list = open();

        // The first back only toasts; a second one closes the screen only within two seconds of
        // it.
        list.onBackPressed();
        assertEquals("Нажмитие еще раз для выхода", ShadowToast.getTextOfLatestToast());
        assertFalse(list.isFinishing());
        Thread.sleep(2100); // the screen times the presses by the wall clock
        // Coming more than two seconds later, this counts as a new first press, so the third
        // press, right after it, closes the screen.
        list.onBackPressed();
        assertFalse(list.isFinishing());
        list.onBackPressed();
        assertTrue(list.isFinishing());
    }
}
