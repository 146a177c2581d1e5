/*
 * Shows the activity_pdf_config layout and adds no behaviour beyond BaseActivity.
 */
package com.lanviza.xbreader;

import android.os.Bundle;

import com.lanviza.xbreader.base.BaseActivity;

public class PdfConfigActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf_config);
    }
}
