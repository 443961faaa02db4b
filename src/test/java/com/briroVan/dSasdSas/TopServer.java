package com.briroVan.dSasdSas;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import com.squareup.okhttp.mockwebserver.Dispatcher;
import com.squareup.okhttp.mockwebserver.MockResponse;
import com.squareup.okhttp.mockwebserver.MockWebServer;
import com.squareup.okhttp.mockwebserver.RecordedRequest;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Answers the app's own top list request: the JVM's http proxy points at a local server.
 */
public final class TopServer {
    private TopServer() {
    }

    /** The top list in the form that JsondSas and Json read: tracks 1..count. */
    public static String tracks(int count) {
        StringBuilder json = new StringBuilder("[");
        for (int i = 1; i <= count; i++) {
            // tracks(0) gives "[]"; tracks(2) gives two objects with ids 1 and 2.
            json.append(i > 1 ? "," : "").append("{\"id\":").append(i)
                    .append(",\"nameArtist\":\"Artist").append(i)
                    .append("\",\"nameMp3\":\"Title").append(i)
                    .append("\",\"urlMp3\":\"http://tracks.example/").append(i).append(".mp3\"}");
        }
        return json.append("]").toString();
    }

    public static void serve(MockWebServer server, final MockResponse response) {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Every request, whatever its path, gets this one response.
                return response;
            }
        });
        // These are JVM-wide and never cleared here, so later plain http connections keep going to
        // this server.
        System.setProperty("http.proxyHost", server.getHostName());
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
    }

    /** Waits for the AsyncTasks started so far, then lets the main looper deliver their results. */
    public static void fetched() throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        // The serial executor runs tasks in order, so this runs only after every task queued
        // earlier.
        AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                done.countDown();
            }
        });
        // After 20 seconds it goes on silently, even with tasks still running.
        done.await(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
