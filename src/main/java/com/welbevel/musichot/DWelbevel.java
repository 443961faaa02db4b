/*
 * On creation the activity sets up a toolbar whose back arrow closes it, then builds the list
 * either at once or after the storage permission arrives. updateDownSongs is the one place the
 * list is built: it walks the folder through findSongs, turns each file into a map with
 * nameArtist, nameMp3 and urlMp3 keys, and binds those maps through a SimpleAdapter whose getView
 * is overridden. A delete calls updateDownSongs again, which rescans the disk instead of editing
 * the list in place. Tapping a row hands the row index and the whole list of maps to the player
 * screen.
 */
package com.welbevel.musichot;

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

/**
 * Screen that lists the mp3 files under Download/sasisamp3 on external storage. It lets the user
 * delete a file or open one in PlayWelbevel.
 */
public class DWelbevel  extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.top);

        Toolbar mActionBarToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mActionBarToolbar);
        mActionBarToolbar.setNavigationIcon(R.drawable.arrow_back);
        // setSupportActionBar must run first, or getSupportActionBar would return null here.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        mActionBarToolbar.setTitle("Скачанные треки");
        // Leave this always
        mActionBarToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish(); // close this activity and return to preview activity (if there is any)
            }
        });

        // Below Android 6.0 the storage permission is granted at install, so the list is built at
        // once. From 6.0 it is checked at run time, and request code 1 ties the request to
        // onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //Проверить разрешение на запись во внешнее хранилище
            if(isPermissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                updateDownSongs();
            } else {
                // запросить разрешение у пользователя
                requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 1);
            }
        } else {
            updateDownSongs();
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        finish();
    }

    /**
     * Rebuilds everything from disk each time it runs. It is called at start, after the permission
     * grant and after each delete, and each call sets a fresh adapter and item listener rather
     * than updating the old ones.
     */
    public void updateDownSongs() {
        ListView listView = findViewById(R.id.listView);
        String ExternalStorageDirectoryPath = Environment.getExternalStorageDirectory().toString();
        // The folder is built from the root of external storage, not from this app's own storage
        // directories.
        String targetPath = ExternalStorageDirectoryPath+"/Download/sasisamp3";
        // получим список mp3 файлов
        File targetDirector = new File(targetPath);
        if (targetDirector.exists()) {
            // подготовим массив названий
            final ArrayList<File> mySongs = findSongs(targetDirector);
            // Final because the adapter, the delete dialog and the item listener below all read it
            // after this method returns.
            final ArrayList<HashMap<String,String>> arrayListDownSongs = new ArrayList<HashMap<String, String>>();
            for (int i = 0; i < mySongs.size(); i++) {
                HashMap<String,String> map = new HashMap<String, String>();
                // имя файла
                String fullName = mySongs.get(i).getName();
                // url до файлов
                String pathFile = mySongs.get(i).getAbsolutePath();
                // исполнителя и имя mp3
                String[] separator = fullName.split("-");

                String nameArtist = separator.length > 1 ? separator[0].trim() : "";
                // The file name is expected as "Artist - Title.mp3". For example, "Foo - Bar.mp3"
                // gives "Foo" and "Bar". A name with no "-" is a title with no artist. With more
                // than one "-", the parts after the second are dropped.
                String nameMp3 = separator[separator.length > 1 ? 1 : 0].trim().replace(".mp3", "");

                // urlMp3 holds the absolute path, which is used later both to delete the file and
                // by the player screen.
                map.put("nameArtist", nameArtist);
                map.put("nameMp3", nameMp3);
                map.put("urlMp3", pathFile);
                arrayListDownSongs.add(map);
            }
            // The empty list still reaches the adapter below. setCancelable(false) means the
            // dialog can only be left through OK, which closes the screen.
            if (arrayListDownSongs.isEmpty()) {
                new AlertDialog.Builder(this)
                        .setTitle("Внимание")
                        .setCancelable(false)
                        .setMessage("А Вы пока ничего не скачали :-(").
                        setPositiveButton("ОК", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        }).show();
            }
            // getView below inflates list_item_down and sets the text itself, so the layout and
            // the from/to arrays given here are not used to draw rows.
            SimpleAdapter simpleAdapter = new SimpleAdapter(getApplicationContext(), arrayListDownSongs, R.layout.list_item, new String[]{"nameArtist", "nameMp3"}, new int[]{R.id.textview_title, R.id.textview_description}) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    // The map is looked up by position on every bind. The delete dialog reads this
                    // final copy, so each row deletes its own file even when row views are
                    // recycled.
                    final HashMap<String, String> hashMap = arrayListDownSongs.get(position);
                    ViewHolder holder;
                    // A row view is inflated only when no recycled view is offered. Its child
                    // views are cached in a ViewHolder stored as the tag, so recycled rows skip
                    // findViewById.
                    if (convertView == null) {
                        holder = new ViewHolder();
                        convertView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.list_item_down, parent, false);
                        holder.nameArtist = convertView.findViewById(R.id.textview_title);
                        holder.nameMp3 = convertView.findViewById(R.id.textview_description);
                        holder.del_song = convertView.findViewById(R.id.del_icon);
                        convertView.setTag(holder);
                    } else {
                        holder = (ViewHolder) convertView.getTag();
                    }
                    // Set on every bind, this replaces the listener left by the view's previous
                    // row, so the icon always refers to the row now shown.
                    holder.del_song.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            AlertDialog.Builder alert = new AlertDialog.Builder(DWelbevel.this);
                            alert.setTitle("Внимание")
                                    .setCancelable(false)
                                    .setMessage("Вы действительно хотите удалить " + hashMap.get("nameArtist") + " - " + hashMap.get("nameMp3"))
                                    .setPositiveButton("Да, удалить", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The list is rebuilt afterwards whether or not the
                                            // delete worked, so a file that could not be removed
                                            // stays listed.
                                            File file = new File(hashMap.get("urlMp3"));
                                            // The toast appears only if the file was removed.
                                            if (file.delete()) {
                                                Toast.makeText(getApplicationContext(), "Трек \"" + hashMap.get("nameMp3") + "\" удален с устройства", Toast.LENGTH_SHORT).show();
                                            }
                                            // и обновить список
                                            updateDownSongs();
                                        }
                                    })
                                    .setNegativeButton("Нет, передумал", new DialogInterface.OnClickListener() {
                                        // The empty handler only closes the dialog; no file or
                                        // list changes.
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // отмена
                                        }
                                    }).show();
                        }
                    });
                    holder.nameArtist.setText(hashMap.get("nameArtist"));
                    holder.nameMp3.setText((hashMap.get("nameMp3")));
                    return convertView;
                }
            };
            // setAdapter replaces any adapter from an earlier call, so after a delete the list
            // shows the fresh scan.
            listView.setAdapter(simpleAdapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
                    try {
                        Intent intent = new Intent();
                        intent.setClass(getApplicationContext(), PlayWelbevel.class);
                        // The position indexes arrayListDownSongs, which is passed whole.
                        // ArrayList and HashMap are Serializable, so the list goes into the intent
                        // as a Serializable extra.
                        intent.putExtra("id", position);
                        intent.putExtra("song", arrayListDownSongs);
                        startActivity(intent);
                    } catch (Exception e) {
                        // A failure to start the player is only printed, so the tap then does
                        // nothing visible.
                        e.printStackTrace();
                    }
                }
            });
        } else {
            // Shown when the folder does not exist. OK opens ListWelbevel but does not finish this
            // screen.
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle("Внимание")
                    .setCancelable(false)
                    .setMessage("А Вы пока ничего не скачали :-(")
                    .setPositiveButton("ОК", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(getApplicationContext(), ListWelbevel.class);
                            startActivity(intent);
                        }
                    }).show();
        }
    }

    /**
     * Searches depth first, so a subfolder's files come before its later siblings, and hidden
     * folders are skipped. Only names ending in lower-case ".mp3" are kept, so "Song.MP3" is
     * missed. The order follows listFiles, which sets no order.
     */
    public ArrayList<File> findSongs(File root) {
        ArrayList<File> myMp3File = new ArrayList<File>();
        File[] files = root.listFiles();
        for (File singleFiles : files) {
            if (singleFiles.isDirectory() && !singleFiles.isHidden()) {
                myMp3File.addAll(findSongs(singleFiles));
            } else {
                if (singleFiles.getName().endsWith(".mp3")) {
                    myMp3File.add(singleFiles);
                }
            }
        }
        return myMp3File;
    }

    /**
     * Returns true if specified permission is granted, false otherwise.
     */
    public boolean isPermissionGranted(String permission) {
        int permissionCheck = ActivityCompat.checkSelfPermission(this, permission);
        return permissionCheck == PackageManager.PERMISSION_GRANTED;

    }

    /**
     * Requests given permission.
     */
    public void requestPermission(String permission, int requestCode) {
        ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 1) {
            // An empty grantResults array, which a cancelled request can return, counts as denied.
            // In that case only a toast is shown and the list is not built.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                updateDownSongs();
            } else {
                Toast.makeText(this.getApplicationContext(),"Доступ закрыт. Предоставьте разрешение",Toast.LENGTH_LONG).show();
            }
        } else {

            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Caches the views of one list_item_down row. It is a non-static inner class, so each instance
     * keeps a reference to the activity.
     */
    protected class  ViewHolder{
        public TextView nameArtist;
        public TextView nameMp3;
        public ImageView del_song;
    }
}
