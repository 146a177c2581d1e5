/*
 * Entry screen of the PDF optimizer. Its button opens the system chooser for openable PDF content,
 * using request code 100. onActivityResult turns the returned URI into a file path with
 * UriPathUtils and starts PDFOptimizerActivity with that path in the "pdfPath" extra. Orientation
 * is locked to portrait unless auto-rotate is on in AppConfig.
 */
package com.lanviza.xbreader.pdf.optimizer;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;

import config.AppConfig;

import com.lanviza.xbreader.R;
import com.lanviza.xbreader.base.BaseActivity;

import app.note.StringUtils;
import app.note.UriPathUtils;

public class PDFOptimizerStartActivity extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        if(!AppConfig.getInstance().isAutoRotate()){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf_optimizer_start);
        applyStatusBarStyle();
        findViewById(R.id.select_file_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("application/pdf");
                Intent chooser = Intent.createChooser(intent, "选择PDF文件");
                // Request code 100 must match the check in onActivityResult, or the picked file is
                // ignored.
                startActivityForResult(chooser,100);
            }
        });

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode==100){
            // A cancelled pick, a null intent or a result without a URI returns silently. Only a
            // URI that yields no path shows the toast.
            if(resultCode!=RESULT_OK)
                return;
            if(data==null)
                return;
            if(data.getData()!=null){
                String path= UriPathUtils.getPath(this,data.getData());
                if(StringUtils.isEmpty(path)) {
                    showToast("未找到文件");
                    return;
                }
                Intent intent = new Intent(this,PDFOptimizerActivity.class);
                // The extra key "pdfPath" must match the key PDFOptimizerActivity reads in
                // onCreate.
                intent.putExtra("pdfPath",path);
                startActivity(intent);
            }
        }

    }
}
