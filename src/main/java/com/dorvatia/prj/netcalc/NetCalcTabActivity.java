/*
 * A tab-based activity whose startup only runs the base TabActivity creation and adds no tabs of
 * its own.
 */
package com.dorvatia.prj.netcalc;

import android.app.TabActivity;
import android.os.Bundle;

public class NetCalcTabActivity extends TabActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
