/*
 * Keeps a reading screen awake while the user is active. onCreate sets FLAG_KEEP_SCREEN_ON, and
 * every key or touch dispatched to the window stamps lastTouchTime. A Handler poll runs every 60
 * seconds and clears the flag once the idle time exceeds timeoutMillis. The paused field, set in
 * onPause and cleared in onResume, skips the idle test while the activity is in the background.
 * The class also renders a Note into a share dialog whose results come back under request code 1,
 * and answers WebView new-window requests in place.
 */
package com.lanviza.xbreader;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import config.AppConfig;

import com.lanviza.xbreader.base.BaseActivity;
import com.lanviza.xbreader.note.NoteRenderer;

import account.FontLocator;

import app.share.ShareController;

import app.storage.AppPaths;

import model.Note;

/**
 * Base for reading screens. It keeps the screen on and clears FLAG_KEEP_SCREEN_ON once no key or
 * touch has been dispatched for timeoutMillis.
 */
public class AbstractRenderActivity extends BaseActivity {

    public Handler handler = new Handler();
    public Runnable hideRunnable = this::checkScreenTimeout;

    public long lastTouchTime = 0;

    /**
     * Idle limit in milliseconds, chosen in onCreate from AppConfig option 1, 2 or 3 (5, 10 or 30
     * minutes). Any other option leaves it at 0, so any check after the clock has moved past
     * lastTouchTime clears the screen-on flag.
     */
    public long timeoutMillis = 0;

    public volatile boolean paused = false;

    public final void checkScreenTimeout() {
        //定时轮询这个方法，一旦发现不需要常亮了，就直接清除常亮标志位
        scheduleScreenCheck();
    }

    /**
     * Posts hideRunnable again 60 000 ms ahead (12 * 5 * 1000) before testing, which keeps the
     * poll alive. When not paused and idle past the limit, it clears the flag and removes that
     * just-posted callback, ending the poll. Example: with timeoutMillis 300 000 and the last
     * touch 301 000 ms ago, the flag is cleared.
     */
    private void scheduleScreenCheck() {
        handler.postDelayed(hideRunnable, 12 * 5 * 1000);
        if(!paused){
            if ((System.currentTimeMillis() - lastTouchTime) > timeoutMillis) {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                handler.removeCallbacks(hideRunnable);
            }
        }
    }

    public ShareController noteViewer;


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 results go to the ShareController built in setupNoteRenderer; noteViewer
        // stays null until that method has run.
        if (requestCode == 1) {
            if (noteViewer != null) {
                noteViewer.onActivityResult(resultCode, data);
            }
        }
    }

    /**
     * Fills in the note's font path, a temporary "note" subdirectory and mode 1 before
     * NoteRenderer.render runs. The new ShareController is kept in noteViewer so that
     * onActivityResult can reach it.
     */
    public void setupNoteRenderer(Note note) {
        note.setFontPath(FontLocator.findFontPath());
        note.setTempDir(AppPaths.getTempSubDir("note"));
        note.setMode(1);
        NoteRenderer.render(note);

        noteViewer = new ShareController(this);
        noteViewer.showShareDialog(note);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        lastTouchTime = System.currentTimeMillis();
        AppConfig ac = AppConfig.getInstance();
        if (ac.getOption() == 1) {
            timeoutMillis = 5 * 60 * 1000;
        } else if (ac.getOption() == 2) {
            timeoutMillis = 10 * 60 * 1000;
        } else if (ac.getOption() == 3) {
            timeoutMillis = 30 * 60 * 1000;
        }
        scheduleScreenCheck();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(hideRunnable);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        lastTouchTime = System.currentTimeMillis();
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        lastTouchTime = System.currentTimeMillis();
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        paused = false;
        // Handler.hasCallbacks exists only from API 29, so only there does resuming restart a poll
        // that the idle check has ended.
        if (Build.VERSION.SDK_INT >= 29) {
            if (!handler.hasCallbacks(hideRunnable)) {
                scheduleScreenCheck();
            }
        }
    }

    /**
     * Answers a page's request for a new window (WebChromeClient.onCreateWindow): the requested
     * window's URL is loaded in view itself instead of opening a new window.
     */
    public static boolean openNewWindowInPlace(WebView view, Message resultMsg) {
        // The throwaway WebView handed back through WebViewTransport never shows content itself:
        // its first URL load is cancelled and sent to the original view instead.
        WebView targetView = new WebView(view.getContext());
        targetView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView v, String url) {
                view.loadUrl(url);
                return true;
            }
        });
        ((WebView.WebViewTransport) resultMsg.obj).setWebView(targetView);
        resultMsg.sendToTarget();
        return true;
    }

}
