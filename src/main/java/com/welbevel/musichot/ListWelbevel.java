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
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

public class ListWelbevel extends AppCompatActivity {
    String pakage;
    private String baseUrl = "http://tracker.example/keitaro/CAMPAIGN_ID?utm_pakage=";
    private ConstBaseHelper mDbHelper;
    ImageView im;
    WebView mw;
    public int favorite;
    private Toolbar mActionBarToolbar;
    private ListView listView;
    private static long back_pressed;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_activity_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.menu_fav:
                Intent intent = new Intent(getApplicationContext(), FavWelbevel.class);
                startActivity(intent);
                break;
            case R.id.menu_down:
                Intent intent1 = new Intent(getApplicationContext(), DWelbevel.class);
                startActivity(intent1);
                break;
            case R.id.menu_top:
                updateList();
                Toast.makeText(this.getApplicationContext(), "ТОП обновлен", Toast.LENGTH_SHORT).show();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.top);
        pakage = getPackageName();
        mw = findViewById(R.id.webView);
        im = findViewById(R.id.imageView);
        listView = findViewById(R.id.listView); //ListView
        mActionBarToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mActionBarToolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        mActionBarToolbar.setLogo(R.drawable.ic_music);
// Назначаем невидимыми лист, тулбар, ВэбВью и картинку

        listView.setVisibility(View.GONE);
        mActionBarToolbar.setVisibility(View.GONE);
        mw.setVisibility(View.GONE);
        im.setVisibility(View.GONE);
        //Параметры ВэбВью
        mw.getSettings().setJavaScriptEnabled(true);
        mw.getSettings().setUseWideViewPort(true);
        mw.getSettings().setLoadWithOverviewMode(true);
        mw.getSettings().setDomStorageEnabled(true);
        mw.setWebViewClient(new MyWeb());
        if (isOnline()) {
            mw.loadUrl(baseUrl + pakage);
        } else {
            mActionBarToolbar.setVisibility(View.VISIBLE);
            listView.setVisibility(View.VISIBLE);
        }
        Json jsonTask = new Json(this);
        jsonTask.execute();
        ArrayList<HashMap<String, String>> arrayList = BdWelbevel.readArraySongs(this);
        //если находит треки запускает адаптер иначе всплывет сообщение об обновлении
        if (arrayList.size() != 0) {
            updateList();
        } else {
            new AlertDialog.Builder(this).
                    setTitle("Внимание")
                    .setCancelable(false)
                    .setMessage("Для получения списка треков нажмите ОБНОВИТЬ")
                    .setPositiveButton("Обновить",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            Json parseTask = new Json(ListWelbevel.this);
                                            parseTask.prepareProgressDialog(ListWelbevel.this);
                                            updateList();
                                            parseTask.mProgressDialog.hide();
                                        }
                                    }, 5000);
                                }
                            }).show();

        }

    }


    public void updateList() {

        final ArrayList<HashMap<String, String>> arrayList = BdWelbevel.readArraySongs(this);
        if (isOnline()) {
            try {
                SimpleAdapter simpleAdapter = new SimpleAdapter(getApplicationContext(), arrayList, R.layout.list_item,
                        new String[]{"nameArtist", "nameMp3"},
                        new int[]{R.id.textview_title, R.id.textview_description}) {
                    @Override
                    public View getView(final int position, View convertView, ViewGroup parent) {
                        final HashMap<String, String> hashMap = arrayList.get(position);
                        final ConstBaseHelper mDhelper;
                        final ViewHolder holder;
                        if (convertView == null) {
                            holder = new ViewHolder();
                            convertView = LayoutInflater.from(getApplicationContext())
                                    .inflate(R.layout.list_item, parent, false);
                            holder.down = convertView.findViewById(R.id.download_icon);
                            holder.nameArtist = convertView.findViewById(R.id.textview_title);
                            holder.nameMp3 = convertView.findViewById(R.id.textview_description);
                            holder.add_fav = convertView.findViewById(R.id.favorit_icon);
                            holder.del_fav = convertView.findViewById(R.id.favorit_icon_on);
                            convertView.setTag(holder);
                        } else {
                            holder = (ViewHolder) convertView.getTag();
                        }
                        // проверка значения ПОЛЯ ИЗБРАННОЕ если =1 показать звездочку ЗАПОЛНЕННУЮ иначе ПУСТУЮ
                        favorite = Integer.parseInt(hashMap.get("fav"));
                        if (favorite == ConstBase.NameColumnEntry.FAV_YES) {
                            // установка видимости кнопки для УДАЛЕНИЯ ИЗ ИЗБРАННОГО
                            holder.add_fav.setVisibility(View.GONE);
                            holder.del_fav.setVisibility(View.VISIBLE);
                        } else {
                            // установка видимости кнопки для ДОБАВЛЕНИЯ В ИЗБРАННОЕ
                            holder.del_fav.setVisibility(View.GONE);
                            holder.add_fav.setVisibility(View.VISIBLE);
                        }
                        holder.nameArtist.setText(hashMap.get("id_song")+". "+hashMap.get("nameArtist"));
                        holder.nameMp3.setText(hashMap.get("nameMp3"));
                        //создаем объект для записи в базу данных
                        mDhelper = new ConstBaseHelper(ListWelbevel.this);
                        final ContentValues values = new ContentValues();
                        // при нажатии звездочки
                        holder.del_fav.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                values.put("fav", ConstBase.NameColumnEntry.FAV_NO);// изменяем значение поля избранное в БД
                                SQLiteDatabase db = mDhelper.getWritableDatabase();
                                db.update("guests", values, "id_song = ?",
                                        new String[]{hashMap.get("id_song")}); //запись
                                db.close();
                                hashMap.put("fav", "0");
                                //изменение видимости
                                holder.add_fav.setVisibility(View.VISIBLE);
                                holder.del_fav.setVisibility(View.GONE);
                                Toast toast = Toast.makeText(getApplicationContext(),
                                       "Трек" + " \"" + hashMap.get("nameMp3") +"\" удален из избранного", Toast.LENGTH_SHORT);
                                toast.show();
                            }
                        });
                        holder.add_fav.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                values.put("fav", ConstBase.NameColumnEntry.FAV_YES);// изменяем значение поля избранное в БД
                                SQLiteDatabase db = mDhelper.getWritableDatabase();
                                db.update("guests", values, "id_song = ?",
                                        new String[]{hashMap.get("id_song")}); //запись
                                db.close();
                                hashMap.put("fav", "1");
                                //изменение видимости
                                holder.del_fav.setVisibility(View.VISIBLE);
                                holder.add_fav.setVisibility(View.GONE);
                                Toast toast = Toast.makeText(getApplicationContext(),
                                        "Трек" + " \"" + hashMap.get("nameMp3") +"\" добавлен в избранное", Toast.LENGTH_SHORT);
                                toast.show();
                            }
                        });
                        holder.down.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    if (isPermissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                        Toast.makeText(getApplicationContext(), "Начали закачку "+"\""+hashMap.get("nameArtist")+" - "+hashMap.get("nameMp3")+"\"", Toast.LENGTH_SHORT).show();
                                        downloadSong(hashMap.get("urlMp3"), hashMap);
                                    } else {
                                        requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 1);
                                    }
                                } else {
                                    Toast.makeText(getApplicationContext(), "Начали закачку "+"\""+hashMap.get("nameArtist")+" - "+hashMap.get("nameMp3")+"\"", Toast.LENGTH_SHORT).show();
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
                    public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                        listView.setItemChecked(position, true);
                        listView.setSelected(true);
                        try {
                            // create the Intent
                            Intent intent_m = new Intent();
                            intent_m.setClass(getApplicationContext(), PlayWelbevel.class);

                            // send values to another activity
                            intent_m.putExtra("id", position);
                            intent_m.putExtra("song", arrayList);
                            // start Activity
                            startActivity(intent_m);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });


            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Toast.makeText(getApplicationContext(), "Нет интернета", Toast.LENGTH_LONG).show();
        }
    }



    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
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
        int permissionCheck = ActivityCompat.checkSelfPermission(this, permission);
        return permissionCheck == PackageManager.PERMISSION_GRANTED;
    }

    public void requestPermission(String permission, int requestCode) {
        ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
    }


    public boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    public class MyWeb extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            mw.setVisibility(View.GONE);
            im.setVisibility(View.GONE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (url.contains("yandex")) {
                mw.setVisibility(View.GONE);
                im.setVisibility(View.GONE);
            } else {
                mw.setVisibility(View.VISIBLE);
                im.setVisibility(View.VISIBLE);
                im.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        im.setVisibility(View.GONE);
                        mw.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);
                        mActionBarToolbar.setVisibility(View.VISIBLE);
                    }
                });
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean result = false;
            if (url.contains("musicmeg112f")) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
                result = true;
            }
            return result;
        }
    }

    protected class ViewHolder {
        public TextView nameArtist;
        public TextView nameMp3;
        public ImageView down;
        public ImageView del_fav;
        public ImageView add_fav;

    }

    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            long reference = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            if (mId == reference) {
                Toast.makeText(getApplicationContext(), "Загрузка успешно завершена", Toast.LENGTH_LONG).show();
            }

        }
    };

    private long mId;

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter intentFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        registerReceiver(downloadReceiver, intentFilter);

    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(downloadReceiver);
    }


    @Override
    public void onBackPressed() {
        if (back_pressed + 2000 > System.currentTimeMillis()) {
            super.onBackPressed();
        } else {
            Toast.makeText(getBaseContext(), "Нажмитие еще раз для выхода", Toast.LENGTH_SHORT)
                    .show();
        }
        back_pressed = System.currentTimeMillis();
    }

    public void showDialog(String title, String msg) {
        new AlertDialog.Builder(this).
                setTitle(title).
                setCancelable(false).
                setMessage(msg).
                setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }
                ).
                setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {

                    }
                }).show();
    }

    public void downloadSong(String url, HashMap<String, String> hashMap) { //метод загрузки
        DownloadManager downloadmanager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        Uri uri = Uri.parse(url);
        DownloadManager.Request request = new DownloadManager.Request(uri);
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
        request.setAllowedOverRoaming(false);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,
                "sasisamp3/" + hashMap.get("nameArtist") + " - " + hashMap.get("nameMp3") + ".mp3");
        // запоминаем id загрузки, чтобы приемник показал сообщение о ее завершении
        mId = downloadmanager.enqueue(request);
    }
}
