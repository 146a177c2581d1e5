/*
 * Activity that just sets layout r as its content, with no other setup.
 */
package com.lanviza.xbreader.widget.note;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.lanviza.xbreader.R;

public class NoteTestActivity extends AppCompatActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.r);
    }
}
