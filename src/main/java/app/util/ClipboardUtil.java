/*
 * Replaces the system clipboard's primary clip with the given text as plain text, using the
 * context from AppEnvironment.getContext().
 */
package app.util;

import android.content.ClipData;
import android.content.ClipboardManager;

import app.base.AppEnvironment;

public abstract class ClipboardUtil {
    public static void copyToClipboard(String text) {
        ((ClipboardManager)AppEnvironment.getContext().getSystemService("clipboard")).setPrimaryClip(ClipData.newPlainText("XBReader Copy", text));
    }
}
