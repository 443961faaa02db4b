/*
 * Downloads a JSON array of tracks with OkHttp and adds each track not already stored to the
 * "guests" table, with fav set to FAV_NO. The HTTP call runs in doInBackground. Parsing and
 * database writes run in onPostExecute on the main thread. Rows whose id_song already exists are
 * skipped by searchDubl, so existing favourite flags survive a refresh.
 */
package com.welbevel.musichot;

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

public class Json extends AsyncTask<Void, Void, String> {
    public ProgressDialog mProgressDialog;
    Context context;

    public Json(Context context) {
        this.context = context;
    }

    String json_answer;
    final String URLMP3LIST = "http://tracks.example/muz-ak/Melodiinovogogoda/music.json";

    /**
     * Returns null if an IOException occurs, and the exception is dropped. A non-success HTTP
     * status still returns its body text.
     */
    public String GetHttpContent(String url) {
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(url).build();

        String s = null;
        try {
            s = client.newCall(request).execute().body().string();
        } catch (IOException e) {
        }
        return s;
    }

    public void prepareProgressDialog(Context context) {
        mProgressDialog = new ProgressDialog(context);
        mProgressDialog.setMessage("Обновление топа...");
        mProgressDialog.setCancelable(false);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        prepareProgressDialog(context);
    }

    @Override
    protected String doInBackground(Void... params) {
        try {
            json_answer = GetHttpContent(URLMP3LIST);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json_answer;
    }

    @Override
    protected void onPostExecute(String json) {
        super.onPostExecute(json);

        // Reads the field instead of the parameter; both hold the value returned by
        // doInBackground. A body containing "404 Not Found" is treated as a failure just like
        // null.
        if (json_answer == null || json_answer.contains("404 Not Found")) {
            mProgressDialog.hide();
            Toast.makeText(context.getApplicationContext(), "Не получается загрузить топ :-(", Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            // Expects an array of objects with "id", "nameArtist", "nameMp3" and "urlMp3". A
            // missing key throws JSONException, which ends the loop but keeps the rows already
            // inserted.
            JSONArray data = new JSONArray(json_answer);

            for (int i = 0; i < data.length(); i++) {
                JSONObject obj = data.getJSONObject(i);

                int id_song = obj.getInt("id");
                String nameArtist = obj.getString("nameArtist");
                String nameMp3 = obj.getString("nameMp3");
                String urlMp3 = obj.getString("urlMp3");

                // A new helper and connection are opened for each element and closed at the end of
                // that iteration, even when nothing is inserted.
                ConstBaseHelper mDhelper = new ConstBaseHelper(context);
                SQLiteDatabase db = mDhelper.getWritableDatabase();
                ContentValues values = new ContentValues();

                if(!searchDubl(id_song)) {
                    values.put("id_song", id_song);
                    values.put("name_artist", nameArtist);
                    values.put("name_mp3", nameMp3);
                    values.put("url_mp3", urlMp3);
                    values.put("fav", ConstBase.NameColumnEntry.FAV_NO);

                    long checkId = db.insert("guests", null, values);
                    // SQLiteDatabase.insert returns -1 when the row could not be written.
                    if (checkId == -1) {
                        Toast.makeText(context, "Ошибка при добавлении трека в базу", Toast.LENGTH_SHORT).show();
                    }
                }
                db.close();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Returns true when at least one row has this id_song. The int is put straight into the
     * selection, so it can only contribute digits and a minus sign.
     */
    public boolean searchDubl(int id)  {
        ConstBaseHelper mDhelper = new ConstBaseHelper(context);
        SQLiteDatabase db = mDhelper.getWritableDatabase();
        String[] FILL = { "id_song", "name_artist", "name_mp3",
                "url_mp3", "fav" };
        String selection = "id_song" + " = " + id;
        Cursor cursor = db.query("guests", FILL, selection, null, null, null, null, null);
        boolean ch = false;
        if (cursor.getCount() > 0) ch = true;
        cursor.close();
        db.close();
        return ch;
    }
}
