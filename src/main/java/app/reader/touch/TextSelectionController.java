/*
 * Base touch handling shared by the reading modes. A long press starts a text selection, drags
 * adjust it, and the lift shows a style menu for copying, searching, or turning the selection into
 * an underline, wavy-line or note mark. Marks for the book load in the background at construction
 * and live in the marks list. Committing a selection merges it with overlapping marks and saves
 * the list through HighlightStore. Subclasses call handleTouch first and handle an event
 * themselves only when it returns false. A global layout listener tracks the soft keyboard so the
 * note editor stays above it.
 */
package app.reader.touch;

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

import com.lanviza.xbreader.x.GLReaderView;
import com.lanviza.xbreader.x.TxtReaderActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;

import app.util.ClipboardUtil;
import app.util.HighlightStore;
import app.util.SlideAnimator;
import app.note.StringUtils;

import app.idle.IdRes;
import app.idle.LayoutIds;

import app.format.AnnotationStylePanel;
import app.format.BaseSelector;

import app.base.AppEnvironment;

import app.reader.AnnotationStyle;

import app.thread.ThreadUtils;

import app.widget.TextPopup;

// 长按选中，添加标记

public abstract class TextSelectionController {
    public GLReaderView readerView;
    public int mode = 0; // 0:重置，1:选中模式.
    /**
     * Result of readerView.handleLongPress. A negative value leaves mode unchanged; otherwise it
     * is compared with mark timestamps to find an existing mark under the press.
     */
    public long touchOffset;
    public TextPopup tipPopup;

    public PopupWindow popupWindow = null;
    // 当前文档的所有标记
    public List<AnnotationStyle> marks = new ArrayList<>();

    /**
     * True from a long press until the next up or cancel; that lift opens the menu instead of
     * being forwarded.
     */
    public boolean selecting = false;
    public AnnotationStylePanel menu;

    public String bookPath;

    public View noteLayout;

    public EditText noteEditor;

    /**
     * Line width encodes the mark style throughout: 1 underline, 2 wavy line, 3 note with a label,
     * and 0 no style chosen yet.
     */
    public AnnotationStylePanel.StyleListener menuListener = new BaseSelector() {
        @Override
        public void onPrevious() {
            // 复制
            AnnotationStyle cur = readerView.getCurrentMark();
            // Copy and search need a current mark with non-empty text; each failure shows a toast
            // and leaves the selection open.
            if(cur==null){
                Toast.makeText(readerView.getContext(),"未选中有效区域",Toast.LENGTH_SHORT).show();
                return;
            }
            if(StringUtils.isEmpty(cur.getName())){
                Toast.makeText(readerView.getContext(),"所选区域没有文本",Toast.LENGTH_SHORT).show();
                return;
            }
            ClipboardUtil.copyToClipboard(cur.getName());
            commitSelection();

        }

        @Override
        public void setWavyColor(int color) {
            // 波浪下划线
            AnnotationStyle cur = readerView.getCurrentMark();
            if(cur==null) {
                return;
            }
            cur.setLineWidth(2);
            cur.setColor(color);
            readerView.setCurrentMark(cur);
            readerView.drawFrame();
            // Picking a non-note style closes the note editor and clears its text.
            hideNoteEditor();
        }

        @Override
        public void onNext() {
            //搜索
            AnnotationStyle cur = readerView.getCurrentMark();
            if(cur==null){
                Toast.makeText(readerView.getContext(),"未选中有效区域",Toast.LENGTH_SHORT).show();
                return;
            }
            if(StringUtils.isEmpty(cur.getName())){
                Toast.makeText(readerView.getContext(),"所选区域没有文本",Toast.LENGTH_SHORT).show();
                return;
            }
            String str = cur.getName();
            searchWeb(str);
            commitSelection();

        }

        @Override
        public void setUnderlineColor(int color) {
            // 下划线
            AnnotationStyle cur = readerView.getCurrentMark();
            if(cur==null) {
                return;
            }
            cur.setLineWidth(1);
            cur.setColor(color);
            readerView.setCurrentMark(cur);
            readerView.drawFrame();
            hideNoteEditor();
        }

        @Override
        public void onSave() {
            // 保存所有标记并刷新显示
            readerView.exitMarkMode();
            // Unlike commitSelection, this saves the list as it stands without adding the current
            // selection.
            HighlightStore.saveHighlights(bookPath, marks);
            readerView.setMarkList(marks);
            readerView.cacheNextPage(true); // 刷新显示
            mode = 0;
            dismissPopup();
            refreshView();
            hideNoteEditor();
            pendingMark = null;


        }

        @Override
        public void setIdeaColor(int color) {
            // 自己想法
            AnnotationStyle cur = readerView.getCurrentMark();
            if(cur==null) {
                return;
            }
            cur.setLineWidth(3);
            cur.setColor(color);
            readerView.setCurrentMark(cur);
            readerView.drawFrame();
            // Only the note style opens the editor. commitSelection later stores the editor text
            // as the mark's label.
            noteLayout.setVisibility(View.VISIBLE);
            noteEditor.requestFocus();
            InputMethodManager im  = (InputMethodManager) noteLayout.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            im.showSoftInput(noteEditor,InputMethodManager.SHOW_IMPLICIT);
        }
    };
    public AnnotationStyle pendingMark = null;
    public View noteSaveButton;
    /**
     * Keyboard height is the decor view height minus the bottom of the visible frame; for example,
     * 2340 - 1500 = 840 while the keyboard is open, and 0 once it closes. It becomes the content
     * view's bottom margin so the layout sits above the keyboard.
     */
    public ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            Rect r = new Rect();
            Activity activity = (Activity)readerView.getContext();
            View contentView =activity.findViewById(IdRes.c0);
            activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
            int screenHeight = activity.getWindow().getDecorView().getHeight();
            // 软键盘高度 = 屏幕高度 - 可见区域底部
            int keyboardHeight = screenHeight - r.bottom;
            LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) contentView.getLayoutParams();
            linearParams.bottomMargin = keyboardHeight;
            // In selection mode the menu reappears when the keyboard closes. It is dismissed when
            // the height left above the keyboard is less than the menu offset plus 150 small
            // units.
            if(mode==1){
                if(keyboardHeight==0) {
                    showSelectionMenu();
                }else{
                    if((AppEnvironment.getScreenHeight()-keyboardHeight)<menu.getOffsetY()+AppEnvironment.getDimenSmall()*150){
                        dismissPopup();
                    }
                }
            }
            contentView.requestLayout();
        }
    };
    /**
     * The context must be a TxtReaderActivity containing the views Y3, U3 and r3. The layout
     * listener registered here stays attached until detachLayoutListener runs.
     */
    public TextSelectionController(GLReaderView readerView, String bookPath) {
        this.readerView = readerView;
        this.bookPath = bookPath;
        TxtReaderActivity activity = (TxtReaderActivity)readerView.getContext();
        activity.getWindow().getDecorView().getViewTreeObserver().
                addOnGlobalLayoutListener(layoutListener);
        noteLayout = activity.findViewById(IdRes.Y3);
        noteEditor = noteLayout.findViewById(IdRes.U3);
        noteSaveButton = noteLayout.findViewById(IdRes.r3);
        // An empty note is rejected with a toast; otherwise the save goes through commitSelection.
        noteSaveButton.setOnClickListener(v->{
            if(StringUtils.isEmptyText(noteEditor.getText())){
                Toast.makeText(activity,"请输入文字",Toast.LENGTH_SHORT).show();
                return;
            }
            commitSelection();
        });
        // Stored marks are read off the UI thread, and loadMarks applies them on the UI thread.
        ThreadUtils.runInBackground(() -> loadMarks(bookPath, readerView));
    }

    private void loadMarks(String bookPath, GLReaderView readerView) {
        List<AnnotationStyle> loaded = HighlightStore.fromJson(bookPath);
        ((Activity) readerView.getContext()).runOnUiThread(() -> {
            // Marks added before loading finished are appended after the loaded ones, so neither
            // set is lost.
            loaded.addAll(marks);
            marks = loaded;
            readerView.setMarkList(marks);
            refreshView();
            readerView.cacheNextPage(true); // 刷新显示
        });
    }

    /**
     * Returns false when it consumed the back press, either by closing a tip or by committing an
     * active selection; true leaves the press to the caller.
     */
    public boolean handleBack(){
        if(tipPopup!=null&&tipPopup.isShowing()) {
            tipPopup.dismiss();
            tipPopup = null;
            return false;
        }
        if(mode==0) {
            return true;
        }
        if(mode==1){
            commitSelection();
            return false;
        }
        return true;
    }

    public final void hideNoteEditor() {
        InputMethodManager im  = (InputMethodManager) noteLayout.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        im.hideSoftInputFromWindow(noteLayout.getWindowToken(),0);
        noteLayout.setVisibility(View.GONE);
        noteEditor.setText("");
    }

    public void detachLayoutListener() {
        ((TxtReaderActivity) readerView.getContext()).getWindow().getDecorView().getViewTreeObserver()
                .removeOnGlobalLayoutListener(layoutListener);
    }

    /**
     * Clearing pendingMark means any later commit treats the selection as a new mark.
     */
    public void dismissPopup() {
        if (popupWindow != null) {
            popupWindow.dismiss();
        }

        pendingMark = null;
    }

    public void dismissTip() {
        if(tipPopup==null||!tipPopup.isShowing()) {
            return;
        }
        tipPopup.dismiss();
        tipPopup = null;
    }
    /**
     * Finds the first mark whose timestamp equals the hit offset; only kind 0 hits show its label.
     * The tip goes above the mark when the mark's center is more than 70 small units from the top,
     * and below it otherwise. Horizontally it is offset from the screen center; for example, width
     * 1080 and center X 300 give -240.
     */
    public void onMarkTapped(TouchHit hit){
        Optional<AnnotationStyle> res = marks.stream().filter(it -> it.getTimestamp() == hit.getOffset()).findFirst();
        if(!res.isPresent()) {
            return;
        }
        AnnotationStyle hitMark = res.get();
        if(hit.getKind()==0) {
            if(tipPopup!=null&&tipPopup.isShowing()) {
                tipPopup.dismiss();
            }
            TextPopup.Builder builder = new TextPopup.Builder(readerView);
            builder.setCornerRadius(AppEnvironment.getDimenSmall()*8);
            builder.setText(hitMark.getLabel());
            builder.setBackgroundColor(0xfff5e2b7);
            builder.setArrowSize(AppEnvironment.getDimenSmall()*20);
            Rect contentRect = hit.getBounds();
            int offsetY = contentRect.centerY();
            int offsetX = contentRect.centerX();
            int width = AppEnvironment.getScreenWidth();
            int center = width/2;
            refreshView();
            if(offsetY>AppEnvironment.getDimenSmall()*70) {
                builder.setGravity(Gravity.TOP);
                tipPopup = builder.build();
                tipPopup.show(offsetX-center,(int)(offsetY-AppEnvironment.getDimenSmall()*25),Gravity.TOP);
            }else{
                builder.setGravity(Gravity.BOTTOM);
                tipPopup = builder.build();
                tipPopup.show(offsetX-center,AppEnvironment.getScreenHeight()-offsetY,Gravity.BOTTOM);
            }
        }

    }

    /**
     * A press on an existing mark removes that mark from the list and keeps it as pendingMark. A
     * later commit then replaces it and can carry over its old style.
     */
    public void onLongPressAt(int x, int y) {
        touchOffset = readerView.handleLongPress(x, y);
        if (touchOffset >= 0) {
            mode = 1;
        }
        refreshView();
        if (!marks.isEmpty()) {
            for (AnnotationStyle mark : marks) {
                if (mark.getTimestamp() == touchOffset) {
                    marks.remove(mark);
                    pendingMark = mark;
                    break;
                }
            }

        }
        selecting = true;
    }

    /**
     * Returns true when the event was consumed here.
     */
    public boolean handleTouch(MotionEvent ev) {

        // 优先处理，选中范围滑动，主要用于按下选择，抬起左右两个标签的黄色区域
        if (selecting && (ev.getAction() == MotionEvent.ACTION_CANCEL
                || ev.getAction() == MotionEvent.ACTION_UP)) {
            // On the first lift after a long press with a selection present, a pending mark is
            // redrawn with the list that no longer holds it and is made current. The menu then
            // opens. For a note mark, the editor also opens prefilled with its label, cursor at
            // the end.
            selecting = false;
            if (readerView.getSelectRect() != null) {
                // 选择模式，显示编辑窗口
                if (pendingMark != null) {
                    readerView.setMarkList(marks);
                    readerView.cacheNextPage(true);
                    readerView.setCurrentMark(pendingMark);
                }
                showSelectionMenu();
                if(pendingMark!=null&&pendingMark.getLineWidth()==3) {
                    noteLayout.setVisibility(View.VISIBLE);
                    noteEditor.requestFocus();
                    InputMethodManager im  = (InputMethodManager) noteLayout.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    im.showSoftInput(noteEditor,InputMethodManager.SHOW_IMPLICIT);
                    noteEditor.setText(pendingMark.getLabel());
                    if(StringUtils.isNotEmpty(pendingMark.getLabel())) {
                        noteEditor.setSelection(pendingMark.getLabel().length());
                    }
                }
            }
            refreshView();
            return false;//结束选择模式后忽略其余事件
        }

        // Without an active selection, every event passes to the subclass.
        if (mode == 0) {
            return false;
        }

        // This local variable shadows the field. It reports whether the view still tracks the
        // selection after this event; a lift that ends tracking commits.
        boolean selecting = readerView.dispatchTouch(ev.getX(), ev.getY(), ev.getAction());
        readerView.drawFrame();

        switch (ev.getAction()) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                // 跳出选择状态
                if (!selecting) {
                    commitSelection();
                    return false;
                }
                // 继续选择，显示选择窗口
                if (readerView.getSelectRect() == null) {
                    return false;
                }
                showSelectionMenu();

                return true;
            }
            case MotionEvent.ACTION_DOWN: {
                // 隐藏编辑窗口
                if (selecting) {
                    dismissPopup();
                }
            }
            default: {

            }

        }
        return true;
    }

    public boolean isTipShowing() {
        if(tipPopup==null||!tipPopup.isShowing()) {
            return false;
        }
        return true;
    }

    /**
     * A width-0 mark is kept only when it came from pendingMark, taking the old width.
     * Re-selecting an existing mark and tapping away therefore keeps its style, while a new
     * selection with no style is discarded.
     */
    public void commitSelection() {
        AnnotationStyle mark = readerView.getCurrentMark();
        readerView.exitMarkMode();
        if(mark==null||(mark.getLineWidth()==0&&pendingMark==null)) {
            // 线宽为0时跳过
        }else{

            // An edited mark keeps its old style unless a new one was chosen.
            if(pendingMark!=null&&mark.getLineWidth()==0) {
                mark.setLineWidth(pendingMark.getLineWidth());
            }

        }
        if(mark!=null&&mark.getLineWidth()!=0){
            if(mark.getLineWidth()==3) {
                mark.setLabel(noteEditor.getText().toString());
            }
            // Timestamp and duration act as the start and end of a range. Old ranges inside the
            // new one are removed. One ending inside it is removed and may pull the start left;
            // one starting inside it is removed and may push the end right. For example, new
            // 100–200 with old 50–120 and 180–260 becomes 50–260.
            if(!(marks.isEmpty())) {
                // 合并区域
                long newTimestamp = mark.getTimestamp();
                long newDuration = mark.getDuration();
                Iterator<AnnotationStyle> it = marks.iterator();
                while(it.hasNext()) {
                    AnnotationStyle curItem = it.next();
                    if(mark.getTimestamp()<=curItem.getTimestamp()&&mark.getDuration()>=curItem.getDuration()) {
                        it.remove(); // 新区域覆盖旧区域，直接删除
                        continue;
                    }
                    if(curItem.getDuration()>=mark.getTimestamp()&&
                            curItem.getDuration()<mark.getDuration()) {
                        it.remove(); // 当前区域需要向左边扩展
                        if(curItem.getTimestamp()<newTimestamp) {
                            newTimestamp = curItem.getTimestamp();
                        }
                        continue;
                    }
                    if(curItem.getTimestamp()>mark.getTimestamp()&&
                            curItem.getTimestamp()<mark.getDuration()) {
                        it.remove(); // 当前区域需要向右边扩展,并且旧区域开始位置在新区域内部
                        if(curItem.getDuration()>newDuration) {
                            newDuration = curItem.getDuration();
                        }
                        continue;
                    }
                }
                mark.setTimestamp(newTimestamp);
                mark.setDuration(newDuration);


            }
            // The merged mark is added, then the whole list is saved and handed to the view.
            marks.add(mark);
            HighlightStore.saveHighlights(bookPath, marks);
            readerView.setMarkList(marks);

            readerView.cacheNextPage(true); // 刷新显示
        }

        mode = 0;
        dismissPopup();
        refreshView();
        hideNoteEditor();
        pendingMark = null;

    }

    /**
     * Draws five frames 16 ms apart, blocking the calling thread for about 64 ms.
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
     * Shows C4, slides B4 up over 300 ms, and loads a search for the URL-encoded text in WebView
     * z4.
     */
    public final void searchWeb(String name) {
        Activity activity = (Activity)readerView.getContext();
        WebView view= activity.findViewById(IdRes.z4);
        activity.findViewById(IdRes.C4).setVisibility(View.VISIBLE);
        View view2 = activity.findViewById(IdRes.B4);
        SlideAnimator.getInstance().showFromBottom(view2,300);
        view.loadUrl("https://www.baidu.com/s?word="+Uri.encode(name));
    }

    /**
     * Each call builds a fresh menu and popup, dismissing the previous popup first. It is placed
     * above the selection when more than 120 density pixels lie above it, below it when 90 fit
     * underneath, and otherwise at the selection's vertical middle. For example, at 3x density a
     * top of 500 exceeds 360, so y becomes 500 - 270 = 230.
     */
    public void showSelectionMenu() {
        if(popupWindow!=null) {
            popupWindow.dismiss();
        }

        menu = new AnnotationStylePanel(readerView.getContext(), LayoutIds.d0);

        menu.addListener(menuListener);

        popupWindow = new PopupWindow(
                menu.createView(),
                AppEnvironment.getScreenWidth(),
                (int)(AppEnvironment.getDimenSmall() *70));


        if (readerView.getContext() == null) return;
        if (((Activity) readerView.getContext()).isDestroyed()) return;
        if (popupWindow.isShowing()) return;
        Rect selectRect = readerView.getSelectRect();
        int top = selectRect.top;
        int bottom = selectRect.bottom;
        if(top-AppEnvironment.scaleByDensity(120)>0) {
            popupWindow.showAtLocation(readerView, Gravity.TOP,
                    menu.getOffsetX(),
                    (int)(top-AppEnvironment.scaleByDensity(90))
            );
        }else if(bottom+AppEnvironment.scaleByDensity(90)< readerView.getHeight()){
            popupWindow.showAtLocation(readerView, Gravity.TOP,
                    menu.getOffsetX(),
                    (int)(bottom+AppEnvironment.scaleByDensity(60))
            );
        }else{
            int center = (top + bottom) / 2;
            popupWindow.showAtLocation(readerView, Gravity.TOP,
                    menu.getOffsetX(),
                    center
            );
        }

        // When editing an existing mark, the menu shows that mark's current style.
        if(pendingMark!=null) {
            menu.updateState(pendingMark);
        }

    }

}
