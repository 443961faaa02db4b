/*
 * Splash screen that starts analytics reporting and a JsondSas task, then opens ListWelbevel after
 * a three-tick one-second countdown, or at once on the first touch, finishing itself either way.
 */
package com.briroVan.dSasdSas;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;

import com.yandex.metrica.YandexMetrica;

public class SplashSasisadSas extends AppCompatActivity {
    YWelbevel app;
    Context context;
    protected int seconds = 3;
    Handler handler = new Handler();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        handler.removeCallbacks(runnable);
        handler.postDelayed(runnable, 1000);

        app = YWelbevel.getInstance();
        context = app.getContext();
        // activate comes before the version, tracking and event calls that follow.
        YandexMetrica.activate(getApplicationContext(), "YOUR_METRICA_API_KEY");
        YandexMetrica.setCustomAppVersion("1.0");
        YandexMetrica.enableActivityAutoTracking(app);
        YandexMetrica.reportEvent("start app");

        // Started without waiting for it, so ListWelbevel may open while its work is still
        // running.
        JsondSas jsonTask = new JsondSas(this);
        jsonTask.execute();
    }

    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            long timeOff = System.currentTimeMillis();
            // Starting from 3, the first tick leaves 2 and reposts, the second leaves 1, and the
            // third reaches 0 and opens the list, about three seconds after onCreate.
            seconds--;
            if (seconds > 0) {
                handler.postAtTime(this, timeOff);
                handler.postDelayed(runnable, 1000);
            } else {
                Intent it = new Intent(SplashSasisadSas.this, ListWelbevel.class);
                startActivity(it);
                handler.removeCallbacks(runnable);
                finish();
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops pending ticks so a destroyed splash cannot launch the list later.
        handler.removeCallbacks(runnable);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Any touch-down skips the countdown; callbacks are removed first so the timer cannot open
        // a second list.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            handler.removeCallbacks(runnable);
            Intent it = new Intent(this, ListWelbevel.class);
            startActivity(it);
            finish();
        }
        return true;
    }
}
