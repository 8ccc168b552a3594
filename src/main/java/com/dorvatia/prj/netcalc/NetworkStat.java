/*
 * Reads byte counters that the kernel exposes as text files for the mobile interface, the Wi-Fi
 * interface and per-app UIDs, and turns them into padded human-readable strings. Every raw getter
 * goes through readNumber, which turns a missing or unreadable file into 0. The readable getters
 * subtract static reset references from the live counters, so a caller can set a reference to the
 * current count to start a fresh tally. When a counter falls below its reference, that reference
 * is cleared to 0. All state is static and shared across the process.
 */
package com.dorvatia.prj.netcalc;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.lang.reflect.Method;

public class NetworkStat {
    /**
     * Mobile interface candidates are tried in order: rmnet0 first, then ppp0.
     */
    private static String mobileRxPath1 = "/sys/class/net/rmnet0/statistics/rx_bytes";
    private static String mobileRxPath2 = "/sys/class/net/ppp0/statistics/rx_bytes";

    private static String mobileTxPath1 = "/sys/class/net/rmnet0/statistics/tx_bytes";
    private static String mobileTxPath2 = "/sys/class/net/ppp0/statistics/tx_bytes";

    private static long initValue = 0;
    /**
     * References subtracted by the getReadable methods; each starts at 0, so readable output
     * begins as the full counter value.
     */
    private static long resetMobileRefTxValue=0;
    private static long resetMobileRefRxValue=0;
    private static long resetWifiRefTxValue=0;
    private static long resetWifiRefRxValue=0;

    protected static void setResetMobileRefTxValue(long specifiedMobileTxValue) {
        resetMobileRefTxValue = specifiedMobileTxValue;
    }
    protected static long getResetMobileRefTxValue() {
        return resetMobileRefTxValue;
    }
    protected static void setResetMobileRefRxValue(long specifiedMobileRxValue) {
        resetMobileRefRxValue = specifiedMobileRxValue;
    }
    protected static long getResetMobileRefRxValue() {
        return resetMobileRefRxValue;
    }
    protected static void setResetWifiRefTxValue(long specifiedWifiTxValue) {
        resetWifiRefTxValue = specifiedWifiTxValue;
    }
    protected static long getResetWifiRefTxValue() {
        return resetWifiRefTxValue;
    }
    protected static void setResetWifiRefRxValue(long specifiedWifiRxValue) {
        resetWifiRefRxValue = specifiedWifiRxValue;
    }
    protected static long getResetWifiRefRxValue() {
        return resetWifiRefRxValue;
    }

    /**
     * Set as a side effect of checkUidStat; the per-UID getters here read their files regardless
     * of it.
     */
    protected static boolean supportUidStat = false;

    // Reads the first line of a statistics file as a number; missing files yield initValue.
    private static long readNumber(String filePath) {
        // A present but empty file gives a null first line and so returns initValue. A line that
        // Long.parseLong rejects lands in the generic catch and also returns it.
        long ret = initValue;

        try
        {
            FileReader fstream = new FileReader(filePath);
            BufferedReader in = new BufferedReader(fstream, 256);
            String line = in.readLine();
            if(line != null) {
                ret = Long.parseLong(line);
            }
            in.close();
            fstream.close();
        }
        catch (FileNotFoundException e) {}
        catch (Exception exp) {
            exp.printStackTrace();
        }

        return ret;
    }

    public static long getUidTxBytes(int uid)  {
        // Per-app TCP send counter; for example, uid 10001 reads /proc/uid_stat/10001/tcp_snd, and
        // a UID with no entry returns 0.
        String uidTxFile = String.format("/proc/uid_stat/%d/tcp_snd", uid);
        return readNumber(uidTxFile);
    }

    public static long getUidRxBytes(int uid)  {
        String uidRxFile = String.format("/proc/uid_stat/%d/tcp_rcv", uid);
        return readNumber(uidRxFile);
    }

    public static long getMobileTxBytes()  {
        long ret = initValue;
        // Only one interface is read: if rmnet0 exists, ppp0 is never consulted, and if neither
        // exists the result is 0.
        if(new File(mobileTxPath1).exists()) {
            ret = readNumber(mobileTxPath1);
        } else if(new File(mobileTxPath2).exists()){
            ret = readNumber(mobileTxPath2);
        }

        return ret;
    }


    public static long getMobileRxBytes()  {
        long ret = initValue;
        if(new File(mobileRxPath1).exists()) {
            ret = readNumber(mobileRxPath1);
        } else if(new File(mobileRxPath2).exists()){
            ret = readNumber(mobileRxPath2);
        }

        return ret;
    }

    public static long getWifiTxBytes()  {
        long ret = initValue;
        // A null or empty property, including the empty string getProp returns on failure, falls
        // back to eth0.
        String wifi = getProp("wifi.interface");

        if( wifi == null || "".equals(wifi) ) {
            wifi = "eth0";
        }

        String txFilePath = "/sys/class/net/" + wifi + "/statistics/tx_bytes";

        if(new File(txFilePath).exists()) {
            ret = readNumber(txFilePath);
        }

        return ret;
    }

    public static long getWifiRxBytes()  {
        long ret = initValue;
        String wifi = getProp("wifi.interface");
        if( wifi == null || "".equals(wifi))
            wifi = "eth0";

        String rxFilePath = "/sys/class/net/" + wifi + "/statistics/rx_bytes";


        if(new File(rxFilePath).exists()) {
            ret = readNumber(rxFilePath);
        }

        return ret;
    }

    public static String getReadableMobileTx() {
        String s;
        // The counter file is read again in each call, so the compared and displayed values come
        // from separate reads. A counter below its reference, such as 3000 against 5000, clears
        // the reference and shows the raw 3000 as "   2.9KB".
        if(getMobileTxBytes() >= getResetMobileRefTxValue()) {
            s = convertToReadable(getMobileTxBytes() - getResetMobileRefTxValue());
        } else {
            setResetMobileRefTxValue(0);
            s = convertToReadable(getMobileTxBytes());
        }

        return s;
    }

    public static String getReadableMobileRx() {
        String s;
        if(getMobileRxBytes() >= getResetMobileRefRxValue()) {
            s = convertToReadable(getMobileRxBytes() - getResetMobileRefRxValue());
        } else {
            setResetMobileRefRxValue(0);
            s = convertToReadable(getMobileRxBytes());
        }

        return s;
    }

    public static String getReadableWifiTx() {
        String s;
        if(getWifiTxBytes() >= getResetWifiRefTxValue()) {
            s = convertToReadable(getWifiTxBytes() - getResetWifiRefTxValue());
        } else {
            setResetWifiRefTxValue(0);
            s = convertToReadable(getWifiTxBytes());
        }

        return s;
    }

    public static String getReadableWifiRx() {
        String s;
        if(getWifiRxBytes() >= getResetWifiRefRxValue()) {
            s = convertToReadable(getWifiRxBytes() - getResetWifiRefRxValue());
        } else {
            setResetWifiRefRxValue(0);
            s = convertToReadable(getWifiRxBytes());
        }

        return s;
    }

    protected static String convertToReadable(long rawData) {
        String suffix = "B";
        double amount = rawData;
        // Divides by 1024 at most three times and stops at GB: 1536 gives "1.5KB", and values past
        // 1024 GB stay in GB. %8s left-pads to eight characters but never truncates, and %.1f uses
        // the default locale's decimal separator.
        if (amount >= 1024) {
            suffix = "KB";
            amount /= 1024;
            if (amount >= 1024) {
                suffix = "MB";
                amount /= 1024;
                if (amount >= 1024) {
                    suffix = "GB";
                    amount /= 1024;
                }
            }
        }
        return String.format("%8s", String.format("%.1f%s", amount, suffix));
    }

    // Reads a system property through the hidden android.os.SystemProperties class.
    private static String getProp(String prop) {
        String output = "";

        try {
            // The class is looked up by reflection and its static get is invoked with a null
            // receiver; any failure is logged and leaves the empty string.
            Class<?> sp = Class.forName("android.os.SystemProperties");
            Method get = sp.getMethod("get",String.class);
            output = (String) get.invoke(null, prop);

        } catch(Exception e) {
            e.printStackTrace();
        }

        return output;
    }

    protected static boolean checkUidStat() {
        // Checks only that the directory exists and records the result in supportUidStat before
        // returning it. An exception is logged and returns false without updating the flag.
        boolean isUidStatExist = false;

        try {
            File dirUidStat = new File("/proc/uid_stat/");
            isUidStatExist = dirUidStat.exists();
            supportUidStat = isUidStatExist;
        } catch(Exception exp) {
            exp.printStackTrace();
        }

        return isUidStatExist;
    }
}
