/*
 * Shows the user's favourite tracks as a list, built by keeping only the song rows from
 * BdWelbevel.readArraySongs whose "fav" value equals FAV_YES. Each row has two buttons: one sets
 * the track back to FAV_NO in the "guests" table and rebuilds the list, and the other queues the
 * track URL with the system DownloadManager after a storage-write permission check on Android 6.0
 * and later. Tapping a row opens PlayWelbevel with the filtered list and the tapped position. The
 * id of the last queued download is kept in mId. The receiver, registered only between onResume
 * and onPause, shows a toast only when that download completes.
 */
package com.welbevel.musichot;

import android.Manifest;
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
     * Handles DownloadManager completion broadcasts; only active while registered in onResume.
     */
    private BroadcastReceiver downloadReceiver;
    /**
     * Id returned by the most recent enqueue; each new download overwrites it, so only the latest
     * one's completion is announced.
     */
    private long mId;
    /**
     * Written for each row in viewFavorit, so afterwards it holds the flag of the last row read.
     */
    private int favorite;

    public FavWelbevel() {
        this.downloadReceiver = new BroadcastReceiver() {
            @Override
        public void onReceive(Context context, Intent intent) {
            // Completions of downloads queued elsewhere, or earlier here, carry other ids and fail
            // the comparison below.
            long reference = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L);
            if (FavWelbevel.this.mId == reference) {
                Toast.makeText(FavWelbevel.this.getApplicationContext(), "Загрузка успешно завершена", Toast.LENGTH_LONG).show();
            }

        }
    };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Setting ContentView
        setContentView(R.layout.top);
        //Setting the actionbar to the design.
        //We need to find the Toolbar and then set it as the Actionbar.
        Toolbar mActionBarToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mActionBarToolbar);
        mActionBarToolbar.setNavigationIcon(R.drawable.arrow_back);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        mActionBarToolbar.setTitle("Избранное");

        mActionBarToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // onResume runs right after onCreate and calls viewFavorit again, so the list is built
        // twice on first start.
        viewFavorit();

    }

    public void viewFavorit() {
        ListView listView =  findViewById(R.id.listView);
        // Each map must carry "id_song", "nameArtist", "nameMp3", "urlMp3" and "fav".
        ArrayList<HashMap<String, String>> arrayList = BdWelbevel.readArraySongs(this);
        ArrayList<HashMap<String, String>> arrayListFav = new ArrayList<HashMap<String, String>>();

        for (int i = 0; i < arrayList.size(); i++) {
            HashMap<String, String> hashMap1 = arrayList.get(i);
            // parseInt throws NumberFormatException if "fav" is missing or not numeric, so every
            // row needs an integer flag.
            favorite = Integer.parseInt(hashMap1.get("fav"));
            if(favorite == ConstBase.NameColumnEntry.FAV_YES){
            // Copies only the fields the list and the player use; "fav" is left out because every
            // entry here is a favourite.
            HashMap<String, String> mapFav = new HashMap<>();
            mapFav.put("id_song", hashMap1.get("id_song"));
            mapFav.put("nameArtist", hashMap1.get("nameArtist"));
            mapFav.put("nameMp3", hashMap1.get("nameMp3"));
            mapFav.put("urlMp3", hashMap1.get("urlMp3"));
            arrayListFav.add(mapFav);
            }
        }

        // The dialog cannot be dismissed with Back and closes the activity on OK. The adapter
        // below is still attached to the empty list in the meantime.
        if (arrayListFav.isEmpty()) {
            new AlertDialog.Builder(this)
                    .setTitle("Внимание")
                    .setCancelable(false)
                    .setMessage("А у Вас в избранном пока пусто :-(")
                    .setPositiveButton("ОК", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    }).show();
        }


        // create SimpleAdapter
        SimpleAdapter simpleAdapter =  new SimpleAdapter(getApplicationContext(), arrayListFav,  R.layout.list_item,
                new String[] {"nameArtist", "nameMp3"}, new int[] {R.id.textview_title, R.id.textview_description}) {

            // Inflates list_item_fav instead of the list_item passed to the constructor and never
            // calls the superclass, so the key-to-view mapping above is not applied and the text
            // is set by hand.
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                final HashMap<String, String> hashMap;
                ViewHolder holder;
                hashMap = arrayListFav.get(position);
                // Recycled rows reuse the holder stored in their tag, which avoids four
                // findViewById calls on each bind.
                if (convertView == null) {
                    holder = new ViewHolder();
                    LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
                    convertView = inflater.inflate(R.layout.list_item_fav, parent, false);
                    holder.nameArtist= convertView.findViewById(R.id.textview_title);
                    holder.nameMp3 = convertView.findViewById(R.id.textview_description);
                    holder.del_fav=convertView.findViewById(R.id.del_icon);
                    holder.down =convertView.findViewById(R.id.download_icon);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder)convertView.getTag();
                }
                // For example, id_song "7" and artist "Queen" display as "7. Queen".
                holder.nameArtist.setText(hashMap.get("id_song") + ". " + hashMap.get("nameArtist"));
                holder.nameMp3.setText(hashMap.get("nameMp3"));

                // Created on each bind and captured by the listeners below. Because rows are
                // recycled, each bind replaces both listeners so they act on the map for the
                // current position.
                final ConstBaseHelper mDhelper = new ConstBaseHelper(FavWelbevel.this);
                final ContentValues values = new ContentValues();
                holder.del_fav.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only clears the flag on rows whose id_song matches; the track itself
                        // stays in the table.
                        values.put("fav", ConstBase.NameColumnEntry.FAV_NO);
                        SQLiteDatabase db = mDhelper.getWritableDatabase();
                        db.update("guests", values, "id_song = ?", new String[]{hashMap.get("id_song")});
                        db.close();
                        Toast.makeText(getApplicationContext(), "Трек \"" + hashMap.get("nameMp3") + "\" удален из избранного", Toast.LENGTH_SHORT).show();
                        // Reloads from the database so the track disappears from the list; if it
                        // was the last one, the empty-list dialog appears.
                        viewFavorit();
                    }
                });
                holder.down.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Runtime permission exists only from API 23; on older versions the
                        // manifest grant is enough and the download starts at once.
                        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)) {
                            if (isPermissionGranted(
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                Toast.makeText(getApplicationContext(), "Начали закачку \""+ hashMap.get("nameArtist") + " - "  + hashMap.get("nameMp3") + "\"", Toast.LENGTH_SHORT).show();
                                downloadSong(hashMap.get("urlMp3"), hashMap);
                            } else {
                                // Code 1 is handled in onRequestPermissionsResult. This tap does
                                // not start a download, so the user has to tap again after
                                // granting.
                                requestPermission(
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE, 1);
                            }
                        } else {
                            Toast.makeText(getApplicationContext(), "Начали закачку \""+ hashMap.get("nameArtist") + " - "  + hashMap.get("nameMp3") + "\"", Toast.LENGTH_SHORT).show();
                            downloadSong(hashMap.get("urlMp3"), hashMap);
                        }

                    }
                });

                return convertView;
            }

        };
            listView.setAdapter(simpleAdapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                try {
                    Intent intent = new Intent();
                    intent.setClass(getApplicationContext(), PlayWelbevel.class);
                    // The position indexes arrayListFav, the same list sent as "song", so the
                    // player works on the filtered list and not on all songs.
                    intent.putExtra("id", position);
                    intent.putExtra("song", arrayListFav);
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilds the list whenever the screen returns, so flag changes made on other screens
        // appear here.
        viewFavorit();
        IntentFilter intentFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // Paired with unregisterReceiver in onPause; a download that finishes while the screen is
        // hidden produces no toast.
        registerReceiver(downloadReceiver, intentFilter);
    }
    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(downloadReceiver);
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        finish();
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // 1 is the only request code this activity uses; other codes go to the superclass.
        if (requestCode == 1) {
// Permission granted
            if (grantResults.length > 0 && grantResults[0]==PackageManager.PERMISSION_GRANTED) {
                showDialog("Поздравляем!", "Разрешение на сохранение получено, можете скачивать треки");
            } else {
                showDialog("Ошибка", "Для сохранения музыки на телефоне необходимо дать разрешение");
            }

        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public boolean isPermissionGranted( String permission) {
        int permissionCheck = ActivityCompat.checkSelfPermission(this, permission);
        return permissionCheck== PackageManager.PERMISSION_GRANTED;
    }

    public void requestPermission( String permission, int requestCode) {
        // The answer arrives later in onRequestPermissionsResult, not as a return value.
        ActivityCompat.requestPermissions(this,  new String[]{permission}, requestCode);
    }

    public void showDialog(String title, String message) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setCancelable(false)
                .setMessage(message)
                .setPositiveButton("OK", null)
                .show();
    }
    /**
     * Holds the four views of one list_item_fav row and is stored in the row's tag.
     */
    protected class ViewHolder {
        public TextView nameArtist;
        public TextView nameMp3;
        public ImageView del_fav;
        public ImageView down;
    }

    // Скачиваем mp3

    public void downloadSong(String url, HashMap<String, String> hashMap) {
        DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);

        Uri downloadUri = Uri.parse(url);
        DownloadManager.Request request = new DownloadManager.Request(downloadUri);
        // Example: artist "AC/DC" and title "Song" are saved as Downloads/topmp3/AC_DC - Song.mp3.
        // Roaming is not allowed, and a notification stays visible during the download and after
        // it completes.
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE)
                .setAllowedOverRoaming(false)
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                        .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "topmp3/" + fileNamePart(hashMap.get("nameArtist")) + " - " + fileNamePart(hashMap.get("nameMp3")) + ".mp3");

        // enqueue returns at once; the system service performs the download and later sends the
        // broadcast that downloadReceiver checks.
        mId = downloadManager.enqueue(request);
    }

    /**
     * Replaces both kinds of path separator so that artist or title text cannot create subfolders.
     * A null input is returned as is, and string concatenation then writes it as the text "null".
     */
    private static String fileNamePart(String name) {
        if (name == null) {
            return null;
        }
        return name.replace('/', '_').replace('\\', '_');
    }
}
