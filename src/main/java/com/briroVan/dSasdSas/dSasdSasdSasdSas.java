/*
 * Plays one track of a list passed in the starting intent and lets the user step back and forward
 * through that list, wrapping at both ends, or pause and resume. onCreate reads the list and the
 * start index, wires the three buttons, then calls play. play releases any earlier MediaPlayer,
 * builds a new one and starts it once asynchronous preparation completes. The current index and
 * the player are state that every button reads and play rewrites.
 */
package com.briroVan.dSasdSas;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The player: plays song[id] of the list it is given ("id", "song") and steps through that list.
 */
public class dSasdSasdSasdSas extends AppCompatActivity {
    private MediaPlayer mediaPlayer;
    private ArrayList<HashMap<String, String>> songs;
    private int id;
    private TextView title;
    private Button pause;

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.player);
        songs = (ArrayList<HashMap<String, String>>) getIntent().getSerializableExtra("song");
        id = getIntent().getIntExtra("id", 0);
        title = findViewById(R.id.textview_title);
        pause = findViewById(R.id.button_pause);

        findViewById(R.id.button_prev).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Adding the size before subtracting keeps the index non-negative: with 3 songs at
                // index 0 this gives (0+3-1)%3 = 2, the last track.
                play((id + songs.size() - 1) % songs.size());
            }
        });
        findViewById(R.id.button_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Wraps past the end: with 3 songs at index 2, (2+1)%3 = 0.
                play((id + 1) % songs.size());
            }
        });
        pause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                    pause.setText("Играть");
                } else {
                    mediaPlayer.start();
                    pause.setText("Пауза");
                }
            }
        });
        play(id);
    }

    public void play(int position) {
        id = position;
        HashMap<String, String> song = songs.get(id);
        title.setText(song.get("nameArtist") + " - " + song.get("nameMp3"));
        pause.setText("Пауза");
        // The earlier player is released before it is replaced, so only one holds audio resources
        // at a time.
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.start();
            }
        });
        try {
            mediaPlayer.setDataSource(song.get("urlMp3"));
            // Playback starts from onPrepared, not here, because prepareAsync returns before the
            // source is ready.
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mediaPlayer.release();
    }
}
