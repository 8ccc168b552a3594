/*
 * Serves both as a command-line launcher and as a set of helpers for Robolectric tests. main
 * stores its arguments in a system property and runs Screen through JUnitCore. Screen installs the
 * listed packages, opens MainActivity, calls settle so the first refresh completes, and then
 * prints the totals, the list rows and any open dialog before drawing the window to a PNG. rows,
 * popup and items read or tap the list and its popup through texts, which flattens a view tree
 * into a single line of text.
 */
package com.dorvatia.prj.netcalc;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app on Robolectric's stand-in phone: each argument package:uid installs that package,
 * then MainActivity opens, its first refresh runs and the screen is printed and drawn to
 * target/screen.png.
 */
public class Phone {
    public static void main(String[] args) {
        // JUnitCore passes no arguments to the test class, so the package list reaches Screen.show
        // through this property.
        System.setProperty("phone.packages", String.join(" ", args));
        Result result = JUnitCore.runClasses(Screen.class);
        for (Failure failure : result.getFailures())
            System.err.println(failure.getTrace());
        // The exit status is 1 when show failed, so a calling script can detect the failure.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Installs a package as a phone has it; names starting with "android" are system apps. */
    public static void install(String packageName, int uid) {
        PackageInfo pi = new PackageInfo();
        pi.packageName = packageName;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = packageName;
        pi.applicationInfo.uid = uid;
        // The path tells system apps from user apps. For example, android.foo is installed under
        // /system/app/android.foo.apk, and any other name goes under /data/app/.
        pi.applicationInfo.sourceDir = (packageName.startsWith("android") ? "/system/app/" : "/data/app/")
                + packageName + ".apk";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pi);
    }

    /** Runs the main looper until nothing is left on it, so a refresh of the connection list ends. */
    public static void settle() throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Each of at most 100 rounds runs every task that is due. It stops once no task is
        // scheduled. Otherwise it sleeps 50 ms of real time so background threads can post their
        // results, then advances the looper's clock by one second.
        for (int i = 0; i < 100; i++) {
            looper.idle();
            if (looper.getNextScheduledTaskTime().equals(Duration.ZERO))
                return;
            Thread.sleep(50);
            looper.idleFor(Duration.ofSeconds(1));
        }
    }

    /** The texts of each row of the list, as its adapter shows them. */
    public static List<String> rows(MainActivity activity) {
        ListView list = (ListView) activity.findViewById(R.id.network_stat_listview);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            rows.add(texts(list.getAdapter().getView(i, null, list)));
        return rows;
    }

    /** Taps a row of the list and returns the popup that opens. */
    public static PopupWindow popup(MainActivity activity, int position) {
        // Runs pending main-thread work first so the click reaches a list whose adapter is up to
        // date.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf((ListView) activity.findViewById(R.id.network_stat_listview)).performItemClick(position);
        return shadowOf(activity.getApplication()).getLatestPopupWindow();
    }

    /** The popup's items' texts, or taps the item with that title. */
    public static String items(PopupWindow popup, String tap) {
        ViewGroup tracks = (ViewGroup) popup.getContentView().findViewById(R.id.tracks);
        for (int i = 0; i < tracks.getChildCount(); i++)
            if (texts(tracks.getChildAt(i)).equals(tap))
                tracks.getChildAt(i).performClick();
        return texts(tracks);
    }

    private static String texts(View view) {
        if (view instanceof TextView)
            return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "";
        String out = "";
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String text = texts(((ViewGroup) view).getChildAt(i));
                // " | " is inserted only between two non-empty pieces. For example, children "a",
                // "" and "b" give "a | b".
                out += (out.isEmpty() || text.isEmpty() ? "" : " | ") + text;
            }
        return out;
    }

    /**
     * Native graphics mode is needed so that drawing the decor view produces real pixels in the
     * bitmap.
     */
    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Screen {
        @Test
        public void show() throws Exception {
            // Arguments without a colon are skipped, including the single empty one produced when
            // the property is unset. A uid that is not a number makes parseInt throw.
            for (String arg : System.getProperty("phone.packages", "").split(" "))
                if (arg.contains(":"))
                    install(arg.substring(0, arg.indexOf(':')), Integer.parseInt(arg.substring(arg.indexOf(':') + 1)));

            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            settle();

            for (int id : new int[] {R.id.network_stat_radio_sent, R.id.network_stat_radio_recv,
                    R.id.network_stat_wifi_sent, R.id.network_stat_wifi_recv, R.id.network_stat_title_text})
                System.out.println(((TextView) activity.findViewById(id)).getText());
            for (String row : rows(activity))
                System.out.println("  " + row);
            for (Dialog dialog : ShadowDialog.getShownDialogs())
                if (dialog instanceof AlertDialog && dialog.isShowing())
                    System.out.println("[dialog] " + shadowOf((AlertDialog) dialog).getTitle() + ": "
                            + shadowOf((AlertDialog) dialog).getMessage());

            View screen = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            // FileOutputStream throws if the target directory does not exist.
            try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screen drawn to target/screen.png");
        }
    }
}
