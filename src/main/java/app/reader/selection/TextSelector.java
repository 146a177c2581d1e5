/*
 * Creates, edits and saves highlight marks (Annotation) over the reader view. A long press enters
 * state 1 and may lift an existing mark into pendingMark. Drags are forwarded to the reader view,
 * and a release shows a popup menu whose handlers set the mark's style, copy, build a note card or
 * search the web. commitMark merges the current mark with those it overlaps, saves the list
 * through RecordStore, hands it to the reader view and returns to state 0. A layout listener
 * tracks the soft keyboard height to resize the content and to hide or reshow the menu.
 */
package app.reader.selection;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.net.Uri;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.lanviza.xbreader.R;
import com.lanviza.xbreader.x.GLReaderView;
import com.lanviza.xbreader.x.TxtReaderActivity;

import model.Note;
import app.book.BookConfig;
import highlight.HighlightPanel;
import highlight.ListenerAdapter;
import app.util.ClipboardUtil;
import app.note.DateFormatter;
import app.note.RecordStore;
import app.note.SlideAnimator;
import app.note.StringUtils;
import popup.TipPopup;
import app.render.Annotation;
import app.storage.AppPaths;
import app.thread.ThreadUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;

public abstract class TextSelector {
    public GLReaderView readerView;
    /**
     * Selection menu popup; showMenu replaces it on every call.
     */
    public PopupWindow popup;
    public String bookPath;
    /**
     * Marks of this book, excluding any mark lifted into pendingMark. loadMarks replaces the
     * reference, so a held copy of the list goes stale.
     */
    public List<Annotation> marks;
    /**
     * 0 when no selection is active and 1 once beginSelection gets a non-negative position;
     * PageTurner also reads it to route taps and drags.
     */
    public int state;
    /**
     * Tip popup opened by showDrawerAt; it is null or not showing when no tip is open.
     */
    public TipPopup activeDrawer;
    public HighlightPanel actionMenu;
    public View noteView;
    public EditText noteInput;
    public View submitButton;
    /**
     * Position returned by handleLongPress; a negative value leaves state at 0.
     */
    public long touchPosition;

    public TextSelector(GLReaderView readerView, String bookPath) {
        this.state = 0;
        this.popup = null;
        this.marks = new ArrayList<>();
        this.dragPending = false;
        // The underline, wavy-line and thought handlers set type 1, 2 or 3 with the chosen color
        // on the reader view's current mark and redraw. Copy, note and dictionary reject a missing
        // or textless mark with a toast and end with commitMark.
        this.menuListener = new ListenerAdapter() {
            @Override
            public void onCopy() {
                Annotation annotation = readerView.getCurrentMark();
                if (null == annotation) {
                    Toast.makeText(readerView.getContext(), "未选中有效区域", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (StringUtils.isEmpty(annotation.getText())) {
                    Toast.makeText(readerView.getContext(), "所选区域没有文本", Toast.LENGTH_SHORT).show();
                    return;
                }
                ClipboardUtil.copyToClipboard(annotation.getText());
                commitMark();
            }

            @Override
            public void onWavyLineColor(int color) {
                Annotation annotation = readerView.getCurrentMark();
                if (null == annotation) return;
                annotation.setType(2);
                annotation.setColor(color);
                readerView.setCurrentMark(annotation);
                readerView.drawFrame();
                hideNotePanel();
            }

            @Override
            public void onUnderlineColor(int color) {
                Annotation annotation = readerView.getCurrentMark();
                if (null == annotation) return;
                annotation.setType(1);
                annotation.setColor(color);
                readerView.setCurrentMark(annotation);
                readerView.drawFrame();
                hideNotePanel();
            }

            @Override
            public void onSearch() {
                // Leaves selection mode without adding the current mark: the store and the reader
                // view receive marks as it stands, and pendingMark is dropped.
                readerView.quitMarkMode();
                RecordStore.save(bookPath, marks);
                readerView.setMarkList(marks);
                readerView.cacheNextPage(true);
                state = 0;
                dismissMenu();
                refreshView();
                hideNotePanel();
                pendingMark = null;
            }

            @Override
            public void onThoughtColor(int color) {
                Annotation annotation = readerView.getCurrentMark();
                if (null == annotation) return;
                // Type 3 opens the note panel instead of hiding it; the typed text is copied into
                // the mark only in commitMark.
                annotation.setType(3);
                annotation.setColor(color);
                readerView.setCurrentMark(annotation);
                readerView.drawFrame();
                // 显示笔记面板
                noteView.setVisibility(View.VISIBLE);
                noteInput.requestFocus();
                InputMethodManager imm = (InputMethodManager) noteView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(noteInput, InputMethodManager.SHOW_IMPLICIT);
            }

            @Override
            public void onNote() {
                Annotation annotation = readerView.getCurrentMark();
                if (null == annotation) {
                    Toast.makeText(readerView.getContext(), "未选中有效区域", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (StringUtils.isEmpty(annotation.getText())) {
                    Toast.makeText(readerView.getContext(), "所选区域没有文本", Toast.LENGTH_SHORT).show();
                    return;
                }

                // Requires the reader view's context to be the TxtReaderActivity. The card gets
                // the selected text, the mark's note or "" when it has none, the book name and
                // today's date.
                TxtReaderActivity activity = (TxtReaderActivity)readerView.getContext();
                BookConfig book = activity.getBookItem();
                String text = annotation.getText();
                String note = "";
                if (StringUtils.isNotEmpty(annotation.getNote())) {
                    note = annotation.getNote();
                }
                Note.Builder builder = new Note.Builder();
                String source = "引自" + book.getName();
                long timestamp = System.currentTimeMillis();
                String timestampString = "摘录于" + DateFormatter.format(timestamp, "yyyy年MM月dd日");
                Note object = builder
                        .setQuote(text)
                        .setRemark(note)
                        .setSource(source)
                        .setDate(timestampString)
                        .build();

                activity.setupNoteRenderer(object);
                commitMark();
            }

            @Override
            public void onDictionary() {
                Annotation annotation = readerView.getCurrentMark();
                if (null == annotation) {
                    Toast.makeText(readerView.getContext(), "未选中有效区域", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (StringUtils.isEmpty(annotation.getText())) {
                    Toast.makeText(readerView.getContext(), "所选区域没有文本", Toast.LENGTH_SHORT).show();
                    return;
                }
                String word = annotation.getText();
                searchWeb(word);
                commitMark();
            }
        };
        this.pendingMark = null;

        this.readerView = readerView;
        this.bookPath = bookPath;
        // The cast and R.id lookups need the reader activity's layout to contain the note panel;
        // the layout listener stays registered until removeLayoutListener is called.
        TxtReaderActivity activity = (TxtReaderActivity)readerView.getContext();
        activity.getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        this.noteView = activity.findViewById(R.id.note_panel);
        this.noteInput = (EditText)this.noteView.findViewById(R.id.note_input);
        this.submitButton = this.noteView.findViewById(R.id.note_submit);
        this.submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSubmitClicked(activity, v);
            }
        });
        // Marks load off the UI thread, and loadMarks merges them back on it.
        ThreadUtils.runInBackground(() -> loadMarks(bookPath, readerView));
    }

    /**
     * Returns false when it handled back itself (closing an open tip or committing an active
     * selection) and true otherwise.
     */
    public boolean handleBack() {
        if (null != this.activeDrawer && this.activeDrawer.isShowing()) {
            this.activeDrawer.dismiss();
            this.activeDrawer = null;
            return false;
        }
        if (this.state == 0) {
            return true;
        } else {
            if (this.state == 1) {
                commitMark();
                return false;
            }
        }
        return true;
    }

    /**
     * Clearing the input matters because commitMark reads it for type 3 marks just before calling
     * this; onThoughtColor does not clear it itself.
     */
    public final void hideNotePanel() {
        // 将输入法隐藏
        InputMethodManager imm = (InputMethodManager) noteView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(noteView.getWindowToken(), 0);
        noteView.setVisibility(View.GONE);
        noteInput.setText("");
    }

    public void removeLayoutListener() {
        TxtReaderActivity activity = (TxtReaderActivity) readerView.getContext();
        activity.getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
    }


    /**
     * Also clears pendingMark, so once the menu closes, commitMark no longer takes a type from the
     * lifted mark.
     */
    public void dismissMenu() {
        if (null != this.popup) { this.popup.dismiss(); }
        this.pendingMark = null;
    }

    /**
     * Closes only the tip popup; the selection menu is left as it is.
     */
    public void cancelAnimation() {
        if (null != activeDrawer && activeDrawer.isShowing()) {
            this.activeDrawer.dismiss();
            this.activeDrawer = null;
        }
    }

    public boolean isAnimating() {
        return null != activeDrawer && activeDrawer.isShowing();
    }

    /**
     * Empty text shows a toast and keeps the panel open; otherwise commitMark saves the text as
     * the note when the current mark is type 3.
     */
    public final void onSubmitClicked(TxtReaderActivity activity, View v) {
        if (StringUtils.isEmptyText(noteInput.getText())) {
            Toast.makeText(activity, "请输入文字", Toast.LENGTH_SHORT).show();
            return;
        }
        commitMark();
    }

    /**
     * Runs on a background thread. The merge runs via readerView.post on the UI thread, with the
     * loaded marks first and then any committed while loading, so neither set is lost.
     */
    public final void loadMarks(String bookPath, GLReaderView readerView) {
        List<Annotation> loaded = RecordStore.fromJson(bookPath);
        readerView.post(() -> {
            List<Annotation> merged = new ArrayList<>(loaded);
            merged.addAll(marks);
            marks = merged;
            readerView.setMarkList(marks);
            refreshView();
            readerView.cacheNextPage(true);
        });
    }
    /**
     * Matches only a mark's start (getCreatedTime) against the point's position exactly; a point
     * inside a mark but not at its start does not match.
     */
    public static boolean isAtPosition(TouchPoint point, Annotation annotation) {
        return annotation.getCreatedTime() == point.getPosition();
    }

    /**
     * Only type 0 points open a tip, showing the note of the first matching mark, and any open tip
     * is closed first. The tip sits above the point when its center is more than 70 scaled units
     * from the top, and otherwise below, measured up from the screen bottom. Example: screen width
     * 1080 and center x 300 give an x offset of 300 - 540 = -240.
     */
    public void showDrawerAt(TouchPoint point) {
        Optional<Annotation> result = marks.stream()
                .filter(i -> isAtPosition(point, i))
                .findFirst();

        if (!result.isPresent()) {
            return;
        }

        Annotation annotation = result.get();
        if (point.getType() == 0) {
            if (null != activeDrawer && activeDrawer.isShowing()) {
                activeDrawer.dismiss();
            }
            TipPopup.Builder builder = new TipPopup.Builder(readerView);
            builder.setCornerRadius(8f * AppPaths.getDimensionValueE());
            builder.setText(annotation.getNote());
            builder.setBackgroundColor(0xfff5e2b7);
            builder.setTextSize(20f * AppPaths.getDimensionValueE());
            Rect rect = point.getBounds();
            int y1 = rect.centerY();
            int x1 = rect.centerX();
            int halfWidth = AppPaths.getScreenWidth() / 2;
            refreshView();
            if (y1 > 70f * AppPaths.getDimensionValueE()) {
                builder.setGravity(Gravity.TOP);
                activeDrawer = builder.build();
                activeDrawer.showAt(x1 - halfWidth, (int)(y1 - 25f * AppPaths.getDimensionValueE()), Gravity.TOP);
            } else {
                builder.setGravity(Gravity.BOTTOM);
                activeDrawer = builder.build();
                activeDrawer.showAt(x1 - halfWidth, AppPaths.getScreenHeight() - y1, Gravity.BOTTOM);
            }
        }
    }

    /**
     * A mark whose start equals the long-press position is taken out of marks into pendingMark for
     * re-editing. dragPending makes the release of this press show the menu.
     */
    public void beginSelection(int x, int y) {
        touchPosition = readerView.handleLongPress(x, y);
        if (touchPosition >= 0) {
            state = 1;
        }
        refreshView();
        if (!marks.isEmpty()) {
            for (Iterator<Annotation> iterator = marks.iterator(); iterator.hasNext();) {
                Annotation annotation = iterator.next();
                if (annotation.getCreatedTime() == touchPosition) {
                    iterator.remove();
                    pendingMark = annotation;
                    break;
                }
            }
        }
        this.dragPending = true;
    }
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        // Handles the first release after a long press. A lifted mark becomes the current mark and
        // the list without it is set; type 3 also reopens the note panel with its text and the
        // cursor at the end. Returns false so the caller still handles the release.
        if (this.dragPending && (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP)) {
            this.dragPending = false;
            Rect selectedRect = readerView.getSelectRect();
            if (selectedRect != null) {
                // 显示菜单
                if (this.pendingMark != null) {
                    readerView.setMarkList(marks);
                    readerView.cacheNextPage(true);
                    readerView.setCurrentMark(this.pendingMark);
                }
                showMenu();
                if (this.pendingMark != null && this.pendingMark.getType() == 3) {
                    // 显示笔记面板
                    noteView.setVisibility(View.VISIBLE);
                    noteInput.requestFocus();
                    InputMethodManager imm = (InputMethodManager) noteView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(noteInput, InputMethodManager.SHOW_IMPLICIT);
                    noteInput.setText(this.pendingMark.getNote());
                    if (StringUtils.isNotEmpty(this.pendingMark.getNote())) {
                        noteInput.setSelection(this.pendingMark.getNote().length());
                    }
                }
            }
            refreshView();
            return false;
        } else if (this.state == 0) {
            return false;
        } else {
            // In state 1, every event goes to the reader view, and most then return true, which
            // stops PageTurner's gesture handling. A release that dispatchTouch does not handle
            // commits the mark, and a handled down closes the menu during the drag.
            boolean handled = readerView.dispatchTouch(event.getX(), event.getY(), event.getAction());
            readerView.drawFrame();
            if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
                if (!handled) {
                    // 标记的作用域被取消
                    commitMark();
                    return false;
                }
                Rect selectedRect = readerView.getSelectRect();
                if (null == selectedRect) {
                    return false;
                }
                // 显示菜单
                showMenu();
                return true;
            } else if (action == MotionEvent.ACTION_DOWN) {
                if (handled) {
                    dismissMenu();
                }
            }
            return true;
        }
    }

    /**
     * A type 0 mark with no lifted type to inherit is not saved, and neither is a missing one. The
     * state reset, menu and panel closing and the pendingMark clear run in every case.
     */
    public void commitMark() {
        Annotation currentMark = readerView.getCurrentMark();
        readerView.quitMarkMode();
        // A re-edited mark with no style chosen keeps the type of the mark it was lifted from.
        if (currentMark != null && currentMark.getType() == 0 && pendingMark != null) {
            currentMark.setType(pendingMark.getType());
        }
        if (currentMark != null && currentMark.getType() != 0) {
            if (currentMark.getType() == 3) {
                currentMark.setNote(noteInput.getText().toString());
            }
            // The merge treats getCreatedTime and getModifiedTime as a range's start and end.
            // Marks inside the new range are removed, and ones overlapping its start or end are
            // removed and widen it. Example: new [10,20] with [5,12], [15,30], [12,18] and [0,5]
            // becomes [5,30], and only [0,5] is kept.
            if (!marks.isEmpty()) {
                long newCreatedTime = currentMark.getCreatedTime();
                long newModifiedTime = currentMark.getModifiedTime();

                // 删除被完全或部分覆盖的标记
                for (Iterator<Annotation> iterator = marks.iterator(); iterator.hasNext();) {
                    Annotation existingMark = iterator.next();
                    // False only when the old mark lies wholly within the new range, including an
                    // identical range, so that mark is simply removed.
                    if (currentMark.getCreatedTime() > existingMark.getCreatedTime() || currentMark.getModifiedTime() < existingMark.getModifiedTime()) {
                        if (existingMark.getModifiedTime() >= currentMark.getCreatedTime() && existingMark.getModifiedTime() < currentMark.getModifiedTime()) {
                            iterator.remove();
                            if (existingMark.getCreatedTime() < newCreatedTime) {
                                newCreatedTime = existingMark.getCreatedTime();
                            }

                        } else if (existingMark.getCreatedTime() > currentMark.getCreatedTime() && existingMark.getCreatedTime() < currentMark.getModifiedTime()) {
                            iterator.remove();
                            if (existingMark.getModifiedTime() > newModifiedTime) {
                                newModifiedTime = existingMark.getModifiedTime();
                            }
                        }
                    } else {
                        iterator.remove();
                    }
                }

                // The bounds are widened by comparing against the unchanged original range, so the
                // order of the list does not affect the result.
                currentMark.setCreatedTime(newCreatedTime);
                currentMark.setModifiedTime(newModifiedTime);
            }
            marks.add(currentMark);
            RecordStore.save(bookPath, marks);
            readerView.setMarkList(marks);
            readerView.cacheNextPage(true);
        }
        state = 0;
        dismissMenu();
        refreshView();
        hideNotePanel();
        this.pendingMark = null;
    }


    /**
     * Calls drawFrame five times with ThreadUtils.sleep(16) between them on the caller's thread,
     * which waits through all four pauses.
     */
    public void refreshView() {
        readerView.drawFrame();
        ThreadUtils.sleep(16);
        readerView.drawFrame();
        ThreadUtils.sleep(16);
        readerView.drawFrame();
        ThreadUtils.sleep(16);
        readerView.drawFrame();
        ThreadUtils.sleep(16);
        readerView.drawFrame();
    }

    /**
     * The word is escaped with Uri.encode before it is appended to the Baidu search URL.
     */
    public final void searchWeb(String target) {
        Activity activity = (Activity) readerView.getContext();
        // The reader's web panel (R6) and its WebView (P6), the views TxtReaderActivity closes on
        // back.
        WebView webView = (WebView)activity.findViewById(R.id.P6);
        activity.findViewById(R.id.search_panel).setVisibility(View.VISIBLE);
        View bottomLayout = activity.findViewById(R.id.R6);
        SlideAnimator.getInstance().slideInFromBottom(bottomLayout, 300);
        webView.loadUrl("https://www.baidu.com/s?word=" + Uri.encode(target));
    }

    /**
     * Builds a fresh panel and popup on each call. It shows above the selection with the default
     * panel when 155 scaled units fit above its top. Otherwise it shows 30 below the bottom with
     * the color panel when 155 fit below, or else 40 above the vertical middle. Example: top 600
     * with 155 scaling to 465 shows at y 135.
     */
    public void showMenu() {
        if (popup != null) {
            popup.dismiss();
        }

        // 显示气泡菜单
        actionMenu = new HighlightPanel(readerView.getContext(), R.layout.selection_menu);
        actionMenu.addListener(menuListener);
        popup = new PopupWindow(actionMenu.createView(),
                AppPaths.getScreenWidth(), (int)(135f * AppPaths.getDimensionValueE()));

        // These checks run after the popup is built, so an early return leaves popup set but not
        // shown.
        if (readerView.getContext() == null) {
            return;
        }
        if (((Activity) readerView.getContext()).isDestroyed()) {
            return;
        }
        if (popup.isShowing()) {
            return;
        }


        Rect rect = readerView.getSelectRect();
        int startY = rect.top;
        int endY = rect.bottom;
        if (startY - AppPaths.scaleDimension(155f) > 0) {
            popup.showAtLocation(readerView, Gravity.TOP, actionMenu.getOriginX(), (int)(startY - AppPaths.scaleDimension(155f)));
            actionMenu.showDefaultPanel();
        } else if (endY + AppPaths.scaleDimension(155f) < readerView.getHeight()) {
            popup.showAtLocation(readerView, Gravity.TOP, actionMenu.getOriginX(), (int)(endY + AppPaths.scaleDimension(30f)));
            actionMenu.showColorPanel();
        } else {
            int y = (startY + endY) / 2 - (int)(AppPaths.scaleDimension(40f));
            popup.showAtLocation(readerView, Gravity.TOP, actionMenu.getOriginX(), y);
            actionMenu.showDefaultPanel();
        }
        if (pendingMark != null) {
            actionMenu.onSelectionChanged(pendingMark);
        }

        actionMenu.hideTranslateButton();
    }


    /**
     * True from a long press until onTouchEvent handles its release.
     */
    public boolean dragPending;
    public HighlightPanel.Listener menuListener;
    /**
     * Mark that beginSelection lifted out of marks for re-editing; null otherwise.
     */
    public Annotation pendingMark;
    /**
     * The keyboard height is the decor view's height minus the bottom of the visible frame, and it
     * becomes the content's bottom margin.
     */
    public ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            Rect r = new Rect();
            Activity activity = (Activity) readerView.getContext();
            View content = activity.findViewById(R.id.reader_content);

            // 获得当前窗体界面中的显示区域（窗体的总高度减去系统占用高度）
            activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
            // 获得当前窗体界面的高度
            int contentHeight = activity.getWindow().getDecorView().getHeight();

            // 获得软键盘高度
            int keyboardHeight = contentHeight - r.bottom;

            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)content.getLayoutParams();
            boolean marginChanged = params.bottomMargin != keyboardHeight;
            params.bottomMargin = keyboardHeight;
            // In state 1, a closed keyboard reshows the menu, and a keyboard that would cover it
            // dismisses it. Example: screen 2000, keyboard 800, menu origin 1100 and 150 scaling
            // to 450 give 1200 < 1550, so the menu is dismissed.
            if (state == 1) {
                if (keyboardHeight == 0) {
                    showMenu();
                } else if (AppPaths.getScreenHeight() - keyboardHeight < actionMenu.getOriginY() + 150f * AppPaths.getDimensionValueE()) {
                    dismissMenu();
                }
            }
            // A layout pass calls this listener again, so only a new margin asks for one.
            if (marginChanged) {
                content.requestLayout();
            }
        }
    };
}
