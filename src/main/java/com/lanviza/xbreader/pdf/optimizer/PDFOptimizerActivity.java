/*
 * Screen opened with a PDF file path in the "pdfPath" extra. onCreate enables edge-to-edge
 * drawing, inflates its layout and keeps the path in the public pdfPath field.
 */
package com.lanviza.xbreader.pdf.optimizer;

import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Bundle;

import androidx.activity.EdgeToEdge;

import com.lanviza.xbreader.R;
import com.lanviza.xbreader.base.BaseActivity;

import java.util.ArrayList;

public class PDFOptimizerActivity extends BaseActivity {
    public String pdfPath;
    public ArrayList pointList=new ArrayList<>();
    public PointF touchPoint=new PointF();
    public Paint paint=new Paint();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_pdf_optimizer);
        // pdfPath is null when the launching intent carries no "pdfPath" extra.
        pdfPath=getIntent().getStringExtra("pdfPath");
    }
}
