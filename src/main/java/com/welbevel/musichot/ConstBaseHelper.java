package com.welbevel.musichot;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Database helper for the songs table. Manages database creation and version management.
 */
public class ConstBaseHelper extends SQLiteOpenHelper {

    // Найти определение класса в системе классов и получить его наименование
    public static final String LOG_TAG = ConstBaseHelper.class.getSimpleName();

    // Имя файла
    private static final String DATABASE_NAME = "hotel.db";

    // Версия базы данных. При изменении схемы увеличить на единицу
    private static final int DATABASE_VERSION = 1;

    /**
     * Конструктор ConstBaseHelper
     *
     * @param context Context контекст приложения
     */
    public ConstBaseHelper(Context context) {
        // The null CursorFactory means the default cursor is used. DATABASE_VERSION decides when
        // onUpgrade runs, so raising it triggers the drop-and-recreate below.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Вызывается при первом создании базы данных.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Создаем команду CREATE, которая используется для создания таблицы в базе данных
        String SQL_CREATE_GUESTS_TABLE = "CREATE TABLE " + ConstBase.NameColumnEntry.TABLE_NAME
                + " ("
                + ConstBase.NameColumnEntry._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "   // Номер строки
                + ConstBase.NameColumnEntry.COLUMN_ID_SONG + " INTEGER NOT NULL DEFAULT 1, "     // Номер любимой песни
                + ConstBase.NameColumnEntry.COLUMN_NAME_ARTIST + " TEXT NOT NULL, "         // Имя исполнителя
                + ConstBase.NameColumnEntry.COLUMN_NAME_MP3 + " TEXT NOT NULL, "             // Наименование трека
                + ConstBase.NameColumnEntry.COLUMN_URL + " TEXT NOT NULL, "       // URL до трека
                + ConstBase.NameColumnEntry.COLUMN_FAV + " INTEGER NOT NULL DEFAULT 0);";   // Любимый трек или нет

        // выполняем приготовленный SQL скрипт создания таблицы
        db.execSQL(SQL_CREATE_GUESTS_TABLE);
    }

    /**
     * Вызывается при обновлении базы данных
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Пытаемся обновиться с версии oldVersion на версию newVersion
        Log.w("SQLite", "Обновляемся с версии " + oldVersion + " на версию " + newVersion);

        // An upgrade drops the table and every stored row along with it. Nothing is migrated, so
        // any version change loses all saved songs.
        db.execSQL("DROP TABLE IF EXISTS " + ConstBase.NameColumnEntry.TABLE_NAME);

// И всегда вызываем onCreate(db) для создания обновляемой версии базы данных
        onCreate(db);
    }
}
