package com.briroVan.dSasdSas;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Reads the song table into plain string maps so list adapters can bind them by key without
 * holding a cursor open.
 */
public class BdSasisadSas {
    /**
     * Returns every row of the table in the order SQLite yields them, since no sort order is
     * given; an empty table gives an empty list, never null.
     */
    public static ArrayList<HashMap<String, String>> readArraySongs(Context context) {
        // Gets the database in the current database helper in read mode
        SQLiteDatabase db = new ConstBaseHelper(context).getReadableDatabase();
        // The list is filled in place and returned; callers get one new HashMap per row.
        ArrayList<HashMap<String, String>> arrayList = new ArrayList<HashMap<String, String>>();

        // Определите проекцию, которая определяет столбцы из базы данных, которую вы фактически собираетесь использовать после этого запроса.
        String[] projection = {ConstBasedSas.NameColumnEntry._ID, ConstBasedSas.NameColumnEntry.COLUMN_ID_SONG, ConstBasedSas.NameColumnEntry.COLUMN_NAME_ARTIST, ConstBasedSas.NameColumnEntry.COLUMN_NAME_MP3, ConstBasedSas.NameColumnEntry.COLUMN_URL, ConstBasedSas.NameColumnEntry.COLUMN_FAV};

        // Выполните запрос, управляемый строками, получаемыми через запрос.
        Cursor cursor = db.query(
                ConstBasedSas.NameColumnEntry.TABLE_NAME,   // Таблица для запроса
                projection,            // Колонки для запроса
                null,                  // Колонки для условия WHERE
                null,                  // Значения для условия WHERE
                null,                  // которым не нужно групировать строки
                null,                  // которым не нужно фильтровать строк по группам строк
                null);                   // которым не вводить порядок сортировки

        // The finally block closes the cursor and the database even if a read throws partway
        // through, so neither leaks.
        try {
            // Figure out the index of each column
            // getColumnIndex returns -1 for a column absent from the projection, so these names
            // must match the projection array above.
            int idColumnIDSong = cursor.getColumnIndex(ConstBasedSas.NameColumnEntry.COLUMN_ID_SONG);
            int nameArtistColumnIndex = cursor.getColumnIndex(ConstBasedSas.NameColumnEntry.COLUMN_NAME_ARTIST);
            int nameMp3ColumnIndex = cursor.getColumnIndex(ConstBasedSas.NameColumnEntry.COLUMN_NAME_MP3);
            int urlMp3ColumnIndex = cursor.getColumnIndex(ConstBasedSas.NameColumnEntry.COLUMN_URL);
            int favColumnIndex = cursor.getColumnIndex(ConstBasedSas.NameColumnEntry.COLUMN_FAV);


            // Перемещайтесь во всех возвращенных строках в курсоре
            // и читайте данные из каждой строки
            while (cursor.moveToNext()) {
                // Используйте это значение индекса, чтобы получить текущий атрибут
                // каждый текущий атрибут привел вас в этот индекс.
                HashMap<String, String> map = new HashMap<String, String>();
                // Добавляем значение в хэш массива
                // The integer song id is read as a string because every map value is a String;
                // SQLite converts it to text.
                String currentIdSong = cursor.getString(idColumnIDSong);
                // These map keys are the names adapters use to bind rows, so changing one breaks
                // every reader of the list.
                map.put("id_song", currentIdSong);
                String currentNameArtist = cursor.getString(nameArtistColumnIndex);
                map.put("nameArtist", currentNameArtist);
                String currentNameMp3 = cursor.getString(nameMp3ColumnIndex);
                map.put("nameMp3", currentNameMp3);
                String currentUrlMp3 = cursor.getString(urlMp3ColumnIndex);
                map.put("urlMp3", currentUrlMp3);
                String currentFav = cursor.getString(favColumnIndex);
                // fav comes back as the text "0" or "1", matching FAV_NO and FAV_YES.
                map.put("fav", currentFav);
                // Добавляем все значения в массив arrayList
                arrayList.add(map);
            }
        } finally {
            // Всегда закрывайте курсор, когда вы закончили его читать.
            // это освобождает все ресурсы и делает его недействительным.
            cursor.close();
            db.close();
        }

        return arrayList;
    }
}
