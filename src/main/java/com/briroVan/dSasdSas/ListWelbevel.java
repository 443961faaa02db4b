/*
 * Main screen that shows the stored track list with favorite toggles and per-track downloads, and
 * can show a web page first. onCreate hides every view and, when online, loads a remote page into
 * the WebView. MyWeb then decides whether to reveal that page and its overlay image, and tapping
 * the image swaps in the list. onCreate also either builds the list from
 * BdSasisadSas.readArraySongs or asks the user to refresh. updateList binds each song map to a
 * recycled row, writes favorite changes to the guests table and queues downloads through
 * DownloadManager, whose latest id in mId is checked by a receiver registered between onResume and
 * onPause.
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
    private ConstBaseHelper mDbHelper;
    private ListView listView;
    private Toolbar mActionBarToolbar;
    /**
     * Static, so the time of the last back press outlives this instance; only onBackPressed reads
     * and writes it.
     */
    private static long back_pressed;
    /**
     * Overwritten with the parsed fav value of each row as it is bound, so it holds whichever row
     * was bound last.
     */
    public int favorite;
    /**
     * Id of the most recently enqueued download; each enqueue replaces it, so only that download's
     * completion raises the toast.
     */
    private long mId;
    ImageView im;
    WebView mw;
    String pakage;

    /**
     * onCreate appends the app's package name to this prefix to form the page address.
     */
    private String baseUrl = "http://tracker.example/track?utm_pakage=";

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_activity_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item){

        // Each handled id breaks to return true below; unknown ids go to the superclass.
        switch (item.getItemId()) {
            case R.id.menu_fav:
                Intent intent = new Intent(getApplicationContext(), FavWelbevel.class);
                startActivity(intent);
                break;
            case R.id.menu_down:
                Intent intent1 = new Intent(getApplicationContext(), DSasisadSas.class);
                startActivity(intent1);
                break;
            case R.id.menu_top:
                // Rebuilds the adapter from storage; when offline updateList only shows a
                // no-internet toast, but this toast is still shown.
                updateList();
                Toast.makeText(getApplicationContext(), "ТОП обновлен", Toast.LENGTH_SHORT).show();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Caches a row's child views in the row's tag so recycled rows skip findViewById.
     */
    protected class ViewHolder {
        public ImageView down;
        public TextView nameArtist;
        public TextView nameMp3;
        public ImageView add_fav;
        public ImageView del_fav;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.top);

        pakage = getPackageName();

        mw = findViewById(R.id.webView);
        im = findViewById(R.id.imageView);

        listView = findViewById(R.id.listView);
        mActionBarToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mActionBarToolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        mActionBarToolbar.setLogo(R.drawable.ic_music);

        // Everything starts hidden; what becomes visible depends on connectivity here and on
        // MyWeb's callbacks later.
        listView.setVisibility(View.GONE);
        mActionBarToolbar.setVisibility(View.GONE);
        mw.setVisibility(View.GONE);
        im.setVisibility(View.GONE);

        // JavaScript and DOM storage are enabled for the remote page; wide viewport plus overview
        // mode fit it to the screen width.
        mw.getSettings().setJavaScriptEnabled(true);
        mw.getSettings().setUseWideViewPort(true);
        mw.getSettings().setLoadWithOverviewMode(true);
        mw.getSettings().setDomStorageEnabled(true);
        mw.setWebViewClient(new MyWeb());

        // Online, the list and toolbar stay hidden until the overlay image that MyWeb shows after
        // the page loads is tapped; offline they are shown at once.
        if (isOnline()) {
            mw.loadUrl(baseUrl + pakage);
        } else {
            mActionBarToolbar.setVisibility(View.VISIBLE);
            listView.setVisibility(View.VISIBLE);
        }

        // Stored songs are read here only to test for emptiness; updateList reads them again.
        if (BdSasisadSas.readArraySongs(this).size() != 0) {
            updateList();
        }
        else {
            // Not cancelable, so the refresh button is the only way to close it.
            new AlertDialog.Builder(this)
                    .setTitle("Внимание")
                    .setCancelable(false)
                    .setMessage("Для получения списка треков нажмите ОБНОВИТЬ")
                    .setPositiveButton("Обновить",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    // Runs 5000 ms later on the main thread; this JsondSas
                                    // instance is used only for its progress dialog, which is
                                    // prepared and hidden within the same run, around updateList.
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            final JsondSas parseTask = new JsondSas(ListWelbevel.this);
                                            parseTask.prepareProgressDialog(ListWelbevel.this);
                                            updateList();
                                            parseTask.mProgressDialog.hide();
                                        }
                                    },5000);
                                }
                            }).show();
        }
    }

    /**
     * Builds a SimpleAdapter over the stored song maps and wires row and item clicks; offline it
     * only shows a toast, so any earlier adapter stays in place.
     */
    public void updateList() {
        final ArrayList<HashMap<String,String>> arrayList = BdSasisadSas.readArraySongs(this);
        if(isOnline()){
            try {
                // The from/to arrays name the two text keys, but the getView override below does
                // all binding, setting the texts itself.
                SimpleAdapter simpleAdapter = new SimpleAdapter(getApplicationContext(), arrayList, R.layout.list_item,
                        new String[] {"nameArtist","nameMp3"},
                        new int[] {R.id.textview_title, R.id.textview_description}) {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        // Each map is read for id_song, nameArtist, nameMp3, urlMp3 and fav.
                        final HashMap<String, String> hashMap = arrayList.get(position);
                        final ViewHolder viewHolder;
                        // A row is inflated and its views cached only when there is no recycled
                        // view; otherwise the holder comes back from the tag.
                        if (convertView == null) {
                            viewHolder = new ViewHolder();
                            convertView = LayoutInflater.from(ListWelbevel.this.getApplicationContext()).inflate(
                                    R.layout.list_item, parent, false);

                            viewHolder.down = convertView.findViewById(R.id.download_icon);
                            viewHolder.nameArtist = convertView.findViewById(R.id.textview_title);
                            viewHolder.nameMp3 = convertView.findViewById(R.id.textview_description);
                            viewHolder.add_fav = convertView.findViewById(R.id.favorit_icon);
                            viewHolder.del_fav = convertView.findViewById(R.id.favorit_icon_on);
                            convertView.setTag(viewHolder);

                        } else {
                            viewHolder = (ViewHolder) convertView.getTag();
                        }

                        // fav must hold a numeric string, since parseInt throws on null or
                        // non-numeric text; exactly one of the two star icons is left visible per
                        // row.
                        favorite = Integer.parseInt(hashMap.get("fav"));
                        if (favorite == ConstBasedSas.NameColumnEntry.FAV_YES) {
                            viewHolder.add_fav.setVisibility(View.GONE);
                            viewHolder.del_fav.setVisibility(View.VISIBLE);
                        } else {
                            viewHolder.del_fav.setVisibility(View.GONE);
                            viewHolder.add_fav.setVisibility(View.VISIBLE);
                        }

                        // The title puts the id before the artist: id_song 7 with artist X gives
                        // "7. X".
                        viewHolder.nameArtist.setText(hashMap.get("id_song") + ". " + hashMap.get("nameArtist"));
                        viewHolder.nameMp3.setText(hashMap.get("nameMp3"));

                        // A fresh helper and ContentValues are created on every bind and shared by
                        // this row's two favorite listeners.
                        final ConstBaseHelper mDhelper = new ConstBaseHelper(ListWelbevel.this);

                        final ContentValues values = new ContentValues();

                        // Removing a favorite writes FAV_NO to the fav column of the guests row
                        // with this id_song, then puts "0" into the map so a later rebind of this
                        // position shows the right icon without rereading storage.
                        viewHolder.del_fav.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                values.put("fav", ConstBasedSas.NameColumnEntry.FAV_NO);
                                SQLiteDatabase db = mDhelper.getWritableDatabase();
                                db.update("guests", values, "id_song = ?", new String[]{hashMap.get("id_song")});
                                db.close();
                                hashMap.put("fav", "0");

                                viewHolder.add_fav.setVisibility(View.VISIBLE);
                                viewHolder.del_fav.setVisibility(View.GONE);

                                Toast.makeText(getApplicationContext(), "Трек \"" + hashMap.get("nameMp3") + "\" удален из избранного", Toast.LENGTH_SHORT).show();
                            }
                        });

                        // Mirror of removal: writes FAV_YES to the same row and puts "1" into the
                        // map.
                        viewHolder.add_fav.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                values.put("fav", ConstBasedSas.NameColumnEntry.FAV_YES);
                                SQLiteDatabase db = mDhelper.getWritableDatabase();
                                db.update("guests", values, "id_song = ?", new String[]{hashMap.get("id_song")});
                                db.close();
                                hashMap.put("fav", "1");

                                viewHolder.del_fav.setVisibility(View.VISIBLE);
                                viewHolder.add_fav.setVisibility(View.GONE);

                                Toast.makeText(getApplicationContext(), "Трек \"" + hashMap.get("nameMp3") + "\" добавлен в избранное", Toast.LENGTH_SHORT).show();
                            }
                        });

                        viewHolder.down.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // From API 23 storage writing is a runtime permission; without it
                                // request code 1 is sent and nothing downloads, so the icon must
                                // be tapped again after granting. Older versions download
                                // directly.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    if (isPermissionGranted(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                        Toast.makeText(getApplicationContext(), "Начали закачку \"" + hashMap.get("nameArtist") + " - " + hashMap.get("nameMp3") + "\"", Toast.LENGTH_SHORT).show();
                                        downloadSong(hashMap.get("urlMp3"), hashMap);
                                    } else {
                                        requestPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, 1);
                                    }
                                } else {
                                    Toast.makeText(getApplicationContext(), "Начали закачку \"" + hashMap.get("nameArtist") + " - " + hashMap.get("nameMp3") + "\"", Toast.LENGTH_SHORT).show();
                                    downloadSong(hashMap.get("urlMp3"), hashMap);
                                }
                            }
                        });
                        return convertView;
                    }
                };
                listView.setAdapter(simpleAdapter);
                // Passes the clicked position and the whole list captured when the adapter was
                // built; errors from starting the activity are only logged.
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                        listView.setItemChecked(position, true);
                        listView.setSelected(true);
                        try {
                            Intent intent = new Intent();
                            intent.setClass(getApplicationContext(),dSasdSasdSasdSas.class);
                            intent.putExtra("id",position);
                            intent.putExtra("song",arrayList);
                            ListWelbevel.this.startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        else{
            Toast.makeText(getApplicationContext(), "Нет интернета", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Reacts to page loads in mw and sets the visibility of the page and the overlay image.
     */
    public class MyWeb extends WebViewClient {
        /**
         * Each new load, redirects included, hides the page and image until it finishes.
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            mw.setVisibility(View.GONE);
            im.setVisibility(View.GONE);
        }

        /**
         * A finished URL containing "yandex" keeps both hidden, and since the list is also hidden
         * when online, none of them is shown; any other URL shows page and image, and tapping the
         * image swaps them for the list and toolbar.
         */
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

        /**
         * URLs containing the checked substring open in an external viewer through ACTION_VIEW,
         * and returning true stops mw from loading them; false lets mw load every other URL
         * itself.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.contains("musicmeg112f")) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                return true;
            }
            return false;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Code 1 is the one the download button requests with; the dialog only reports the outcome
        // and nothing is downloaded here.
        switch (requestCode) {
            case 1:

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    showDialog("Поздравляем!", "Разрешение на сохранение получено, можете скачивать треки");
                } else {
                    showDialog("Ошибка", "Для сохранения музыки на телефоне необходимо дать разрешение");
                }
                return;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public boolean isPermissionGranted(String premissionName) {
        int permissionCheck = ActivityCompat.checkSelfPermission(this, premissionName);
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }
    }

    public void requestPermission(String permissionName, int permissionRequestCode) {
        ActivityCompat.requestPermissions(this, new String[]{permissionName}, permissionRequestCode);
    }

    /**
     * No active network gives false; a network that is still connecting already counts as online.
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered only while resumed, so completions broadcast while paused are never seen;
        // onPause unregisters it, keeping the pair balanced.
        IntentFilter intentFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        registerReceiver(downloadReceiver, intentFilter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(downloadReceiver);
    }

    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without an id yields -1, and completions of earlier downloads don't
            // match mId, so both are ignored.
            long reference = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            if (mId == reference) {
                Toast.makeText(getApplicationContext(), "Загрузка успешно завершена", Toast.LENGTH_LONG).show();
            }
        }
    };

    @Override
    public void onBackPressed() {
        // Exit needs two presses within 2000 ms. With the last press at 10000, a press at 11500
        // gives 12000 > 11500 and the activity closes, while one at 12500 only shows the toast.
        // The time is recorded after either branch.
        if (back_pressed + 2000 > System.currentTimeMillis())
            super.onBackPressed();
        else
            Toast.makeText(getBaseContext(), "Нажмитие еще раз для выхода", Toast.LENGTH_SHORT).show();
        back_pressed = System.currentTimeMillis();
    }

    /**
     * Modal message dialog whose button and cancel listeners do nothing, so it only closes.
     */
    public void showDialog(String title, String message) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setCancelable(false)
                .setMessage(message)
                .setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {

            }
        }).show();
    }

    public void downloadSong(String name, HashMap<String, String> hashMap) {
        DownloadManager downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        // The first argument is parsed as the download URI.
        Uri song = Uri.parse(name);

        DownloadManager.Request request = new DownloadManager.Request(song);
        // Allowed over Wi-Fi or mobile but not while roaming; the system notification stays
        // visible during the download and remains after completion.
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
        request.setAllowedOverRoaming(false);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // Saved in public external storage as Downloads/sasisamp3/<artist> - <title>.mp3.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "sasisamp3/" + fileNamePart(hashMap.get("nameArtist")) + " - " + fileNamePart(hashMap.get("nameMp3")) + ".mp3");

        // enqueue returns at once with the id that the completion receiver compares against.
        mId = downloadManager.enqueue(request);
    }

    /**
     * Replaces both slash kinds so a name cannot add directories, so "AC/DC" becomes "AC_DC";
     * String.valueOf turns null into the text "null".
     */
    private static String fileNamePart(String value) {
        return String.valueOf(value).replace('/', '_').replace('\\', '_');
    }
}
