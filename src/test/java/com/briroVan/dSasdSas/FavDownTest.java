/*
 * Checks the favourites and downloads screens of both programs; the parameterised runner
 * constructs the class once per Program from Program.both. The favourites tests seed the songs
 * table through Program.addSong and drive the screen through its row icons, alert buttons and
 * permission callbacks. The downloads tests create empty files under Download/sasisamp3 on the
 * emulated external storage and check which of them become rows. Dialog buttons are pressed on the
 * latest AlertDialog, and the main looper is idled so the resulting callbacks run before
 * assertions.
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
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(ParameterizedRobolectricTestRunner.class)
public class FavDownTest {
    /**
     * name = {0} labels each run with Program.toString, the program's name.
     */
    @Parameters(name = "{0}")
    public static List<Object[]> programs() {
        return Program.both();
    }

    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private final Program program;
    private Application app;
    private File folder;

    public FavDownTest(Program program) {
        this.program = program;
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The folder the downloads screen reads; song() creates files under it.
        folder = new File(Environment.getExternalStorageDirectory(), "Download/sasisamp3");
    }

    private static ListAdapter rows(Activity screen) {
        return ((ListView) screen.findViewById(R.id.listView)).getAdapter();
    }

    /**
     * Idling after the press lets work the click posts to the main looper finish before the caller
     * asserts.
     */
    private static void click(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A click on position 0 must start the program's player with id 0 and the whole list; count is
     * the number of songs expected in the song extra.
     */
    private static void startsPlayer(Activity screen, Program program, int count) {
        ((ListView) screen.findViewById(R.id.listView)).performItemClick(null, 0, 0);
        Intent play = shadowOf(screen).getNextStartedActivity();
        assertEquals(program.player.getName(), play.getComponent().getClassName());
        assertEquals(0, play.getIntExtra("id", -1));
        assertEquals(count, ((ArrayList<?>) play.getSerializableExtra("song")).size());
    }

    /**
     * Creates an empty file and any missing parent folders; createNewFile fails the test if the
     * file already exists, so each path can be used once per test.
     */
    private File song(String path) throws Exception {
        File file = new File(folder, path);
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        return file;
    }

    @Test
    public void favouritesListOnlyFavouritesAndRemoveThemUntilTheEmptyDialogClosesTheScreen() {
        Program.addSong(app, 1, 1);
        Program.addSong(app, 2, 0);
        Program.addSong(app, 3, 1);
        Activity fav = Robolectric.buildActivity(program.fav).setup().get();
        ListView listView = fav.findViewById(R.id.listView);

        // Only songs 1 and 3 have fav set, so two of the three rows are shown.
        assertEquals(2, rows(fav).getCount());
        // Building a row must not leave a database open: the count before and after getView has to
        // match.
        int databases = Program.openDatabases();
        View first = rows(fav).getView(0, null, listView);
        assertEquals(databases, Program.openDatabases());
        assertEquals("1. Artist1", Program.text(first, R.id.textview_title));
        assertEquals("Title1", Program.text(first, R.id.textview_description));
        assertEquals("3. Artist3", Program.text(rows(fav).getView(1, null, listView), R.id.textview_title));
        startsPlayer(fav, program, 2);

        first.findViewById(R.id.del_icon).performClick();
        // Song 1 stays in the table with fav cleared rather than being deleted.
        assertEquals("0", BdSasisadSas.readArraySongs(app).get(0).get("fav"));
        assertEquals("Трек \"Title1\" удален из избранного", ShadowToast.getTextOfLatestToast());
        assertEquals(1, rows(fav).getCount());
        assertEquals("3. Artist3", Program.text(rows(fav).getView(0, null, listView), R.id.textview_title));

        rows(fav).getView(0, null, listView).findViewById(R.id.del_icon).performClick();
        // Removing the last favourite shows the empty dialog, and its positive button finishes the
        // screen.
        assertEquals("А у Вас в избранном пока пусто :-(", Program.dialogText(android.R.id.message));
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(fav.isFinishing());
    }

    @Test
    public void aFavouriteIsDownloadedIntoTopmp3OnceStorageIsGranted() {
        Program.addSong(app, 1, 1);
        Activity fav = Robolectric.buildActivity(program.fav).setup().get();
        ListView listView = fav.findViewById(R.id.listView);
        View row = rows(fav).getView(0, null, listView);

        row.findViewById(R.id.download_icon).performClick();
        // Without storage permission the download icon requests it with code 1; a denial shows a
        // dialog titled as an error and a grant one titled as a success.
        assertEquals(1, shadowOf(fav).getLastRequestedPermission().requestCode);
        fav.onRequestPermissionsResult(1, STORAGE, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Ошибка", Program.dialogText(android.support.v7.appcompat.R.id.alertTitle));
        fav.onRequestPermissionsResult(1, STORAGE, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("Поздравляем!", Program.dialogText(android.support.v7.appcompat.R.id.alertTitle));

        // Once permission is granted, the tap enqueues the track into Download/topmp3 as Artist1 -
        // Title1.mp3, not into the sasisamp3 folder the top list uses.
        shadowOf(app).grantPermissions(STORAGE);
        row.findViewById(R.id.download_icon).performClick();
        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        long id = Program.enqueuedId(downloads);
        assertTrue(shadowOf(shadowOf(downloads).getRequest(id)).getDestination().getPath()
                .endsWith("/Download/topmp3/Artist1 - Title1.mp3"));

        // A completion broadcast with the enqueued id makes the screen toast success once the
        // looper runs its receiver.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Загрузка успешно завершена", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadsListTheMp3FilesAndDeleteTheTrackOfTheRowShown() throws Exception {
        shadowOf(app).grantPermissions(STORAGE);
        // Only the two visible .mp3 files count: the one in a subfolder is found, while the one in
        // a hidden folder and the .txt file are left out.
        File one = song("Artist1 - Title1.mp3");
        File two = song("more/Artist2 - Title2.mp3");
        song(".hidden/Artist3 - Title3.mp3");
        song("notes.txt");
        Activity downloads = Robolectric.buildActivity(program.downloads).setup().get();
        ListView listView = downloads.findViewById(R.id.listView);

        assertEquals(2, rows(downloads).getCount());
        View first = rows(downloads).getView(0, null, listView);
        String firstArtist = Program.text(first, R.id.textview_title);
        // Passing first as convertView reuses it, so recycled is the same view now bound to row 1;
        // the file order is not fixed, so the test finds which artist row 1 shows.
        View recycled = rows(downloads).getView(1, first, listView);
        String artist = Program.text(recycled, R.id.textview_title);
        String title = Program.text(recycled, R.id.textview_description);
        assertEquals(new HashSet<>(Arrays.asList("Artist1", "Artist2")), new HashSet<>(Arrays.asList(firstArtist, artist)));
        // Each file name splits at " - " into artist and title, so Artist2 pairs with Title2.
        assertEquals(artist.replace("Artist", "Title"), title);
        File shown = artist.equals("Artist1") ? one : two;
        startsPlayer(downloads, program, 2);

        recycled.findViewById(R.id.del_icon).performClick();
        assertEquals("Вы действительно хотите удалить " + artist + " - " + title, Program.dialogText(android.R.id.message));
        // The negative button cancels, so the shown file must still exist.
        click(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(shown.exists());

        recycled.findViewById(R.id.del_icon).performClick();
        // The positive button deletes the file of that row and the list shrinks to the other file.
        click(DialogInterface.BUTTON_POSITIVE);
        assertFalse(shown.exists());
        assertEquals(1, rows(downloads).getCount());
        assertEquals("Трек \"" + title + "\" удален с устройства", ShadowToast.getTextOfLatestToast());
        assertEquals(firstArtist, Program.text(rows(downloads).getView(0, null, listView), R.id.textview_title));
    }

    @Test
    public void aFileNameWithoutADashIsListedAsATitleWithoutArtist() throws Exception {
        shadowOf(app).grantPermissions(STORAGE);
        song("Title1.mp3");
        Activity downloads = Robolectric.buildActivity(program.downloads).setup().get();
        View row = rows(downloads).getView(0, null, (ListView) downloads.findViewById(R.id.listView));
        // Without " - ", the screen must show an empty artist and the name without .mp3 as the
        // title.
        assertEquals("", Program.text(row, R.id.textview_title));
        assertEquals("Title1", Program.text(row, R.id.textview_description));
    }

    @Test
    public void anEmptyFolderClosesTheDownloadsAndAMissingOneOpensTheTop() throws Exception {
        shadowOf(app).grantPermissions(STORAGE);
        // With storage granted and no sasisamp3 folder at all, the dialog's positive button opens
        // the program's top list; when the folder exists but holds no .mp3, the same button only
        // finishes the screen.
        Activity missing = Robolectric.buildActivity(program.downloads).setup().get();
        assertEquals("А Вы пока ничего не скачали :-(", Program.dialogText(android.R.id.message));
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(program.list.getName(), shadowOf(missing).getNextStartedActivity().getComponent().getClassName());

        song("notes.txt");
        Activity empty = Robolectric.buildActivity(program.downloads).setup().get();
        assertEquals("А Вы пока ничего не скачали :-(", Program.dialogText(android.R.id.message));
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(empty.isFinishing());
    }

    @Test
    public void theDownloadsAskForStorageAndListOnlyOnceGranted() throws Exception {
        song("Artist1 - Title1.mp3");
        Activity downloads = Robolectric.buildActivity(program.downloads).setup().get();
        // Opening without the permission requests it with code 1; a denial toasts and leaves the
        // list without an adapter, and a grant fills it.
        assertEquals(1, shadowOf(downloads).getLastRequestedPermission().requestCode);

        downloads.onRequestPermissionsResult(1, STORAGE, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Доступ закрыт. Предоставьте разрешение", ShadowToast.getTextOfLatestToast());
        assertNull(rows(downloads));
        downloads.onRequestPermissionsResult(1, STORAGE, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(1, rows(downloads).getCount());
    }
}
