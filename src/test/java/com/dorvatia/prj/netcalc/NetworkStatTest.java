/*
 * Tests NetworkStat's and NetworkStatItem's byte formatting, their reset-reference handling, and
 * the fallback to zero when a per-uid counter cannot be read.
 */
package com.dorvatia.prj.netcalc;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Locale;

public class NetworkStatTest {
    @Test
    public void readableFormattingOfBytesKilobytesMegabytesAndGigabytes() {
        // The expected strings use '.' as the decimal mark, so the default locale is fixed to US.
        Locale.setDefault(Locale.US);
        assertEquals("  500.0B", NetworkStat.convertToReadable(500));
        // 1536 / 1024 = 1.5, right-aligned to eight characters like every expected value here.
        assertEquals("   1.5KB", NetworkStat.convertToReadable(1536));
        assertEquals("   3.0MB", NetworkStat.convertToReadable(3L << 20));
        assertEquals("2048.0GB", NetworkStat.convertToReadable(2048L << 30));
        assertEquals("   1.5KB", new NetworkStatItem().convertToReadable(1536));
    }

    @Test
    public void counterBelowItsResetReferenceClearsTheReference() {
        Locale.setDefault(Locale.US);
        NetworkStatItem item = new NetworkStatItem();
        item.setResetRefTxBytes(1000);
        item.setTxBytes(2536);
        // 2536 minus the reference 1000 leaves 1536, shown as 1.5KB.
        assertEquals("   1.5KB", item.getReadableTx());
        item.setResetRefTxBytes(5000);
        item.setTxBytes(1200);
        // 1200 is below the reference 5000, so the reference is cleared and the raw 1200 / 1024 ≈
        // 1.17 is shown, rounded to 1.2KB.
        assertEquals("   1.2KB", item.getReadableTx());
        assertEquals(0, item.getResetRefTxBytes());

        // This machine has neither rmnet0 nor ppp0, so the mobile counter reads 0.
        NetworkStat.setResetMobileRefTxValue(5000);
        assertEquals("    0.0B", NetworkStat.getReadableMobileTx());
        assertEquals(0, NetworkStat.getResetMobileRefTxValue());
    }

    @Test
    public void missingFileGivesZero() {
        assertEquals(0, NetworkStat.getUidTxBytes(12345));
        assertEquals(0, NetworkStat.getUidRxBytes(12345));
    }
}
