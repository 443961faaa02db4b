package com.welbevel.musichot;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Static helpers over the songs table, which is named by ConstBase.NameColumnEntry and created by
 * ConstBaseHelper.
 */
public class BdWelbevel {
    /**
     * Returns every row of the table as one map per row, with the keys id_song, nameArtist,
     * nameMp3, urlMp3 and fav. An empty table gives an empty list, never null. Every value is read
     * as text, so fav comes back as "0" or "1".
     */
    public static ArrayList<HashMap<String,String>> readArraySongs(Context context) { // Read All data
        SQLiteDatabase db = new ConstBaseHelper(context).getReadableDatabase();
        ArrayList<HashMap<String,String>> arrayData = new ArrayList<>();

// Задаем условие для выборки - список столбцов
        String[] projection = { ConstBase.NameColumnEntry._ID
                , ConstBase.NameColumnEntry.COLUMN_ID_SONG
                , ConstBase.NameColumnEntry.COLUMN_NAME_ARTIST
                , ConstBase.NameColumnEntry.COLUMN_NAME_MP3
                , ConstBase.NameColumnEntry.COLUMN_URL
                , ConstBase.NameColumnEntry.COLUMN_FAV
        };

// Делаем запрос
        Cursor cursor = db.query(
                ConstBase.NameColumnEntry.TABLE_NAME,   // таблица
                projection,            // столбцы
                null,                  // столбцы для условия WHERE
                null,               // значения для условия WHERE
                null,                  // Don't group the rows
                null,                  // Don't filter by row groups
                null);

        // The finally block closes the cursor and the database even if a read throws.
        try {
            // Узнаем индекс каждого столбца
            // getColumnIndex returns -1 for a column that is not in the projection, so each name
            // here must also appear in the projection above.
            int idColumnIDSong = cursor.getColumnIndex(ConstBase.NameColumnEntry.COLUMN_ID_SONG);
            int nameArtistColumnIndex = cursor.getColumnIndex(ConstBase.NameColumnEntry.COLUMN_NAME_ARTIST);
            int nameMp3ColumnIndex = cursor.getColumnIndex(ConstBase.NameColumnEntry.COLUMN_NAME_MP3);
            int urlMp3ColumnIndex = cursor.getColumnIndex(ConstBase.NameColumnEntry.COLUMN_URL);
            int favColumnIndex = cursor.getColumnIndex(ConstBase.NameColumnEntry.COLUMN_FAV);
            // Проходим через все ряды
            while (cursor.moveToNext()) {
                // A new map is made for each row, because the list keeps a reference to it and
                // reusing one map would leave every entry showing the last row.
                HashMap<String, String> get_song = new HashMap<>();
                String currentIdSong = cursor.getString(idColumnIDSong);
                get_song.put("id_song", currentIdSong);

                String currentNameArtist = cursor.getString(nameArtistColumnIndex);
                get_song.put("nameArtist", currentNameArtist);

                String currentNameMp3 = cursor.getString(nameMp3ColumnIndex);
                get_song.put("nameMp3", currentNameMp3);

                String currentUrlMp3 = cursor.getString(urlMp3ColumnIndex);
                get_song.put("urlMp3", currentUrlMp3);

                String currentFav = cursor.getString(favColumnIndex);
                get_song.put("fav", currentFav);

                arrayData.add(get_song);
            }

        } finally {
            // Всегда закрываем курсор после чтения
            cursor.close();
            db.close();
        }
        return arrayData;
    }
}
