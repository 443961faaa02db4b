/*
 * Runs the app inside Robolectric as a manual check and prints what each start screen shows. It
 * serves the top-list JSON from a file through a mock web server, then launches each activity the
 * manifest lists as a launcher. It runs the main looper for three seconds, follows at most one
 * activity that screen started, and prints the final screen. TopServer.serve is called before any
 * activity starts, and TopServer.fetched after each launch and before the looper is advanced.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.briroVan.dSasdSas.R;
import com.briroVan.dSasdSas.TopServer;
import com.squareup.okhttp.mockwebserver.MockResponse;
import com.squareup.okhttp.mockwebserver.MockWebServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

/**
 * The start: serves the top list (-Dtop=FILE, default stubs/music.json), starts each launcher
 * activity of the manifest and prints the screen on top. Run with mvn -q test -Dtest=RunApp.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {
    @Rule
    public final MockWebServer server = new MockWebServer();

    @Test
    public void run() throws Exception {
        // The file name comes from the system property top; without it, stubs/music.json is read
        // relative to the working directory.
        String top = new String(Files.readAllBytes(Paths.get(System.getProperty("top", "stubs/music.json"))),
                StandardCharsets.UTF_8);
        TopServer.serve(server, new MockResponse().setBody(top));
        Application app = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        for (ResolveInfo launcher : app.getPackageManager().queryIntentActivities(main, 0)) {
            Activity activity = start(new Intent().setClassName(app, launcher.activityInfo.name));
            TopServer.fetched();
            // Three seconds of simulated time let delayed posts run, such as the splash hand-off
            // that StartTest expects at 3000 ms, so getNextStartedActivity can see it.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                activity = start(next);
            }
            print(activity);
        }
    }

    private static Activity start(Intent intent) throws ClassNotFoundException {
        // buildActivity needs a class, so the intent's component name is loaded and narrowed to
        // Activity; a class that is not an Activity throws ClassCastException.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void print(Activity activity) {
        System.out.println("screen: " + activity.getClass().getName());
        WebView web = activity.findViewById(R.id.webView);
        System.out.println("web view: " + shadowOf(web).getLastLoadedUrl());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("dialog: " + ((TextView) dialog.findViewById(android.R.id.message)).getText());
        }
        ListView list = activity.findViewById(R.id.listView);
        ListAdapter rows = list.getAdapter();
        // A null adapter prints no rows; each row is built without a view to recycle.
        for (int i = 0; rows != null && i < rows.getCount(); i++) {
            android.view.View row = rows.getView(i, null, list);
            System.out.println("  " + ((TextView) row.findViewById(R.id.textview_title)).getText()
                    + " | " + ((TextView) row.findViewById(R.id.textview_description)).getText());
        }
    }
}
