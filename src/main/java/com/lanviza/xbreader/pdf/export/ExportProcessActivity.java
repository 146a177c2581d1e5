/*
 * Shows the R.layout.i screen and holds no state or behavior beyond setting that layout.
 */
package com.lanviza.xbreader.pdf.export;

import android.os.Bundle;

import com.lanviza.xbreader.R;
import com.lanviza.xbreader.base.BaseActivity;

public class ExportProcessActivity extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.i);

    }
}
