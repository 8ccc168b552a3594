/*
 * Starts MainActivity under Robolectric and checks the four traffic totals on the main screen
 * against NetworkStat's formatting.
 */
package com.dorvatia.prj.netcalc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    @Test
    public void mainScreenShowsTheFourTotals() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Drains the main looper so that the activity's first refresh has written the text views
        // before they are read.
        Phone.settle();

        assertEquals("Mobile sent:" + NetworkStat.getReadableMobileTx(), text(activity, R.id.network_stat_radio_sent));
        assertEquals("Mobile received:" + NetworkStat.getReadableMobileRx(), text(activity, R.id.network_stat_radio_recv));
        // Wi-Fi counts the machine's eth0, whose traffic goes on while the test runs.
        assertTrue(text(activity, R.id.network_stat_wifi_sent).matches("Wi-Fi sent: *\\d+\\.\\d[KMG]?B"));
        assertTrue(text(activity, R.id.network_stat_wifi_recv).matches("Wi-Fi received: *\\d+\\.\\d[KMG]?B"));
    }

    static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
