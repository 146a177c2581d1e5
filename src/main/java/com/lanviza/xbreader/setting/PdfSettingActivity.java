/*
 * Settings page with five on/off PDF options, each backed by one field of a PdfSettings object
 * loaded once in onCreate. The switches are set from the loaded values before any listener is
 * attached, so the initial setChecked calls save nothing. After that, each toggle sets one field
 * and saves the whole object right away.
 */
package com.lanviza.xbreader.setting;

import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.lanviza.xbreader.R;
import com.lanviza.xbreader.base.BaseActivity;

import analytics.ApiClient;

import app.pdf.PdfSettings;

public class PdfSettingActivity extends BaseActivity {
    /**
     * One instance shared by all five handlers, so every save writes the current values of all
     * options held here.
     */
    public PdfSettings pdfSettings;
    public Switch switchOption1;
    public Switch switchOption2;
    public Switch switchOption3;
    public Switch switchOption4;
    public Switch switchOption5;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf_setting);
        applyStatusBarStyle();
        switchOption1 = findViewById(R.id.pdf_option_switch_1);
        switchOption2 = findViewById(R.id.pdf_option_switch_2);
        switchOption3 = findViewById(R.id.pdf_option_switch_3);
        switchOption4 = findViewById(R.id.pdf_option_switch_4);
        switchOption5 = findViewById(R.id.pdf_option_switch_5);

        pdfSettings = PdfSettings.load();

        switchOption1.setChecked(pdfSettings.getOptionOne());
        switchOption2.setChecked(pdfSettings.getOptionTwo());
        switchOption3.setChecked(pdfSettings.getOptionThree());
        switchOption4.setChecked(pdfSettings.getOptionFour());
        switchOption5.setChecked(pdfSettings.getOptionFive());

        // Each lambda only forwards to a handler; switch N maps to the PdfSettings option with the
        // same number.
        switchOption1.setOnCheckedChangeListener((compoundButton, checked) -> {
            onSwitch1Changed(compoundButton, checked);
        });
        switchOption2.setOnCheckedChangeListener((compoundButton, checked) -> {
            onSwitch2Changed(compoundButton, checked);
        });
        switchOption3.setOnCheckedChangeListener((compoundButton, checked) -> {
            onSwitch3Changed(compoundButton, checked);
        });
        switchOption4.setOnCheckedChangeListener((compoundButton, checked) -> {
            onSwitch4Changed(compoundButton, checked);
        });
        switchOption5.setOnCheckedChangeListener((compoundButton, checked) -> {
            onSwitch5Changed(compoundButton, checked);
        });

        ApiClient.reportAction("PDF设置页");
    }

    /**
     * Sets option one and saves at once; the four handlers below follow the same pattern for
     * options two to five.
     */
    public final void onSwitch1Changed(CompoundButton compoundButton, boolean b) {
        pdfSettings.setOptionOne(b);
        pdfSettings.save();
    }

    private void onSwitch2Changed(CompoundButton compoundButton, boolean b) {
        pdfSettings.setOptionTwo(b);
        pdfSettings.save();
    }

    private void onSwitch3Changed(CompoundButton compoundButton, boolean b) {
        pdfSettings.setOptionThree(b);
        pdfSettings.save();
    }

    private void onSwitch4Changed(CompoundButton compoundButton, boolean b) {
        pdfSettings.setOptionFour(b);
        pdfSettings.save();
    }

    private void onSwitch5Changed(CompoundButton compoundButton, boolean b) {
        pdfSettings.setOptionFive(b);
        pdfSettings.save();
    }
}
