/*
 * Shows activity_test2 without an action bar as a diagnostic screen. On API 34 and above, where
 * the method exists, it prints the default typeface's system font family name, and it prints the
 * reader view's size to standard output.
 */
package com.lanviza.xbreader;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.lanviza.xbreader.x.ReaderView;

import java.io.File;

public class TestActivity2 extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test2);
        getSupportActionBar().hide();
        Typeface defaultTypeface = Typeface.DEFAULT;
        if (Build.VERSION.SDK_INT >= 34) {
            String systemFontFamilyName = defaultTypeface.getSystemFontFamilyName();
            System.out.println(systemFontFamilyName);
        }
        File fontDir = new File("/system/fonts");
        fontDir.listFiles();
        System.out.println("a");
        Paint paint = new Paint();

        paint.getTypeface();

        ReaderView readerView = findViewById(R.id.reader_view);
        // Posting defers the read until after onCreate returns, when the view has had a chance to
        // be measured; reading the size directly here would give 0 by 0.
        readerView.post(()->printSize(readerView));
    }
    public static void printSize(ReaderView v){
        int width=v.getWidth();
        int height=v.getHeight();
        System.out.println("width:"+width+" height:"+height);
    }
}
