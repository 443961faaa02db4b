/*
 * Shows the favourite tracks as a list. It reads every stored song row, keeps those whose "fav"
 * value equals FAV_YES, and binds them to a ListView whose rows carry a remove button and a
 * download button. Removing a track writes FAV_NO into the "guests" table and rebuilds the list by
 * calling viewFavorit again. Downloads go through the system DownloadManager, with a storage
 * permission check on Android 6.0 and later. The enqueued download ID is kept so that the
 * completion receiver, registered in onResume and unregistered in onPause, reacts only to that
 * download.
 */
package com.briroVan.dSasdSas;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

public class FavWelbevel extends AppCompatActivity {

    /**
     * Holds only the ID of the most recent enqueue, so starting a second download overwrites it
     * and the completion toast fires just for the latest one.
     */
    private long mId; // переменная для хранения ID в DownloadManager

    /**
     * Scratch value that viewFavorit overwrites with each row's parsed "fav" flag.
     */
    private int favorite;
    /**
     * DownloadManager broadcasts completion for every download in the system; comparing
     * EXTRA_DOWNLOAD_ID (read as -1 when absent) with mId filters to this activity's last request.
     */
    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            //проверка ID загрузки
            long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            if (mId == downloadId) {
                Toast.makeText(getApplicationContext(), "Загрузка успешно завершена", Toast.LENGTH_LONG).show();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.top);

        //TOOLBAR
        Toolbar mActionBarToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mActionBarToolbar);
        mActionBarToolbar.setNavigationIcon(R.drawable.arrow_back);

        getSupportActionBar().setDisplayShowTitleEnabled(false);
        mActionBarToolbar.setTitle("Избранное");

        // The back arrow only finishes the activity.
        mActionBarToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FavWelbevel.this.finish();
            }
        });

        //Список в ListView из БД
        viewFavorit();

    }

    /*==========СПИСОК В TAB FAVORITE==========*/
    public void viewFavorit() {

        // Builds the screen from scratch on every call: it filters the full song list, creates a
        // new adapter and new listeners, and replaces whatever the ListView had before. It is
        // called from onCreate, onResume and after each removal.
        final ListView listView = findViewById(R.id.listView);
        ArrayList<HashMap<String, String>> arrayList = BdSasisadSas.readArraySongs(this);
        final ArrayList<HashMap<String, String>> arrayListFav = new ArrayList<>();

        for (int i = 0; i < arrayList.size(); i++) {

            HashMap<String, String> hashMap1 = arrayList.get(i); // читаем текущий
            // Integer.parseInt throws NumberFormatException if "fav" is missing or not numeric, so
            // every stored row must carry a numeric flag.
            favorite = Integer.parseInt(hashMap1.get("fav")); // читаем значение fav

            if (favorite == ConstBasedSas.NameColumnEntry.FAV_YES) { // если fav == 1, то читаем в массив
                // Copies only the four keys used by the adapter and the next screen; for example,
                // a row with fav 1 and id_song "7" becomes a map with id_song, nameArtist, nameMp3
                // and urlMp3.
                HashMap<String, String> mapFav = new HashMap<>();
                mapFav.put("id_song", hashMap1.get("id_song"));
                mapFav.put("nameArtist", hashMap1.get("nameArtist"));
                mapFav.put("nameMp3", hashMap1.get("nameMp3"));
                mapFav.put("urlMp3", hashMap1.get("urlMp3"));
                arrayListFav.add(mapFav);
            }
        }

        // With no favourites, a non-cancelable dialog offers only a button that closes the screen;
        // the adapter below is still set, over an empty list.
        if (arrayListFav.isEmpty()) {
            new AlertDialog.Builder(this)
                    .setTitle("Внимание")
                    .setCancelable(false)
                    .setMessage("А у Вас в избранном пока пусто :-(")
                    .setPositiveButton("ОК", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            FavWelbevel.this.finish();
                        }
                    }).show();
        }

        // getView is overridden without calling super, so the key-to-view binding given here is
        // not applied. Each row is inflated from list_item_fav and filled by hand.
        SimpleAdapter simpleAdapter = new SimpleAdapter(getApplicationContext(), arrayListFav, R.layout.list_item,
                new String[]{"nameArtist", "nameMp3"},
                new int[]{R.id.textview_title, R.id.textview_description}) {

            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {

                // Positions index arrayListFav, which the enclosing call captured, not the full
                // song table.
                final HashMap<String, String> hashMap = arrayListFav.get(position);

                FavWelbevel.ViewHolder holder;
                // View-holder recycling: child views are looked up once when a row is inflated,
                // stored in the tag, and reused when the ListView hands back a recycled row.
                if (convertView == null) {
                    holder = new FavWelbevel.ViewHolder();
                    convertView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.list_item_fav, parent, false);
                    holder.nameArtist = convertView.findViewById(R.id.textview_title);
                    holder.nameMp3 = convertView.findViewById(R.id.textview_description);
                    holder.del_fav = convertView.findViewById(R.id.del_icon);
                    holder.down = convertView.findViewById(R.id.download_icon);
                    convertView.setTag(holder);
                } else {
                    holder = (FavWelbevel.ViewHolder) convertView.getTag();
                }

                // считываем данные из списка и устанавливаем в текст адаптера
                holder.nameArtist.setText(hashMap.get("id_song") + ". " + hashMap.get("nameArtist"));
                // The title line above joins id_song and the artist, for example "7. Artist"; the
                // description line gets only the track name.
                holder.nameMp3.setText(hashMap.get("nameMp3"));

                // Удаляем song из "Избранного"
                final ConstBaseHelper mDhelper = new ConstBaseHelper(FavWelbevel.this);
                // The helper and ContentValues are created on each getView call and captured by
                // the click listener; nothing is written until the button is tapped.
                final ContentValues values = new ContentValues();

                holder.del_fav.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The song row stays in "guests"; only its favourite flag is cleared.
                        values.put("fav", ConstBasedSas.NameColumnEntry.FAV_NO);

                        SQLiteDatabase db = mDhelper.getWritableDatabase();
                        // Matches on id_song through a bound argument, so every row with that id
                        // has its flag reset.
                        db.update("guests", values, "id_song = ?", new String[]{hashMap.get("id_song")});
                        db.close();
                        Toast.makeText(getApplicationContext(),
                                "Трек \"" + hashMap.get("nameMp3") + "\" удален из избранного", Toast.LENGTH_SHORT)
                                .show();

                        // Rebuilds the whole list so that the removed track disappears;
                        // arrayListFav is not edited in place.
                        viewFavorit();
                    }
                });

                // Скачиваем song в "Избранном"
                holder.down.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // On API 23 and later the storage permission is checked at runtime. If it
                        // is missing, the request is sent and this tap starts no download, so the
                        // user must tap again after granting. Below API 23 the install-time grant
                        // is relied on.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (isPermissionGranted(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                Toast.makeText(getApplicationContext(),
                                        "Начали закачку \"" + hashMap.get("nameArtist") + " - " + hashMap.get("nameMp3") + "\"",
                                        Toast.LENGTH_SHORT).show();
                                downloadSong(hashMap.get("urlMp3"), hashMap);
                            } else {
                                // Request code 1 is the value that onRequestPermissionsResult
                                // checks.
                                requestPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, 1);
                            }
                        } else {
                            Toast.makeText(getApplicationContext(),
                                    "Начали закачку \"" + hashMap.get("nameArtist") + " - " + hashMap.get("nameMp3") + "\"",
                                    Toast.LENGTH_SHORT).show();
                            downloadSong(hashMap.get("urlMp3"), hashMap);
                        }

                    }
                });
                return convertView;
            }
        };
        listView.setAdapter(simpleAdapter);
        //CЛУШАЕМ СПИСОК

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // position indexes arrayListFav, and the whole filtered list travels as a Serializable
            // extra, since an ArrayList of HashMap is serializable. Any exception while starting
            // the activity is only printed.
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                try {
                    Intent intent = new Intent();
                    intent.setClass(getApplicationContext(), dSasdSasdSasdSas.class);
                    intent.putExtra("id", position);
                    intent.putExtra("song", arrayListFav);
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
    /*==========END СПИСОК В TAB FAVORITE==========*/

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilds the list on every resume so that it matches the current database contents.
        viewFavorit();
        IntentFilter intentFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // The receiver listens only while the activity is in the foreground, so a download that
        // finishes while the activity is paused shows no toast.
        registerReceiver(downloadReceiver, intentFilter);

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Must pair with the registerReceiver call in onResume; unregistering a receiver that is
        // not registered throws IllegalArgumentException.
        unregisterReceiver(downloadReceiver);
    }

    public void onDestroy() {
        super.onDestroy();
        this.finish();
    }

    /*==========ПРОВЕРКА РАЗРЕШЕНИЯ==========*/
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {

        // Only request code 1 is handled here. The result only shows a dialog and does not start
        // the download that triggered the request.
        if (requestCode == 1) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                showDialog("Поздравляем!", "Разрешение на сохранение получено, можете скачивать треки");
            } else {
                showDialog("Ошибка", "Для сохранения музыки на телефоне необходимо дать разрешение");
            }

        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public boolean isPermissionGranted(String permission) {
        // checkSelfPermission returns either PERMISSION_GRANTED or PERMISSION_DENIED.
        int permissionCheck = ActivityCompat.checkSelfPermission(this, permission);
        return permissionCheck == PackageManager.PERMISSION_GRANTED;
    }

    public void requestPermission(String permission, int requestCode) {
        // The user's answer arrives later, asynchronously, in onRequestPermissionsResult.
        ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
    }

    public void showDialog(String title, String message) {
        // Because it is non-cancelable, the dialog closes only through OK, whose null listener
        // just dismisses it.
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setCancelable(false)
                .setMessage(message)
                .setPositiveButton("OK", null)
                .show();
    }
    /*==========END ПРОВЕРКА РАЗРЕШЕНИЯ==========*/

    /*==========СКАЧИВАНИЕ ТРЕКОВ==========*/
    public void downloadSong(String url, HashMap<String, String> row) {
        DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        Uri uri = Uri.parse(url);
        DownloadManager.Request request = new DownloadManager.Request(uri);
        // Both Wi-Fi and mobile data are allowed, but roaming is not.
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
        request.setAllowedOverRoaming(false);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // Saves under Downloads/topmp3 as "Artist - Track.mp3". For example, artist "AC/DC" and
        // track "Back" give "topmp3/AC_DC - Back.mp3", and a null part is concatenated as the text
        // "null".
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "topmp3/" + fileNamePart(row.get("nameArtist")) + " - " + fileNamePart(row.get("nameMp3")) + ".mp3");
        // enqueue returns the new download's ID at once, and mId keeps it for the completion
        // receiver.
        mId = downloadManager.enqueue(request);
    }

    private static String fileNamePart(String part) {
        // A null part passes through unchanged.
        if (part == null) {
            return null;
        }
        // Both slash kinds become underscores, so each part stays within a single path segment.
        return part.replace('/', '_').replace('\\', '_');
    }
    /*==========END СКАЧИВАНИЕ ТРЕКОВ==========*/

    protected class ViewHolder {
        /**
         * Child views of one row, cached so that recycled rows skip findViewById.
         */
        public TextView nameArtist;
        public TextView nameMp3;
        public ImageView del_fav;
        public ImageView down;
    }
}
