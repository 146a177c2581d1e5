/*
 * Hands a note to native code for rendering, together with the current screen width and the app's
 * temporary directory.
 */
package com.lanviza.xbreader.note;

import model.Note;

import app.storage.AppPaths;

/**
 * 笔记渲染器
 */
public abstract class NoteRenderer {

  /**
   * 渲染笔记
   */
  public static void render(Note note) {
    int paintWidth = AppPaths.getScreenWidth();
    String tempDir = AppPaths.getTempDir();
    // Arguments are matched by position only, and the last three parameters get null.
    nativeRender(note.tempDir, note.fontPath, tempDir, note.mode, paintWidth,
        note.quote, note.remark,
        note.source, note.date,
        null, null, null);
  }
  
  private static native void nativeRender(String tempDir, String coreMqttUrl,
                             String streamDir, int noteWidth, int noteHeight,
                             String noteAuthor, String coreMqttPort,
                             String noteColor,
                             String noteContent, String deviceNo, String macNo,
                             String deviceToken);
}
