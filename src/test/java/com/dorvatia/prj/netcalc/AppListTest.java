/*
 * Runs MainActivity under Robolectric with NetworkStat's uid-stat check and per-uid byte counters
 * answered by ShadowNetworkStat, so the activity shows its per-app traffic list. Each test starts
 * with four installed apps with fixed byte counts, one of them reported as a running process, and
 * with the list sorted by total. Tests then drive the options menu, the row popup and its actions
 * through the Phone helpers, and check row text, colours, the title, menu items, started intents,
 * toasts and dialogs. Several tests change the byte counts between opening a popup and using it,
 * to show that an action follows the app it was opened for.
 */
package com.dorvatia.prj.netcalc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.Menu;
import android.widget.ListView;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The per-app traffic list and its options menu, shown where the phone has /proc/uid_stat. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppListTest.ShadowNetworkStat.class, instrumentedPackages = "com.dorvatia.prj.netcalc")
public class AppListTest {
    /** Stands in for the phone's /proc/uid_stat, which this machine has not: bytes sent and received by uid. */
    @Implements(NetworkStat.class)
    public static class ShadowNetworkStat {
        /**
         * Keyed by uid, each value being {sent, received}. A uid without an entry reads 0 both
         * ways. installApps puts the four apps again before every test, overwriting values changed
         * by an earlier one.
         */
        static Map<Integer, long[]> uidBytes = new HashMap<Integer, long[]>();

        @Implementation
        protected static boolean checkUidStat() {
            // Sets the static flag as well as returning true, so code that reads
            // NetworkStat.supportUidStat also sees uid stats as supported.
            NetworkStat.supportUidStat = true;
            return true;
        }

        @Implementation
        public static long getUidTxBytes(int uid) {
            return uidBytes.containsKey(uid) ? uidBytes.get(uid)[0] : 0;
        }

        @Implementation
        public static long getUidRxBytes(int uid) {
            return uidBytes.containsKey(uid) ? uidBytes.get(uid)[1] : 0;
        }
    }

    MainActivity activity;

    @Before
    public void installApps() throws Exception {
        // 2048 bytes show as 2.0KB and 3 * 1024 * 1024 as 3.0MB, as
        // listShowsInstalledAppsButSystemApps expects.
        app("com.a.app", 10071, 2048, 3 * 1024 * 1024);
        app("com.b.app", 10072, 5000, 1);
        app("com.c.app", 10073, 100, 10000);
        // android.sys is expected to be left out until system apps are included from the menu.
        app("android.sys", 1000, 1, 1);
        // com.b.app runs, as this test's own process.
        ActivityManager.RunningAppProcessInfo running = new ActivityManager.RunningAppProcessInfo();
        running.processName = "com.b.app";
        // The entry carries the test JVM's own pid, so it names a process that exists.
        running.pid = (int) ProcessHandle.current().pid();
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Arrays.asList(running));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Sorting by total gives every test the same starting order.
        menu(R.id.sort_by_total);
    }

    static void app(String packageName, int uid, long sent, long received) {
        Phone.install(packageName, uid);
        ShadowNetworkStat.uidBytes.put(uid, new long[] {sent, received});
    }

    void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
    }

    List<String> rows() {
        return Phone.rows(activity);
    }

    @Test
    public void listShowsInstalledAppsButSystemApps() {
        // By total: com.a.app 3147776 bytes, com.c.app 10100, com.b.app 5001, NetCalc 0. 10000
        // bytes print as 9.8KB (10000 / 1024 is 9.77) and 5000 as 4.9KB.
        assertEquals(Arrays.asList(
                "com.a.app | inactive |    2.0KB sent |    3.0MB received",
                "com.c.app | inactive |   100.0B sent |    9.8KB received",
                "com.b.app | active |    4.9KB sent |     1.0B received",
                "NetCalc | inactive |     0.0B sent |     0.0B received"), rows());
        ListView list = (ListView) activity.findViewById(R.id.network_stat_listview);
        // Row 0 is com.a.app, which is not running, and row 2 is com.b.app, the running one; the
        // two states must use different colours.
        TextView inactive = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.active_state);
        TextView active = (TextView) list.getAdapter().getView(2, null, list).findViewById(R.id.active_state);
        assertEquals(activity.getResources().getColor(R.color.light_blue), inactive.getCurrentTextColor());
        assertEquals(activity.getResources().getColor(R.color.thistle), active.getCurrentTextColor());
    }

    @Test
    public void menuRefreshesAndSwitchesSystemApps() {
        // 9000 bytes is 8.79KB, shown as 8.8KB; the total of 9000 still puts com.b.app third,
        // behind 3MB and 10100.
        ShadowNetworkStat.uidBytes.put(10072, new long[] {9000, 0});
        menu(R.id.refresh);
        assertTrue(rows().get(2).contains("8.8KB sent"));

        // A fresh Menu is passed to onPrepareOptionsMenu, so which of include_sys and exclude_sys
        // it offers can be checked.
        Menu menu = new PopupMenu(activity, null).getMenu();
        activity.onPrepareOptionsMenu(menu);
        assertNull(menu.findItem(R.id.exclude_sys));
        menu(R.id.include_sys);
        assertTrue(rows().size() > 4);
        activity.onPrepareOptionsMenu(menu);
        assertNull(menu.findItem(R.id.include_sys));
        assertNotNull(menu.findItem(R.id.exclude_sys));
        menu(R.id.exclude_sys);
        // Excluding again brings the list back to the four non-system rows.
        assertEquals(4, rows().size());
    }

    @Test
    public void menuSortsTheListAndTitleNamesTheSort() {
        // The expected orders follow from the byte counts: by sent 5000, 2048, 100, 0; by received
        // 3MB, 10000, 1, 0. Only the first row is fixed for the active-state sort.
        String[] expected = {"com.a.app com.c.app com.b.app NetCalc", "com.b.app com.a.app com.c.app NetCalc",
                "com.a.app com.c.app com.b.app NetCalc", "NetCalc com.c.app com.b.app com.a.app", "com.b.app"};
        int[] items = {R.id.sort_by_total, R.id.sort_by_sent, R.id.sort_by_recv, R.id.sort_by_name, R.id.sort_by_cputime};
        String[] titles = {"total", "sent", "received", "name", "active state"};
        for (int i = 0; i < items.length; i++) {
            menu(items[i]);
            String order = "";
            for (String row : rows())
                order += (order.isEmpty() ? "" : " ") + row.substring(0, row.indexOf(" |"));
            // Only the running app stands apart when sorting by active state.
            assertTrue(order, order.startsWith(expected[i]));
            assertEquals("Apps without system apps (Sort by " + titles[i] + "):",
                    ((TextView) activity.findViewById(R.id.network_stat_title_text)).getText().toString());
        }
    }

    @Test
    public void showCpuTimeIsSavedAndSurvivesARestart() throws Exception {
        menu(R.id.show_active_or_cpu);
        // After the toggle the second column reads "CPU time 0ms" in place of the active state.
        assertTrue(rows().get(0).startsWith("com.a.app | CPU time 0ms |"));
        menu(R.id.sort_by_cputime);
        assertTrue(((TextView) activity.findViewById(R.id.network_stat_title_text)).getText().toString().contains("CPU time"));

        // A new process starts with the field's initial value; the saved choice must win.
        java.lang.reflect.Field shown = MainActivity.class.getDeclaredField("IsShowActive");
        shown.setAccessible(true);
        shown.set(null, true);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(rows().toString().contains("com.a.app | CPU time 0ms |"));
        Menu menu = new PopupMenu(activity, null).getMenu();
        activity.onPrepareOptionsMenu(menu);
        // With CPU time shown, the menu item offers switching back.
        assertEquals("Show active state", menu.findItem(R.id.show_active_or_cpu).getTitle());
    }

    @Test
    public void exitFinishes() {
        menu(R.id.exit);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void rowPopupOpensBelowTheRowAndCancelCloses() {
        // Row 0 sits near the top of the list, so the popup opens below it with the up arrow and
        // the centre animation.
        PopupWindow popup = Phone.popup(activity, 0);
        assertTrue(popup.isShowing());
        assertEquals("Uninstall | Kill | Connection detail | Cancel", Phone.items(popup, null));
        View item = ((android.view.ViewGroup) popup.getContentView().findViewById(R.id.tracks)).getChildAt(0);
        assertNotNull(((ImageView) item.findViewById(R.id.icon)).getDrawable());
        assertEquals(View.VISIBLE, popup.getContentView().findViewById(R.id.arrow_up).getVisibility());
        assertEquals(View.INVISIBLE, popup.getContentView().findViewById(R.id.arrow_down).getVisibility());
        assertEquals(R.style.Animations_PopDownMenu_Center, popup.getAnimationStyle());

        Phone.items(popup, "Cancel");
        assertFalse(popup.isShowing());
    }

    @Test
    public void uninstallAsksToDeleteTheRowsPackage() {
        PopupWindow popup = Phone.popup(activity, 0);
        // The periodic refresh re-sorts the list while the popup is open.
        ShadowNetworkStat.uidBytes.put(10073, new long[] {1L << 30, 0});
        activity.updateData();
        Phone.items(popup, "Uninstall");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, intent.getAction());
        assertEquals("package:com.a.app", intent.getDataString());
        assertFalse(popup.isShowing());
    }

    @Test
    public void killOpensManageApplicationsOnlyForARunningApp() {
        // com.a.app is not among the running processes, so Kill only shows a toast and starts
        // nothing.
        Phone.items(Phone.popup(activity, 0), "Kill");
        assertEquals("This app is not running.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Row 2 is com.b.app, the running app; zeroing its bytes moves it to the end before Kill
        // is clicked.
        PopupWindow popup = Phone.popup(activity, 2);
        ShadowNetworkStat.uidBytes.put(10072, new long[] {0, 0});
        activity.updateData();
        Phone.items(popup, "Kill");
        assertEquals("com.android.settings.ManageApplications",
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void connectionDetailListsTheAppsConnections() throws Exception {
        // com.d.app has this test's own uid, so the socket opened here is one of its connections.
        app("com.d.app", (int) new com.sun.security.auth.module.UnixSystem().getUid(), 1, 1);
        // Refresh makes the newly installed com.d.app appear in the list.
        menu(R.id.refresh);
        // Port 0 takes any free loopback port. The client's connection gives this uid an
        // established TCP connection to that port.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
                Socket client = new Socket("127.0.0.1", server.getLocalPort())) {
            // The row is found by its exact text, since its position depends on the other apps'
            // totals.
            Phone.items(Phone.popup(activity, rows().indexOf("com.d.app | inactive |     1.0B sent |     1.0B received")), "Connection detail");
            ShadowNetworkStat.uidBytes.put(10072, new long[] {0, 0});
            activity.updateData();
            // The detail dialog is read only after Phone.settle, as it appears only once the
            // settled work is done.
            Phone.settle();
            AlertDialog detail = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals("com.d.app", shadowOf(detail).getTitle());
            assertNotNull(((ImageView) detail.findViewById(android.R.id.icon)).getDrawable());
            // The message lists the connection as "Connected to " plus the remote address and
            // port, one per line.
            assertTrue(shadowOf(detail).getMessage().toString().contains("Connected to 127.0.0.1:" + server.getLocalPort() + "\n"));
            // Closing the dialog before the try block ends keeps it from being the latest dialog
            // in the check below.
            detail.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }

        // com.a.app's uid owns no connections, so its detail shows the empty message.
        Phone.items(Phone.popup(activity, 0), "Connection detail");
        Phone.settle();
        AlertDialog detail = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("com.a.app", shadowOf(detail).getTitle());
        assertEquals("No running connection.", shadowOf(detail).getMessage());
    }
}
