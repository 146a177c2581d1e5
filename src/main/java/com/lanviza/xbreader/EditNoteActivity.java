/*
 * Edits one Note received under the "extra_note" extra. The title, content and remark fields show
 * the note's source, quote and remark. Saving returns a rebuilt Note under the same key with
 * result code 1. A missing note shows a toast and finishes before any view is bound, so the later
 * methods can rely on note being non-null.
 */
package com.lanviza.xbreader;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.lanviza.xbreader.base.BaseActivity;

import analytics.ApiClient;

import model.Note;

public class EditNoteActivity extends BaseActivity {

    public Note note;
    public EditText titleEdit;
    public EditText contentEdit;
    public EditText remarkEdit;
    public Button saveButton;
    public Button cancelButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_note);
        note = (Note) getIntent().getSerializableExtra("extra_note");
        if (null == note) {
            Toast.makeText(this, "数据错误", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // The order matters: views must be found before fillFields writes into them and before
        // bindListeners attaches to the buttons.
        bindViews();
        fillFields();
        bindListeners();

        ApiClient.reportAction("编辑笔记页");
    }

    public final void bindViews() {
        titleEdit = findViewById(R.id.note_title_edit);
        contentEdit = findViewById(R.id.note_content_edit);
        remarkEdit = findViewById(R.id.note_remark_edit);
        saveButton = findViewById(R.id.save_button);
        cancelButton = findViewById(R.id.cancel_button);
    }

    public final void bindListeners() {
        saveButton.setOnClickListener(this::onSaveClick);
        cancelButton.setOnClickListener(this::onCancelClick);
    }

    public final void fillFields() {
        titleEdit.setText(note.getSource());
        contentEdit.setText(note.getQuote());
        remarkEdit.setText(note.getRemark());
    }

    public final void onSaveClick(View v) {
        if (validateContent()) {
            saveNote();
        }
    }

    /**
     * Cancel and back only finish; setResult is never called on those paths, so the caller
     * receives the platform default RESULT_CANCELED and no note.
     */
    public final void onCancelClick(View v) {
        finish();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Only the content is required. It is trimmed first, so whitespace-only text counts as empty,
     * while an empty title or remark is accepted.
     */
    public final boolean validateContent() {
        if (TextUtils.isEmpty(contentEdit.getText().toString().trim())) {
            Toast.makeText(this, "内容不能为空", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    public final void saveNote() {
        // A new Note is built instead of changing the received one. Date, font, temp directory and
        // mode are copied unchanged. The three edited fields are stored trimmed.
        Note updatedNote = new Note.Builder()
                .setQuote(contentEdit.getText().toString().trim())
                .setRemark(remarkEdit.getText().toString().trim())
                .setSource(titleEdit.getText().toString().trim())
                .setDate(note.getDate())
                .setFontPath(note.getFontPath())
                .setTempDir(note.getTempDir())
                .setMode(note.getMode())
                .build();

        Intent resultIntent = new Intent();
        resultIntent.putExtra("extra_note", updatedNote);
        // The caller must check for result code 1 and read the replacement Note from the
        // "extra_note" extra; the Note it passed in is left unchanged.
        setResult(1, resultIntent);
        Toast.makeText(this, "保存成功", Toast.LENGTH_SHORT).show();
        finish();
    }
}
