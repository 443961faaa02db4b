package com.welbevel.musichot;

import android.provider.BaseColumns;

/**
 * API Contract for the Hotel app.
 */
public final class ConstBase {
    // Чтобы предотвратить случайное использование ConstBase. // поставим пустой конструктор
    private ConstBase() {
    }

    /**
     * Column names for the table. ConstBaseHelper builds its CREATE statement from these, and
     * BdWelbevel reads by them, so a rename here changes both.
     */
    public static final class NameColumnEntry implements BaseColumns {
        // BaseColumns - предоставляет <String> _ID

        public final static String TABLE_NAME = "guests";

        /**
         * Уникальный ID номера.
         * <p>
         * Тип: INTEGER
         */
        public final static String _ID = BaseColumns._ID; // на случай если другой идентификатор

        /**
         * Номер любимой песни.
         * <p>
         * Тип: INTEGER
         */
        public final static String COLUMN_ID_SONG = "id_song";

        /**
         * Имя исполнителя.
         * <p>
         * Тип: TEXT
         */
        public final static String COLUMN_NAME_ARTIST = "name_artist";

        /**
         * Имя трека.
         * <p>
         * Тип: TEXT
         */
        public final static String COLUMN_NAME_MP3 = "name_mp3";

        /**
         * Url до трека.
         * <p>
         * Тип: TEXT
         */
        public final static String COLUMN_URL = "url_mp3";

        /**
         * Любимый трек.
         * <p>
         * Тип: INTEGER
         */
        public final static String COLUMN_FAV = "fav";

        /**
         * Values stored in COLUMN_FAV. The schema default of 0 matches FAV_NO.
         */
        public static final int FAV_NO = 0;
        public static final int FAV_YES = 1;
    }
}
