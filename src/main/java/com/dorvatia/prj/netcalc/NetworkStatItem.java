/*
 * Holds one app's network usage: its package and process info plus raw send and receive byte
 * counts. Each count setter also recomputes a padded readable string after subtracting the item's
 * own reset reference. A reference must therefore be set before the count it should apply to,
 * because changing only the reference leaves the cached string as it was until the next count is
 * set.
 */
package com.dorvatia.prj.netcalc;

import android.app.ActivityManager;
import android.content.pm.PackageInfo;

class NetworkStatItem {
    protected PackageInfo pkgInfo = null;
    protected ActivityManager.RunningAppProcessInfo runProcInfo = null;
    protected long txBytes = 0;
    protected long rxBytes = 0;
    protected String txReadable = "";
    protected String rxReadable = "";
    /**
     * Per-instance references subtracted when the readable strings are built, separate from the
     * static ones in NetworkStat.
     */
    protected long resetRefTxBytes = 0;
    protected long resetRefRxBytes = 0;
    protected long eclapsedCpuTime = 0;

    public NetworkStatItem() {
        pkgInfo = null;
        txBytes = 0;
        rxBytes = 0;
    }

    public PackageInfo getPkgInfo() {
        return pkgInfo;
    }
    public void setPkgInfo(PackageInfo pkgInfo) {
        this.pkgInfo = pkgInfo;
    }

    public ActivityManager.RunningAppProcessInfo getRunProcInfo() {
        return runProcInfo;
    }
    public void setRunProcInfo(ActivityManager.RunningAppProcessInfo runProcInfo) {
        this.runProcInfo = runProcInfo;
    }

    public void setTxBytes(long txBytes) {
        this.txBytes = txBytes;

        // If the count has fallen below the reference, for example 200 against 500, the raw 200 is
        // shown and the reference is cleared, so later counts are measured from zero.
        if(resetRefTxBytes <= this.txBytes)
            this.txReadable = convertToReadable(this.txBytes - resetRefTxBytes);
        else {
            this.txReadable = convertToReadable(this.txBytes);
            resetRefTxBytes = 0;
        }
    }
    public long getTxBytes() {
        return txBytes;
    }

    public void setRxBytes(long rxBytes) {
        this.rxBytes = rxBytes;

        if(resetRefRxBytes <= this.rxBytes)
            this.rxReadable = convertToReadable(this.rxBytes - resetRefRxBytes);
        else {
            this.rxReadable = convertToReadable(this.rxBytes);
            resetRefRxBytes = 0;
        }
    }
    public long getRxBytes() {
        return rxBytes;
    }


    public void setResetRefTxBytes(long resetRefTxBytes) {
        this.resetRefTxBytes = resetRefTxBytes;
    }
    public long getResetRefTxBytes() {
        return resetRefTxBytes;
    }

    public void setResetRefRxBytes(long resetRefRxBytes) {
        this.resetRefRxBytes = resetRefRxBytes;
    }
    public long getResetRefRxBytes() {
        return resetRefRxBytes;
    }

    /**
     * Uses the raw count, not the reference-adjusted one; 1536 bytes gives 1.5.
     */
    public double getTxKB() {
        return this.txBytes / 1024.0;
    }

    public double getRxKB() {
        return this.rxBytes / 1024.0;
    }

    public String getReadableTx() {
        return this.txReadable;
    }

    public String getReadableRx() {
        return this.rxReadable;
    }

    /**
     * Same scaling as NetworkStat.convertToReadable: 2097152 passes 1024 twice and gives "
     * 2.0MB".
     */
    protected String convertToReadable(long rawData) {
        String suffix = "B";
        double amount = rawData;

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
};
