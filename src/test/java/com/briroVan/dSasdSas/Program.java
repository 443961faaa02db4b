package com.briroVan.dSasdSas;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;

/**
 * One of the two programs, by its classes; the R ids are the same numbers in both packages.
 */
public final class Program {
    /**
     * Shown as the parameterized test name through toString().
     */
    final String name;
    final Class<? extends Activity> list;
    final Class<? extends AsyncTask<Void, Void, String>> fetch;
    final Class<? extends Activity> fav;
    final Class<? extends Activity> downloads;
    final Class<? extends Activity> player;

    private Program(String name, Class<? extends Activity> list, Class<? extends AsyncTask<Void, Void, String>> fetch,
                    Class<? extends Activity> fav, Class<? extends Activity> downloads, Class<? extends Activity> player) {
        this.name = name;
        this.list = list;
        this.fetch = fetch;
        this.fav = fav;
        this.downloads = downloads;
        this.player = player;
    }

    public static List<Object[]> both() {
        // Each entry is one constructor argument array for the parameterized runner.
        return Arrays.asList(
                new Object[]{new Program("briroVan", ListWelbevel.class, JsondSas.class, FavWelbevel.class,
                        DSasisadSas.class, dSasdSasdSasdSas.class)},
                new Object[]{new Program("welbevel", com.welbevel.musichot.ListWelbevel.class,
                        com.welbevel.musichot.Json.class, com.welbevel.musichot.FavWelbevel.class,
                        com.welbevel.musichot.DWelbevel.class, com.welbevel.musichot.PlayWelbevel.class)});
    }

    @Override
    public String toString() {
        return name;
    }

    /** Stores track id as the fetch does: "Artist{id}", "Title{id}", a web address, and fav. */
    public static void addSong(Context context, int id, int fav) {
        ContentValues values = new ContentValues();
        values.put("id_song", id);
        values.put("name_artist", "Artist" + id);
        values.put("name_mp3", "Title" + id);
        values.put("url_mp3", "http://tracks.example/" + id + ".mp3");
        values.put("fav", fav);
        // The tests read rows back in insertion order, so the order of calls sets the row order.
        new ConstBaseHelper(context).getWritableDatabase().insert("guests", null, values);
    }

    /** The id of the download that was enqueued first. */
    public static long enqueuedId(DownloadManager downloads) {
        Cursor enqueued = downloads.query(new DownloadManager.Query());
        // Needs at least one enqueued download, or moveToFirst is false and getLong fails.
        enqueued.moveToFirst();
        return enqueued.getLong(enqueued.getColumnIndex(DownloadManager.COLUMN_ID));
    }

    /** How many databases are open now, by the framework's own count. */
    public static int openDatabases() {
        // getActiveDatabases is not public, so it is reached by reflection.
        List<?> open = ReflectionHelpers.callStaticMethod(SQLiteDatabase.class, "getActiveDatabases");
        return open.size();
    }

    public static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The text of the view with this id in the dialog shown last, or null when none is showing. */
    public static String dialogText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null both when no dialog was shown and when the latest one is dismissed.
        return dialog != null && dialog.isShowing() ? ((TextView) dialog.findViewById(id)).getText().toString() : null;
    }
}
