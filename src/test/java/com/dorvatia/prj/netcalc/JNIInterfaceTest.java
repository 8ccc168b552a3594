/*
 * Checks the native connection table by opening real IPv4 and IPv6 loopback sockets, running one
 * load cycle through the JNI interface, and looking for each socket among the rows it returns.
 * listen and connect record every channel they open in the shared sockets list, so closeSockets
 * releases them after each test. load must run after the sockets exist, because it reads a fresh
 * table each time it is called.
 */
package com.dorvatia.prj.netcalc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.Closeable;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ProtocolFamily;
import java.net.StandardProtocolFamily;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/**
 * Opens real loopback sockets and looks for them in the tables JNIInterface loads. Rows are
 * compared as "uid local remote:port state shown", where shown is the local address after
 * MainActivity's two replaceFirst calls.
 */
public class JNIInterfaceTest {
    private final JNIInterface jni = JNIInterface.getInstance();
    /**
     * The process's own uid prefixes every expected row, so only sockets owned by this test
     * process can match.
     */
    private final int uid = (int) new com.sun.security.auth.module.UnixSystem().getUid();
    /**
     * Accepted channels are recorded here too, so that every socket is closed even when an
     * assertion fails midway.
     */
    private final List<Closeable> sockets = new ArrayList<Closeable>();

    @After
    public void closeSockets() throws Exception {
        for (Closeable socket : sockets) {
            socket.close();
        }
    }

    @Test
    public void listsLoopbackConnectionsAndListeners() throws Exception {
        ServerSocketChannel server4 = listen(StandardProtocolFamily.INET, "127.0.0.1");
        ServerSocketChannel server6 = listen(StandardProtocolFamily.INET6, "::1");
        // connect returns {server port, client port}. The client's row has the server port as its
        // remote port, and the accepted socket's row has the client port as its remote port, so
        // each connection must appear twice.
        int[] ports4 = connect(server4, StandardProtocolFamily.INET);
        int[] ports6 = connect(server6, StandardProtocolFamily.INET6);
        List<String> rows = load();
        assertRow(rows, "127.0.0.1 127.0.0.1:" + ports4[0] + " ESTABLISHED 127.0.0.1");
        assertRow(rows, "127.0.0.1 127.0.0.1:" + ports4[1] + " ESTABLISHED 127.0.0.1");
        // MainActivity's replaceFirst("::", "") shows ::1 as "1".
        assertRow(rows, "::1 ::1:" + ports6[0] + " ESTABLISHED 1");
        assertRow(rows, "::1 ::1:" + ports6[1] + " ESTABLISHED 1");

        // A listener shows no port of its own, so check that closing each removes one row.
        String listen4 = uid + " 127.0.0.1 0.0.0.0:0 LISTEN 127.0.0.1";
        String listen6 = uid + " ::1 :::0 LISTEN 1";
        // Other listeners of this uid on the same address would produce an identical row, so the
        // test compares counts before and after closing rather than checking that the row is
        // present.
        int before4 = Collections.frequency(rows, listen4);
        int before6 = Collections.frequency(rows, listen6);
        server4.close();
        server6.close();
        rows = load();
        // For example, if two matching rows existed before, exactly one must remain after server4
        // closes.
        assertEquals(before4 - 1, Collections.frequency(rows, listen4));
        assertEquals(before6 - 1, Collections.frequency(rows, listen6));
    }

    @Test
    public void showsIPv4ClientOfDualStackServerAsIPv4() throws Exception {
        // The client sits in tcp, the accepted socket in tcp6 with IPv4-mapped addresses.
        int[] ports = connect(listen(StandardProtocolFamily.INET6, "::"),
                StandardProtocolFamily.INET);
        List<String> rows = load();
        assertRow(rows, "127.0.0.1 127.0.0.1:" + ports[0] + " ESTABLISHED 127.0.0.1");
        assertRow(rows, "::ffff:127.0.0.1 ::ffff:127.0.0.1:" + ports[1] + " ESTABLISHED 127.0.0.1");
    }

    @Test
    public void findsProcessNameByUid() {
        assertFalse(jni.GetProcessNamebyUID(uid).isEmpty());
        // A uid that no process on this machine uses is expected to give an empty name rather than
        // null.
        assertEquals("", jni.GetProcessNamebyUID(54321));
    }

    private ServerSocketChannel listen(ProtocolFamily family, String address) throws Exception {
        ServerSocketChannel server = ServerSocketChannel.open(family);
        sockets.add(server);
        // Port 0 lets the system pick a free port, which connect reads back through
        // getLocalAddress.
        server.bind(new InetSocketAddress(InetAddress.getByName(address), 0));
        return server;
    }

    // Connects over loopback and returns the server's port and the client's port.
    private int[] connect(ServerSocketChannel server, ProtocolFamily family) throws Exception {
        SocketChannel client = SocketChannel.open(family);
        sockets.add(client);
        int serverPort = ((InetSocketAddress) server.getLocalAddress()).getPort();
        String loopback = family == StandardProtocolFamily.INET ? "127.0.0.1" : "::1";
        client.connect(new InetSocketAddress(InetAddress.getByName(loopback), serverPort));
        // The client connected in blocking mode, so the connection is already queued and accept
        // returns without waiting.
        sockets.add(server.accept());
        return new int[] { serverPort, ((InetSocketAddress) client.getLocalAddress()).getPort() };
    }

    private void assertRow(List<String> rows, String row) {
        assertTrue(uid + " " + row + " not in " + rows, rows.contains(uid + " " + row));
    }

    // Runs one load the way MainActivity does and returns its rows.
    private List<String> load() throws Exception {
        jni.doTaskStart(3);
        long deadline = System.currentTimeMillis() + 5000;
        // Polls every 10 ms until doDataLoad reports 1; fail throws, so a load that never finishes
        // ends the test after 5 seconds.
        while (jni.doDataLoad() != 1) {
            if (System.currentTimeMillis() > deadline) {
                fail("load did not finish");
            }
            Thread.sleep(10);
        }
        jni.doDataSwap();
        jni.doTaskStop();
        // After doDataSwap and doTaskStop the load must report 0 again, so each call of load
        // starts from a stopped task.
        assertEquals(0, jni.doDataLoad());

        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < jni.GetNetworkCounts(); i++) {
            String local = jni.GetNetworkLocalIP(i);
            // Each row reads "uid local remote:port state shown", matching the strings that
            // assertRow prefixes with uid.
            rows.add(jni.GetNetworkUID(i) + " " + local + " " + jni.GetNetworkRemoteIP(i) + ":"
                    + jni.GetNetworkRemotePort(i) + " " + jni.GetNetworkStatus(i) + " "
                    + local.replaceFirst("ffff:", "").replaceFirst("::", ""));
        }
        return rows;
    }
}
