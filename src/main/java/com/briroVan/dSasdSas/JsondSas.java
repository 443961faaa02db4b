/*
 * Fetches a JSON array of songs over HTTP with OkHttp on a background thread. Then, on the main
 * thread, it inserts each song whose id is not yet in the "guests" table, with its favourite flag
 * cleared. onPreExecute builds a progress dialog, doInBackground stores the response in
 * json_answer, and onPostExecute parses that field and writes the rows. searchDubl opens its own
 * database connection for every check.
 */
package com.briroVan.dSasdSas;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.widget.Toast;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*==========JSON ПАРСИМ ИЗ ИНТЕРНЕТА ==========*/
public class JsondSas extends AsyncTask<Void, Void, String> {

    final String URLMP3LIST= "http://top-list.example/music.json";
    Context context;
    public ProgressDialog mProgressDialog;
    String json_answer;

    public JsondSas(Context gac) {
        this.context = gac;
    }

    /**
     * A blocking call that must run off the main thread. It returns null when execution throws
     * IOException, and onPostExecute treats that null as a failure.
     */
    public String GetHttpContent(String urlMp3List) {

        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(urlMp3List).build();
        String ans = null;
        try {
            ans = client.newCall(request).execute().body().string();
        } catch (IOException e) {
        }
        return ans;
    }

    /*==========PROGRESSDIALOG==========*/
    public void prepareProgressDialog(Context context) {
        mProgressDialog = new ProgressDialog(context);
        mProgressDialog.setMessage("Обновление топа...");
        mProgressDialog.setCancelable(false);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    }
    /*==========END PROGRESSDIALOG==========*/

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        prepareProgressDialog(context);
    }

    protected String doInBackground(Void... params) {

        try {
            // The response is also stored in json_answer, which onPostExecute reads instead of its
            // argument.
            json_answer = GetHttpContent(URLMP3LIST);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json_answer;
    }

    protected void onPostExecute(String str) {
        super.onPostExecute(str);

        // A null response, or a body containing the text "404 Not Found", counts as failure: the
        // dialog is hidden, a toast is shown, and the database is left untouched.
        if (json_answer == null || json_answer.contains("404 Not Found")) {
            mProgressDialog.hide();
            Toast.makeText(context.getApplicationContext(),
                    "Не получается загрузить топ :-(", Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            //Создаём новый JSONArray и индексируем его нашим JSON-ом
            JSONArray data = new JSONArray(json_answer);

            // Each element needs the keys id, nameArtist, nameMp3 and urlMp3. A missing key makes
            // getInt or getString throw JSONException, which ends the loop and keeps the rows
            // already inserted.
            for (int i = 0; i < data.length(); i++) {
                JSONObject jsonObject = data.getJSONObject(i);

                //Присваиваем значения переменным
                final int id_song = jsonObject.getInt("id");
                String nameArtist = jsonObject.getString("nameArtist");
                String nameMp3 = jsonObject.getString("nameMp3");
                String urlMp3 = jsonObject.getString("urlMp3");

                //Пишем из переменных в строку БД
                ConstBaseHelper mDhelper = new ConstBaseHelper(context);
                //Открываем подключение
                final SQLiteDatabase db = mDhelper.getWritableDatabase();
                // Songs whose id_song already exists are skipped, so existing rows keep their fav
                // flag across refreshes.
                final ContentValues values = new ContentValues();

                //Проверяем на дубли
                if (!searchDubl(id_song)) {
                    values.put("id_song", id_song);
                    values.put("name_artist", nameArtist);
                    values.put("name_mp3", nameMp3);
                    values.put("url_mp3", urlMp3);
                    // New rows always start as non-favourites.
                    values.put("fav", ConstBasedSas.NameColumnEntry.FAV_NO);

                    long rowId = db.insert("guests", null, values);
                    // insert reports failure by returning -1 instead of throwing.
                    if (rowId == -1) {
                        Toast.makeText(context, "Ошибка при добавлении трека в базу",
                                Toast.LENGTH_SHORT).show();
                    }
                }
                // One connection is opened and closed per array element.
                db.close();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /*==========ПРОВЕРКА НА ДУБЛЬ В БАЗЕ==========*/
    public boolean searchDubl(int idSong) {

        ConstBaseHelper mDhelper = new ConstBaseHelper(context);
        //Открываем подключение
        final SQLiteDatabase db = mDhelper.getWritableDatabase();

        boolean ch = false;

        Cursor cursor = db.query("guests",
                new String[]{"id_song", "name_artist", "name_mp3", "url_mp3", "fav"},
                "id_song = " + idSong, null,
                null, null, null, null);

        // Any row with a matching id_song counts as a duplicate; only the row count matters, not
        // the selected columns.
        if (cursor.getCount() > 0) {
            ch = true;
        }
        cursor.close();
        db.close();

        return ch;
    }
    /*==========END ПРОВЕРКА НА ДУБЛЬ В БАЗЕ==========*/

}
/*==========END JSON ПАРСИМ ИЗ ИНТЕРНЕТА ==========*/
