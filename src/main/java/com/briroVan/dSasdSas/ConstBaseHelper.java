package com.briroVan.dSasdSas;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Owns the schema of the song table; opening a database through it creates or upgrades that table
 * on demand.
 */
public class ConstBaseHelper extends SQLiteOpenHelper {
    // Tag for the Log
    public static final String LOG_TAG = ConstBaseHelper.class.getSimpleName();

    // Имя файла базы данных
    private static final String DATABASE_NAME = "hotel.db";

    // Начальная (первоначальная) версия Базы данных, увеличить для обновления
    private static final int DATABASE_VERSION = 1;

    /*
     * Создаёт помощник для работы с базой данных Sqlite
     * @param context передать контект для использования в locating пути к базе данных
     */
    public ConstBaseHelper (Context context) {
        // No cursor factory is passed, so the default cursors are used.
        super( context, DATABASE_NAME, null, DATABASE_VERSION );
    }

    /**
     * Runs only when the database file does not exist yet; later schema changes need a higher
     * DATABASE_VERSION to reach onUpgrade.
     */
    @Override
    public void onCreate( SQLiteDatabase db ) {
        // The column names come from the contract class, so reads and this schema stay in step as
        // long as both use those constants.
        String SQL_CREATE_GUESTS_TABLE = "CREATE TABLE "
                + ConstBasedSas.NameColumnEntry.TABLE_NAME + " ("
                + ConstBasedSas.NameColumnEntry._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + ConstBasedSas.NameColumnEntry.COLUMN_ID_SONG + " INTEGER NOT NULL DEFAULT 1, "
                + ConstBasedSas.NameColumnEntry.COLUMN_NAME_ARTIST + " TEXT NOT NULL, "
                + ConstBasedSas.NameColumnEntry.COLUMN_NAME_MP3 + " TEXT NOT NULL, "
                + ConstBasedSas.NameColumnEntry.COLUMN_URL + " TEXT NOT NULL, "
                + ConstBasedSas.NameColumnEntry.COLUMN_FAV + " INTEGER NOT NULL DEFAULT 0);";

        //Выполнить Sql команду для создания новой таблицы
        db.execSQL( SQL_CREATE_GUESTS_TABLE );
    }

    /**
     * Called when DATABASE_VERSION is above the version stored in the file.
     */
    @Override
    public void onUpgrade( SQLiteDatabase db, int oldVersion, int newVersion ) {
        //Если вы меняете базу данных потом вам надо выполнить логику для миграции из старой таблицы в новую
        // Очень простое решение например тут миграции нет(нет значения) есть удаление таб а затем построение новой
        Log.w( "SQLite", "Обновляемся с версии " + oldVersion + " на версию " + newVersion );

        // Dropping the table deletes every stored row, favourites included; nothing is carried
        // over to the new schema.
        db.execSQL( "DROP TABLE IF EXISTS " + ConstBasedSas.NameColumnEntry.TABLE_NAME );
        // Rebuilds the table empty with the current schema.
        onCreate( db );
    }
}
