/*
 * Runs MainActivity under Robolectric with no uid-stat replacement, so, since this machine has no
 * /proc/uid_stat, the activity lists live TCP connections read from /proc instead. Real helper
 * processes, running under other uids and named the way Android names app processes, hold
 * connections to a loopback server the test owns. Tests then check the first-start warning, the
 * progress dialog, the rows and their icons, the refresh button and the row popup. After each test
 * the helper processes are killed and the server closed, so no connection carries over to the next
 * test.
 */
package com.dorvatia.prj.netcalc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.PopupWindow;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The list of live connections, shown where the phone has no /proc/uid_stat (as on this machine). */
@RunWith(RobolectricTestRunner.class)
public class ConnectionListTest {
    /**
     * Static so that hold can read the port; a new server is opened before every test.
     */
    static ServerSocket server;
    static List<Process> processes = new ArrayList<Process>();

    @Before
    public void openServer() throws Exception {
        // Port 0 takes any free port. The server never accepts; the kernel queues connections, up
        // to the backlog of 50, and they are still established.
        server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
    }

    @After
    public void stopProcesses() throws Exception {
        // Waiting after the forced kill makes sure the processes, and so their sockets, are gone
        // before the server closes.
        for (Process process : processes)
            process.destroyForcibly().waitFor();
        processes.clear();
        server.close();
    }

    /** Starts a process of another uid, named as Android names an app's process, holding connections to the server. */
    static void hold(String name, int uid, int connections) throws Exception {
        String opens = "";
        for (int k = 0; k < connections; k++)
            opens += "exec " + (3 + k) + "<>/dev/tcp/127.0.0.1/" + server.getLocalPort() + "; ";
        // setpriv switches the real and effective uid and gid and drops supplementary groups,
        // which needs the privilege to change uid. exec -a makes name the first field of sleep's
        // cmdline, and sleep inherits the open sockets.
        Process process = new ProcessBuilder("setpriv", "--reuid=" + uid, "--regid=" + uid, "--clear-groups",
                "bash", "-c", opens + "exec -a " + name + " sleep 60").start();
        processes.add(process);
        // The connections open before the exec, so once cmdline starts with name they exist. The
        // loop waits at most 100 times 50ms, five seconds.
        for (int i = 0; i < 100 && !new String(Files.readAllBytes(Paths.get("/proc/" + process.pid() + "/cmdline"))).startsWith(name); i++)
            Thread.sleep(50);
    }

    @Test
    public void firstStartWarnsOnceAndItsOkRefreshes() throws Exception {
        Phone.install("com.alpha.app", 10061);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Phone.settle();
        // The first dialog shown is the warning that per-app stats are not supported.
        AlertDialog warning = (AlertDialog) ShadowDialog.getShownDialogs().get(0);
        assertTrue(warning.isShowing());
        assertEquals(activity.getString(R.string.msg_not_support_app_stat), org.robolectric.Shadows.shadowOf(warning).getMessage());
        // Nothing holds a connection yet, so the list is empty.
        assertEquals(0, Phone.rows(activity).size());

        hold("com.alpha.app", 10061, 1);
        // Clicking OK triggers a reload, which now finds the connection just opened.
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.settle();
        assertFalse(warning.isShowing());
        assertEquals(1, Phone.rows(activity).size());

        // Dialogs shown so far are counted, so only the ones from the second start are checked;
        // all of them must be progress dialogs, meaning the warning appears only once.
        int shown = ShadowDialog.getShownDialogs().size();
        Robolectric.buildActivity(MainActivity.class).setup();
        Phone.settle();
        for (Dialog dialog : ShadowDialog.getShownDialogs().subList(shown, ShadowDialog.getShownDialogs().size()))
            assertTrue(dialog instanceof ProgressDialog);
    }

    @Test
    public void listShowsConnectionsOfInstalledAppsByPackageName() throws Exception {
        Phone.install("org.beta.app", 10062);
        Phone.install("com.alpha.app", 10063);
        hold("org.beta.app", 10062, 1);
        // The ":remote" suffix is expected to be dropped, so the connection still shows under
        // com.alpha.app.
        hold("com.alpha.app:remote", 10063, 1);
        // This process takes the app's own package name; its two connections to the same address
        // are expected as a single NetCalc row.
        hold("com.dorvatia.prj.netcalc", 10064, 2);
        // A process whose name matches no installed package is expected to produce no row.
        hold("not.installed.app", 10065, 1);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Index 0 is the warning, so index 1 is the progress dialog shown while the list loads.
        Dialog progress = ShadowDialog.getShownDialogs().get(1);
        assertTrue(progress instanceof ProgressDialog);
        Phone.settle();
        assertFalse(progress.isShowing());

        String remote = "ESTABLISHED | 127.0.0.1:" + server.getLocalPort();
        assertEquals(Arrays.asList("com.alpha.app | " + remote, "NetCalc | " + remote, "org.beta.app | " + remote),
                Phone.rows(activity));
        ListView list = (ListView) activity.findViewById(R.id.network_stat_listview);
        ImageView icon = (ImageView) list.getAdapter().getView(0, null, list).findViewById(R.id.item_image);
        assertNotNull(icon.getDrawable());
    }

    @Test
    public void refreshButtonReloadsTheList() throws Exception {
        Phone.install("com.alpha.app", 10066);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Phone.settle();
        assertEquals(0, Phone.rows(activity).size());

        hold("com.alpha.app", 10066, 1);
        // The refresh button reloads the list without going through the menu.
        activity.findViewById(R.id.refresh_btn).performClick();
        Phone.settle();
        assertEquals(1, Phone.rows(activity).size());
    }

    @Test
    public void rowPopupUninstallsOrKillsTheConnectionsApp() throws Exception {
        Phone.install("com.alpha.app", 10067);
        hold("com.alpha.app", 10067, 1);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Phone.settle();

        PopupWindow popup = Phone.popup(activity, 0);
        // Rows of this list offer no Connection detail item.
        assertEquals("Uninstall | Kill | Cancel", Phone.items(popup, "Uninstall"));
        Intent intent = org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, intent.getAction());
        assertEquals("package:com.alpha.app", intent.getDataString());

        // The held process is named like the app, so Kill goes on to open ManageApplications.
        Phone.items(Phone.popup(activity, 0), "Kill");
        assertEquals("com.android.settings.ManageApplications",
                org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
