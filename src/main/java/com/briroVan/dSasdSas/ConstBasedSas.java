package com.briroVan.dSasdSas;

import android.provider.BaseColumns;

/**
 * Contract class holding the table and column names shared by the helper and the readers.
 */
public final class ConstBasedSas {
    // Чтобы предотварить кого-то, кто случайно создает экземпляр
    // класса-контракта, даем ему пустой конструктор.
    private ConstBasedSas () {}

    /* Внутренний класс, который определяет содержимое таблицы */
    public static final class NameColumnEntry implements BaseColumns {
        /**
         * Changing any of these names changes the schema, so DATABASE_VERSION has to be raised too
         * or old files keep the old layout.
         */
        public final static String TABLE_NAME = "guests";

        /**
         * Repeats BaseColumns._ID so all column constants can be reached through this class.
         */
        public final static String _ID = BaseColumns._ID;

        public final static String COLUMN_ID_SONG = "id_song";
        public final static String COLUMN_NAME_ARTIST = "name_artist";
        public final static String COLUMN_NAME_MP3 = "name_mp3";
        public final static String COLUMN_URL = "url_mp3";
        public final static String COLUMN_FAV = "fav";

        /**
         * Possible values for the fav.
         */
        public static final int FAV_NO = 0;
        /**
         * fav is stored as an INTEGER, and the schema defaults it to FAV_NO.
         */
        public static final int FAV_YES = 1;
    }
}
