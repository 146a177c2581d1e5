/*
 * Shows a screen built only from the activity_sketch_test layout, with no further setup.
 */
package com.lanviza.xbreader.widget.sketch;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.idle.LayoutIds;

public class SketchTestActivity extends AppCompatActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_sketch_test);
    }
}
