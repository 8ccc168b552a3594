/*
 * Parses the kernel's TCP tables into rows of local address, remote address, remote port, state
 * name and owner uid, and finds a process's command name for a uid by scanning /proc. One shared
 * instance keeps two lists: a background thread fills a private list, and a swap publishes it as
 * the list the Get methods index. All task bookkeeping is guarded by the instance's monitor. The
 * getters take no lock and read whatever list was last published, so an index must come from
 * GetNetworkCounts of the same published table.
 */
package com.dorvatia.prj.netcalc;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads the kernel's TCP connection table from procfs in a background thread. The caller polls
 * doDataLoad, swaps the loaded table in with doDataSwap and then reads it through the getters.
 */
public class JNIInterface {
    /**
     * Created lazily in getInstance under the class lock, so every caller shares one task state
     * and one published table.
     */
    private static JNIInterface instance = null;

    /**
     * TCP state names by the st column of /proc/net/tcp. Index 0 is not a state.
     */
    private static final String[] states = { "UNKNOWN", "ESTABLISHED", "SYN_SENT", "SYN_RECV",
            "FIN_WAIT1", "FIN_WAIT2", "TIME_WAIT", "CLOSE", "CLOSE_WAIT", "LAST_ACK", "LISTEN",
            "CLOSING" };

    // One row of the table.
    private static class Connection {
        /**
         * Both addresses are already formatted text, dotted IPv4 or IPv6, and remotePort is the
         * decimal value of the hex port column.
         */
        String localIp;
        String remoteIp;
        int remotePort;
        String status;
        int uid;
    }

    /**
     * The getters read current. The task thread fills loaded, which stays null until it has
     * finished. Every start and stop bumps taskId, so a thread of an older task drops its result.
     */
    private volatile List<Connection> current = new ArrayList<Connection>();
    /**
     * Written by the task thread and read by doDataLoad and doDataSwap, always under this
     * instance's monitor.
     */
    private List<Connection> loaded = null;
    /**
     * Only ever compared for equality, so wrapping past Integer.MAX_VALUE does not change which
     * task wins.
     */
    private int taskId = 0;

    public static synchronized JNIInterface getInstance() {
        if (instance == null) {
            instance = new JNIInterface();
        }
        return instance;
    }

    // Mask bit 1 loads /proc/net/tcp, bit 2 /proc/net/tcp6.
    public synchronized void doTaskStart(final int mask) {
        // The id is captured before the thread starts. Clearing loaded means doDataLoad reports 0
        // until this task, not an earlier one, has finished.
        final int id = ++taskId;
        loaded = null;

        Thread task = new Thread(new Runnable() {
            public void run() {
                // The thread builds its own list and shares it only by assigning it to loaded, so
                // no other thread sees a half-filled table.
                List<Connection> table = new ArrayList<Connection>();
                if ((mask & 1) != 0) {
                    readTable("/proc/net/tcp", table);
                }
                if ((mask & 2) != 0) {
                    readTable("/proc/net/tcp6", table);
                }
                // Taking the same monitor as doTaskStart and doTaskStop makes the id check and the
                // write one step, so a task started or stopped meanwhile cannot be overwritten by
                // this result. A mask of 0 publishes an empty table.
                synchronized (JNIInterface.this) {
                    if (id == taskId) {
                        loaded = table;
                    }
                }
            }
        }, "JNIInterface");
        // A daemon thread does not keep the JVM alive if the app exits while /proc is still being
        // read.
        task.setDaemon(true);
        task.start();
    }

    /**
     * Polling does not consume the result: loaded stays set until the next start or stop, so
     * repeated swaps republish the same list.
     */
    public synchronized int doDataLoad() {
        return loaded != null ? 1 : 0;
    }

    public synchronized void doDataSwap() {
        if (loaded != null) {
            // current is volatile, so getters on other threads see the new list without locking.
            // While nothing is loaded, the previous table stays in place.
            current = loaded;
        }
    }

    /**
     * Any running thread now carries a stale id and drops its table; the published table stays as
     * it was.
     */
    public synchronized void doTaskStop() {
        taskId++;
        loaded = null;
    }

    public int GetNetworkCounts() {
        return current.size();
    }

    public int GetNetworkUID(int i) {
        return current.get(i).uid;
    }

    public String GetNetworkLocalIP(int i) {
        return current.get(i).localIp;
    }

    public String GetNetworkRemoteIP(int i) {
        return current.get(i).remoteIp;
    }

    public int GetNetworkRemotePort(int i) {
        return current.get(i).remotePort;
    }

    public String GetNetworkStatus(int i) {
        return current.get(i).status;
    }

    /**
     * Returns the first field of /proc/<pid>/cmdline of a process whose real uid is uid, or ""
     * if there is none. Processes that vanish or can't be read are skipped, and so are ones with
     * an empty cmdline, such as kernel threads.
     */
    public String GetProcessNamebyUID(int uid) {
        // File.list returns null when the directory cannot be read, and it gives no particular
        // order, so which matching process is found first is not fixed.
        String[] pids = new File("/proc").list();
        if (pids == null) {
            return "";
        }

        for (String pid : pids) {
            // Only numeric entries are process directories; names such as "self" or "net" are
            // skipped.
            if (!pid.matches("[0-9]+")) {
                continue;
            }
            try {
                // A status file without a "Uid:" line yields -1, so it matches only a search for
                // -1.
                if (readUid("/proc/" + pid + "/status") != uid) {
                    continue;
                }
                String name = readCmdline("/proc/" + pid + "/cmdline");
                if (name.length() > 0) {
                    return name;
                }
            } catch (Exception e) {}
        }

        return "";
    }

    // Adds the rows of one table file. A missing file, as with IPv6 disabled, adds nothing.
    private static void readTable(String filePath, List<Connection> table) {
        try {
            BufferedReader in = new BufferedReader(new FileReader(filePath));
            try {
                // The first line is the column header.
                String line = in.readLine();
                while ((line = in.readLine()) != null) {
                    // Columns: sl local rem st tx:rx tr:when retrnsmt uid ...
                    String[] fields = line.trim().split("\\s+");
                    // Fewer than 8 fields means no uid column, so the line is skipped rather than
                    // indexed out of range.
                    if (fields.length < 8) {
                        continue;
                    }
                    // An entry such as "0100007F:1F90" splits into the hex address and the hex
                    // port; 0x1F90 parses to 8080 below.
                    String[] local = fields[1].split(":");
                    String[] remote = fields[2].split(":");

                    Connection conn = new Connection();
                    conn.localIp = formatAddress(local[0]);
                    conn.remoteIp = formatAddress(remote[0]);
                    conn.remotePort = Integer.parseInt(remote[1], 16);
                    // The state column is hex, so "0A" is 10, which is LISTEN; values of 12 or
                    // more fall back to UNKNOWN.
                    int st = Integer.parseInt(fields[3], 16);
                    conn.status = st < states.length ? states[st] : states[0];
                    conn.uid = Integer.parseInt(fields[7]);
                    table.add(conn);
                }
            } finally {
                in.close();
            }
        }
        catch (FileNotFoundException e) {}
        catch (Exception exp) {
            // A parse error ends reading this file, but rows already added to the shared list
            // stay, and the other file is still read.
            exp.printStackTrace();
        }
    }

    /**
     * The kernel prints an address as 32-bit words in host byte order, so 127.0.0.1 is
     * "0100007F" on a little-endian device. Putting each word back in native order gives the
     * bytes in network order.
     */
    private static String formatAddress(String hex) {
        // An 8-character address gives a 4-byte buffer and a 32-character one a 16-byte buffer.
        ByteBuffer buf = ByteBuffer.allocate(hex.length() / 2).order(ByteOrder.nativeOrder());
        for (int k = 0; k < hex.length(); k += 8) {
            // Long.parseLong is needed because words such as "FFFFFFFF" overflow parseInt; the
            // cast keeps the low 32 bits. On a little-endian device "0100007F" is 0x0100007F,
            // written as bytes 7F 00 00 01, which is 127.0.0.1.
            buf.putInt((int) Long.parseLong(hex.substring(k, k + 8), 16));
        }
        byte[] b = buf.array();

        // Any length other than 4 bytes is treated as a 16-byte IPv6 address.
        if (b.length == 4) {
            return formatIPv4(b, 0);
        }
        return formatIPv6(b);
    }

    private static String formatIPv4(byte[] b, int off) {
        // Masking with 0xff turns Java's signed bytes into 0 to 255, so 0xC0 prints 192, not -64.
        return (b[off] & 0xff) + "." + (b[off + 1] & 0xff) + "." + (b[off + 2] & 0xff) + "."
                + (b[off + 3] & 0xff);
    }

    /**
     * Lowercase hex groups with the longest run of two or more zero groups written as "::".
     * IPv4-mapped addresses keep the dotted tail, e.g. "::ffff:127.0.0.1".
     */
    private static String formatIPv6(byte[] b) {
        int[] groups = new int[8];
        for (int k = 0; k < 8; k++) {
            // Each group is two bytes, high byte first, so the bytes 20 01 give the group 0x2001.
            groups[k] = ((b[2 * k] & 0xff) << 8) | (b[2 * k + 1] & 0xff);
        }
        // Groups 0 to 4 zero and group 5 0xffff mark an IPv4-mapped address, whose last four bytes
        // are printed dotted.
        if (groups[0] == 0 && groups[1] == 0 && groups[2] == 0 && groups[3] == 0
                && groups[4] == 0 && groups[5] == 0xffff) {
            return "::ffff:" + formatIPv4(b, 12);
        }

        // A tie goes to the first run.
        int best = -1;
        // Starting bestLen at 1 keeps a single zero group from being compressed, and the strict
        // greater-than in the loop below keeps the first of equal runs.
        int bestLen = 1;
        // Groups 2001:db8:0:0:1:0:0:1 have runs of two at k=2 and at k=5; k=2 wins the tie, giving
        // "2001:db8::1:0:0:1". All zeros gives best 0 and length 8, so the result is "::".
        for (int k = 0; k < 8; k++) {
            int len = 0;
            while (k + len < 8 && groups[k + len] == 0) {
                len++;
            }
            if (len > bestLen) {
                best = k;
                bestLen = len;
            }
        }

        StringBuilder sb = new StringBuilder();
        for (int k = 0; k < 8; k++) {
            if (k == best) {
                sb.append("::");
                // Skips the rest of the run; together with the continue, the loop goes on at the
                // first group after the zeros.
                k += bestLen - 1;
                continue;
            }
            // A colon is added only when the text does not already end in one, so nothing doubles
            // the colon that ends "::".
            if (sb.length() > 0 && sb.charAt(sb.length() - 1) != ':') {
                sb.append(':');
            }
            sb.append(Integer.toHexString(groups[k]));
        }
        return sb.toString();
    }

    // Returns the real uid from the "Uid:" line of a status file, or -1 if there is none.
    private static int readUid(String filePath) throws Exception {
        BufferedReader in = new BufferedReader(new FileReader(filePath));
        try {
            String line;
            while ((line = in.readLine()) != null) {
                if (line.startsWith("Uid:")) {
                    // The "Uid:" line lists real, effective, saved and filesystem uids; the first
                    // of them is the real uid.
                    return Integer.parseInt(line.substring(4).trim().split("\\s+")[0]);
                }
            }
        } finally {
            in.close();
        }
        return -1;
    }

    // Returns the part of a cmdline file before the first NUL.
    private static String readCmdline(String filePath) throws Exception {
        BufferedReader in = new BufferedReader(new FileReader(filePath));
        try {
            StringBuilder name = new StringBuilder();
            int c;
            // read() gives 0 at the NUL and -1 at the end of the file.
            while ((c = in.read()) > 0) {
                // Characters are decoded with FileReader's default charset before being appended.
                name.append((char) c);
            }
            return name.toString();
        } finally {
            in.close();
        }
    }
}
