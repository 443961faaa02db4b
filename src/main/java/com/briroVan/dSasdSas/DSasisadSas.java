/*
 * Lists the MP3 files found under the Download/sasisamp3 folder of external storage, lets the user
 * delete one, and opens dSasdSasdSasdSas for a tapped row. onCreate sets up the toolbar, then
 * either calls updateDownSongs directly (before Android M, or when the storage permission is
 * already held) or requests the permission and leaves the call to onRequestPermissionsResult.
 * updateDownSongs gathers files through the recursive findSongs, turns each file name into a map
 * of artist, title and path, and binds that list to the ListView. Each delete calls
 * updateDownSongs again, so the list is always rebuilt from what is on disk.
 */
package com.briroVan.dSasdSas;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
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

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class DSasisadSas extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.top);
        // Top Toolbar
        Toolbar mActionBarToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mActionBarToolbar); // установка Toolbar для действий вместо собственной панели действий
        mActionBarToolbar.setNavigationIcon(R.drawable.arrow_back);
        // getSupportActionBar returns the toolbar installed by setSupportActionBar two lines
        // above, so setSupportActionBar must run first.
        getSupportActionBar().setDisplayShowTitleEnabled(false); // hide the default title in toolbar

        mActionBarToolbar.setTitle("Скачанные треки");

        // если пользователь нажимает кнопку возврата
        mActionBarToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // получение текущей версии Android
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Проверяем права доступа к памяти устройства
            if (isPermissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Do something, when permissions are already granted
                updateDownSongs();
            } else {
                // Request code 1 must match the code checked in onRequestPermissionsResult, or the
                // list is never loaded after the user grants access.
                requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 1);
            }
        } else {
            // Do something for lollipop and below version
            updateDownSongs();
        }
    }
    @Override
    public void onDestroy(){
        super.onDestroy();
        finish();
    }
    public void updateDownSongs(){
        ListView listView = findViewById(R.id.listView);

        // Only this folder is searched, but findSongs also walks into its visible subfolders.
        String path = Environment.getExternalStorageDirectory().toString() + "/Download/sasisamp3";
        File directory = new File(path);


        // if check to see if the directory exist
        if (directory.exists()) {
            // read  files from a folder into an array
            ArrayList<File> mySongs = findSongs(directory);
            // Declared final so the adapter and click listeners below can read it; every call to
            // updateDownSongs builds a fresh list and a fresh adapter around it.
            final ArrayList<HashMap<String, String>> arrayListDownSongs = new ArrayList<HashMap<String, String>>();

            // Each name is read as "artist - title.mp3" split on the first hyphen; a name with no
            // hyphen is read as a title with no artist.
            for (int i = 0; i < mySongs.size(); i++) {
                HashMap<String, String> map = new HashMap<String, String>();
                String fullName = mySongs.get(i).getName();
                String pathFile = mySongs.get(i).getAbsolutePath();
                // Example: "Band - Song.mp3" gives artist "Band" and title "Song"; "A-B-C.mp3"
                // gives artist "A" and title "B", dropping everything after the second hyphen;
                // "Song.mp3" gives an empty artist and title "Song".
                String[] parts = fullName.split("-");
                String nameArtist = parts.length > 1 ? parts[0].trim() : "";
                // replace removes every ".mp3" in the part, not only the ending.
                String nameMp3 = parts[parts.length > 1 ? 1 : 0].trim().replace(".mp3", "");

                map.put("nameArtist", nameArtist);
                map.put("nameMp3", nameMp3);
                map.put("urlMp3", pathFile);

                arrayListDownSongs.add(map);
            }
            // There is no return after the dialog, so an empty adapter is still attached below;
            // tapping OK closes the screen.
            if (arrayListDownSongs.isEmpty()) {
                new AlertDialog.Builder(this)
                        .setTitle("Внимание")
                        .setCancelable(false)
                        .setMessage("А Вы пока ничего не скачали :-(")
                        .setPositiveButton("ОК", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        }).show();
            }
            // Because getView is overridden, rows are inflated from list_item_down and filled by
            // hand, not by the adapter's own key-to-view binding.
            SimpleAdapter simpleAdapter = new SimpleAdapter(getApplicationContext(), arrayListDownSongs, R.layout.list_item,
                    new String[]{"nameArtist", "nameMp3"}, new int[]{R.id.textview_title, R.id.textview_description}) {
                @Override
                public View getView(final int position, View convertView, final ViewGroup parent) {
                    final HashMap<String, String> hashMap = arrayListDownSongs.get(position);
                    ViewHolder holder;
                    // A recycled row keeps its ViewHolder in its tag, so the findViewById lookups
                    // run only once per row view.
                    if (convertView == null) {
                        holder = new ViewHolder();
                        LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
                        convertView = inflater.inflate(R.layout.list_item_down, parent, false);
                        holder.nameArtist = convertView.findViewById(R.id.textview_title);
                        holder.nameMp3 = convertView.findViewById(R.id.textview_description);
                        holder.del_song = convertView.findViewById(R.id.del_icon);
                        convertView.setTag(holder);
                    } else {
                        holder = (ViewHolder) convertView.getTag();
                    }
                    // The listener is set again on every bind, because a recycled row may last
                    // have shown another position; hashMap is the entry for this position.
                    holder.del_song.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // Используется для вывода сообщения на экран
                            new AlertDialog.Builder(DSasisadSas.this)
                                    .setTitle("Внимание")
                                    .setCancelable(false)
                                    .setMessage("Вы действительно хотите удалить " + hashMap.get("nameArtist") + " - " + hashMap.get("nameMp3"))
                                    .setPositiveButton("Да, удалить", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // urlMp3 holds the absolute path taken from the File,
                                            // so this points at the same file that was listed.
                                            File file = new File(hashMap.get("urlMp3"));
                                            // If delete returns false, no message is shown, but
                                            // the list is still rebuilt on the next line.
                                            if (file.delete()) {
                                                //Сообщение об удалении на экран
                                                Toast.makeText(getApplicationContext(), "Трек \"" + hashMap.get("nameMp3") + "\" удален с устройства", Toast.LENGTH_SHORT).show();
                                            }

                                            // Reloads the folder and replaces the adapter, so the
                                            // deleted row disappears only if the file is really
                                            // gone.
                                            updateDownSongs();
                                        }
                                    })
                                    .setNegativeButton("Нет, передумал", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    }).show();


                        }
                    });
                    holder.nameArtist.setText((hashMap.get("nameArtist")));
                    holder.nameMp3.setText((hashMap.get("nameMp3")));

                    return convertView;
                }
            };
            listView.setAdapter(simpleAdapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    try {
                        // Создаем Intent для вызова другой Activity
                        Intent intent = new Intent();

                        // Установка класса для Intent
                        intent.setClass(getApplicationContext(), dSasdSasdSasdSas.class);

                        // Отправляем значения клуча нашему объекту intent
                        intent.putExtra("id", position);
                        // ArrayList and HashMap are Serializable, so the whole list travels with
                        // the tapped position as the "id" extra.
                        intent.putExtra("song", arrayListDownSongs);

                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            // A missing folder sends the user to ListWelbevel rather than closing this screen.
            new AlertDialog.Builder(this)
                    .setTitle("Внимание")
                    .setCancelable(false)
                    .setMessage("А Вы пока ничего не скачали :-(")
                    .setPositiveButton("ОК", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // This screen is not finished here, so it stays in the back stack
                            // under the new one.
                            Intent intent = new Intent(getApplicationContext(), ListWelbevel.class);
                            startActivity(intent);
                        }
                    }).show();
        }
    }
    // To search all of the files in the directory (find the MP3 files)
    public ArrayList<File> findSongs(File root) {
        ArrayList<File> myMp3File = new ArrayList<File>();

        // list of all files in a folder
        File[] files = root.listFiles();

        for (File singleFiles : files) {
            // descend into visible subfolders, otherwise add the file if its name ends with .mp3
            if (singleFiles.isDirectory() && !singleFiles.isHidden()) {
                // Recursion adds each subfolder's matches in the order listFiles returns them.
                myMp3File.addAll(findSongs(singleFiles));
            } else {
                // endsWith is case-sensitive, so a name ending in ".MP3" is not listed.
                if (singleFiles.getName().endsWith(".mp3")) {
                    myMp3File.add(singleFiles);
                }
            }
        }
        return myMp3File;
    }

    // Проверяем разрешение
    public boolean isPermissionGranted(String Permission) {
        // checkSelfPermission returns either PERMISSION_GRANTED or PERMISSION_DENIED.
        int permissionCheck = ActivityCompat.checkSelfPermission(this, Permission);
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }
    }

    // Запрос права
    public void requestPermission(String Permission, int Code) {
        ActivityCompat.requestPermissions(this, new String[]{Permission}, Code);
    }

    // проверка на запрос прав
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {

        // Only code 1 is handled here; any other code goes to the superclass.
        if(requestCode == 1){
            // grantResults is empty when the request is interrupted, so the length check comes
            // before reading element 0.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                updateDownSongs();
            } else {
                // On denial only a toast is shown; the list stays empty until the screen is opened
                // again.
                Toast.makeText(getApplicationContext(), "Доступ закрыт. Предоставьте разрешение", Toast.LENGTH_LONG).show();
            }
        }else{
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
    //Класс который хранит все наши поля
    protected class ViewHolder {
        /**
         * The three views are found once when a row is inflated and reused through the row's tag
         * on later binds.
         */
        public TextView nameArtist;
        public TextView nameMp3;
        public ImageView del_song;
    }
}
