/*
 * Provides the shared drawer, catalog, bookmark, search and web-view wiring for PDF reader
 * screens, leaving page navigation to subclasses through jumpToPage, onBookmarkPageSelected and
 * the page-number getters. The document field must be set before setupViews, setupDrawer and
 * setupWebView, which look up views by id and attach listeners that route clicks back into these
 * hooks. The left panel holds three tabs, and the chosen tab is saved per book under a preference
 * key built from the book key. A new bookmark gets a summary built from the page's typesetting
 * JSON, and a search result comes back through onActivityResult as a page to jump to.
 */
package com.lanviza.xbreader.pdf.reader;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

import com.google.android.material.button.MaterialButton;
import com.lanviza.xbreader.AbstractRenderActivity;
import com.lanviza.xbreader.R;
import com.lanviza.xbreader.pdf.TypesetService;
import com.lanviza.xbreader.pdf.core.PageTypesetter;
import com.lanviza.xbreader.pdf.search.PDFSearchActivity;

import app.note.BookFileHelper;
import app.note.CatalogBuilder;
import app.note.DateFormatter;
import app.note.FileUtils;
import app.util.CollectionUtil;
import app.note.SlideAnimator;
import app.note.StringUtils;
import app.pdf.core.BookData;
import app.pdf.core.TextItem;
import app.render.Bookmark;
import app.render.OutlineAdapter;
import app.storage.ConfigPreferences;
import app.thread.ThreadUtils;
import model.Note;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractPDFRenderActivity extends AbstractRenderActivity {


    ///左侧的标记视图
    public MarkListView markListView;
    ///左侧的书签视图
    public BookMarkListView bookMarkListView;

    public TextView firstTabView;
    public TextView secondTabView;
    public TextView thirdTabView;

    public DrawerLayout drawerLayout;

    public ExpandableListView catalogListView;
    public BaseExpandableListAdapter catalogAdapter;

    /**
     * Book being read; setupViews, the bookmark and search handlers and the drawer header all read
     * its book key, bookmarks or column count without a null check.
     */
    public BookData document;

    /**
     * Filled by CatalogBuilder in setupDrawer; the click handlers cast each element, and each
     * child from getItems, to TextItem.
     */
    public List catalogList;

    public View addBookmarkButton;


    /**
     * Assigned in setupWebView, which also wires the click that makes onBackToTopClick slide it
     * out.
     */
    public View backToTopView;

    ///当前页码，显示在目录侧边栏中，可选重写
    public int getCurrentPageNumber() {
        // The drawer header reads this on every open, so without an override it always shows 0.
        return 0;
    }

    /**
     * Page the add-bookmark button acts on; document.hasBookmark is checked against it before a
     * new bookmark is made.
     */
    public abstract int getCurrentPageIndex();

    ///重写这个方法来跳转到特定的页面
    public void jumpToPage(int pageIndex) {
    }

    ///添加书签
    public void addBookmark(int pageIndex) {
        // The summary and a millisecond timestamp are captured at the moment the bookmark is
        // added.
        Bookmark bookmark = new Bookmark();
        bookmark.setPageNo(pageIndex);
        bookmark.setAbstractText(getPageSummary(pageIndex));
        bookmark.setTime(System.currentTimeMillis());
        document.addBookmark(bookmark);
        findViewById(R.id.w4).postInvalidate();
        showToast("书签添加成功！");
    }

    ///解析页面的排版数据来生成摘要
    public final String getPageSummary(int pageIndex) {
        // Tries the OCR result for the page first, then the catalog JSON keyed by book key and
        // page; if neither passes PageTypesetter.isValidResult, the placeholder comes back without
        // any file being read.
        String ocrPagePath = BookFileHelper.getOcrPagePath(document, pageIndex);
        if (!PageTypesetter.isValidResult(ocrPagePath)) {
            ocrPagePath = BookFileHelper.getCatalogJsonPath(document.getBookKey(), pageIndex);
            if (!PageTypesetter.isValidResult(ocrPagePath)) {
                return "暂无摘要";
            }
        }
        String jsonString = FileUtils.readText(ocrPagePath);
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            JSONArray documentList = jsonObject.getJSONArray("documentList");
            String summary = "";
            // Document entries are read in turn, and all of them add to one summary until it
            // passes 120 characters.
            for (int i = 0; i < documentList.length(); i++) {
                JSONObject documentJson = documentList.getJSONObject(i);
                // Holds the row ids named by paragraphs of the listed types, deduplicated with
                // contains; as boxed Integers in a raw list, the later contains(id) matches by
                // value.
                List rowIdList = new ArrayList();
                JSONArray paragraphList = documentJson.getJSONArray("paragraphList");
                for (int j = 0; j < paragraphList.length(); j++) {
                    JSONObject paragraphObject = paragraphList.getJSONObject(j);
                    int type = paragraphObject.getInt("type");
                    // Only paragraphs whose type is in this set contribute rows; every other type
                    // is skipped.
                    if (type == 0 || type == 10 || type == 11 || type == 16 || type == 2 || type == 12) {
                        JSONArray rowArray = paragraphObject.getJSONArray("rowIdList");
                        for (int k = 0; k < rowArray.length(); k++) {
                            int rowId = rowArray.getInt(k);
                            if (!rowIdList.contains(rowId)) {
                                rowIdList.add(rowId);
                            }
                        }
                    }
                }
                // Rows are appended in rowList order, not paragraph order, and kept texts are
                // joined with no separator.
                JSONArray rowArray = documentJson.getJSONArray("rowList");
                for (int j = 0; j < rowArray.length(); j++) {
                    JSONObject jsonObject1 = rowArray.getJSONObject(j);
                    int id = jsonObject1.getInt("id");
                    if (rowIdList.contains(id)) {
                        summary += jsonObject1.getString("text");
                        // The limit is checked after appending, so the result can pass 120: rows
                        // of 100 and then 50 characters give 150 characters and stop there.
                        if (summary.length() > 120) {
                            break;
                        }
                    }
                }
                // Also ends the outer loop, so no later document entry is read once the limit is
                // passed.
                if (summary.length() > 120) {
                    break;
                }
            }
            if (StringUtils.isBlank(summary)) {
                summary = "暂无摘要";
            }
            return summary;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "暂无摘要";
    }

    public boolean isCatalogDrawerOpen() {
        // Null-safe so it works before setupDrawer has found the layout; only the left-gravity
        // drawer counts.
        return drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.LEFT);
    }

    ///锁定或解锁目录侧边栏
    public void setDrawerLocked(boolean locked) {
        if (drawerLayout != null) {
            if (locked) {
                // Locked closed: the user can't swipe it open, though openCatalogDrawer can still
                // open it in code.
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            } else {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            }
        }
    }

    public void closeCatalogDrawer(boolean animated) {
        // The isDrawerOpen guards make close and open no-ops when the drawer is already in that
        // state or isn't set up yet.
        if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.LEFT)) {
            drawerLayout.closeDrawer(Gravity.LEFT, animated);
        }
    }

    public void openCatalogDrawer(boolean animated) {
        if (drawerLayout != null && !drawerLayout.isDrawerOpen(Gravity.LEFT)) {
            drawerLayout.openDrawer(Gravity.LEFT, animated);
        }
    }

    public void setupDrawer() {
        // Lookup and listeners run only on the first call; later calls go straight to rebuilding
        // the catalog, so the drawer listener is never added twice.
        if (drawerLayout == null) {
            drawerLayout = (DrawerLayout) findViewById(R.id.E0);
            View jumpButton = findViewById(R.id.k4);
            jumpButton.setOnClickListener(this::showJumpDialog);
            drawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
                @Override
                public void onDrawerOpened(View drawerView) {
                    TextView pageTv = AbstractPDFRenderActivity.this.findViewById(R.id.l3);
                    // Rebuilt on every open so the header shows the page current at that moment,
                    // with document.getColumnCount as the total.
                    pageTv.setText("共" + document.getColumnCount() + "页,当前第" + getCurrentPageNumber() + "页");
                }
            });
        }
        ///为空的时候显示暂无目录，否则建立目录数据
        if (CollectionUtil.isEmpty(catalogList = CatalogBuilder.build(document))) {
            findViewById(R.id.T).setVisibility(View.VISIBLE);
        } else {
            setupCatalog();
        }
    }

    ///建立章节目录
    public final void setupCatalog() {
        // Creates a fresh adapter over the current catalogList each time, replacing any earlier
        // adapter and listeners.
        catalogListView = (ExpandableListView) findViewById(R.id.U0);
        catalogAdapter = new OutlineAdapter(catalogList, this);
        catalogListView.setAdapter(catalogAdapter);
        catalogListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // groupPosition indexes catalogList directly, so the adapter must present groups
                // in the same order as that list, and children in the order of each group's
                // getItems.
                TextItem item = (TextItem) catalogList.get(groupPosition);
                // Every group jumps. Returning false keeps the list's default group handling.
                int page = item.getTarget();
                jumpToPage(page);
                closeCatalogDrawer(true);
                return false;
            }
        });
        catalogListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // Both group and child entries use getTarget as the page to jump to.
                TextItem item = (TextItem) ((TextItem) catalogList.get(groupPosition))
                        .getItems().get(childPosition);
                int page = item.getTarget();
                jumpToPage(page);
                closeCatalogDrawer(true);
                return false;
            }
        });
    }

    public void refreshLists() {
        // Rebinds both side lists to the current document, whichever tab is visible.
        this.markListView.setPdf(this.document);
        this.bookMarkListView.setPdf(this.document);
    }

    public void setupViews() {
        // Saved tab for this book: 0 selects the first tab, 1 the second and any other value the
        // third; onModeOneClick through onModeThreeClick write the same key.
        int lastMode = ConfigPreferences.getIntPreferenceOrDefault("READER_LEFT_MODE_" + document.getBookKey(), 0);
        // The lists and tab labels are looked up before the showMode call below, because
        // showModeTwo and showModeThree call setPdf on the lists and every showMode recolors all
        // three labels.
        markListView = (MarkListView) findViewById(R.id.Y1);
        bookMarkListView = (BookMarkListView) findViewById(R.id.s);

        firstTabView = (TextView) findViewById(R.id.X);
        secondTabView = (TextView) findViewById(R.id.X1);
        thirdTabView = (TextView) findViewById(R.id.v);

        if (lastMode == 0) {
            showModeOne();
        } else if (lastMode == 1) {
            showModeTwo();
        } else {
            showModeThree();
        }
        findViewById(R.id.V).setOnClickListener(this::onModeOneClick);
        findViewById(R.id.V1).setOnClickListener(this::onModeTwoClick);
        findViewById(R.id.t).setOnClickListener(this::onModeThreeClick);
        markListView.setOnMarkItemClickListener(this::onMarkItemClick);
        bookMarkListView.setOnBookMarkItemClickListener(this::onBookMarkItemClick);

        // Tapping adds a bookmark for getCurrentPageIndex unless that page already has one.
        addBookmarkButton = findViewById(R.id.f);
        addBookmarkButton.setOnClickListener(this::onAddBookmarkClick);
        // Opens search; the chosen page comes back through onActivityResult under request code
        // 1002.
        findViewById(R.id.o5).setOnClickListener(this::onSearchClick);
    }

    ///打开搜索页面后调用，可选重写
    public void onSearchOpened() {
    }


    public void setupWebView() {
        backToTopView = findViewById(R.id.R6);
        final WebView webView = (WebView) findViewById(R.id.P6);
        WebSettings webSettings = webView.getSettings();
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setUseWideViewPort(true);// 强制此视图遵循其HTML规范中的视口元标记。
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setSupportZoom(false);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(true);
        webSettings.setAllowFileAccess(true); //设置可以访问文件
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        //缓存模式 -使用缓存
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        webSettings.setMediaPlaybackRequiresUserGesture(true);//播放媒体需要用户手势
        webSettings.setTextZoom(100);
        webSettings.setMinimumFontSize(8);
        webSettings.setDefaultFontSize(16);
        //是否加载图片
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setDefaultTextEncodingName("UTF-8");
        webSettings.setNeedInitialFocus(true);
        // With multiple windows enabled, new-window requests go to onCreateWindow below.
        webSettings.setSupportMultipleWindows(true);

        //自动适应dark模式的方案
        if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK)) {
            //系统当前显示模式
            int nightMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
            // Keeps only the night bits of uiMode: night turns force-dark on, while day and
            // undefined turn it off.
            switch (nightMode) {
                case Configuration.UI_MODE_NIGHT_YES:
                    WebSettingsCompat.setForceDark(webSettings, WebSettingsCompat.FORCE_DARK_ON);
                    break;
                case Configuration.UI_MODE_NIGHT_NO:
                case Configuration.UI_MODE_NIGHT_UNDEFINED:
                    WebSettingsCompat.setForceDark(webSettings, WebSettingsCompat.FORCE_DARK_OFF);
                    break;
            }
        }
        if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK_STRATEGY)) {
            WebSettingsCompat.setForceDarkStrategy(webSettings, 0);
        }

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Hides this view when any page finishes loading, later navigations included.
                findViewById(R.id.S6).setVisibility(View.GONE);
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                // Window creation is handed to the inherited openNewWindowInPlace, and its boolean
                // tells the WebView whether a new window was supplied.
                return openNewWindowInPlace(view, resultMsg);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // Blank titles are ignored, so the title view keeps its previous text.
                if (StringUtils.isNotBlank(title)) {
                    ((TextView) findViewById(R.id.T6)).setText(title);
                }
            }

        });
        findViewById(R.id.Q6).setOnClickListener(this::onBackToTopClick);
        
    }

    ///切换到第一个标签页并保存
    public final void onModeOneClick(View view) {
        showModeOne();
        // Written under the same per-book key that setupViews reads, so this tab comes back the
        // next time setupViews runs for this book.
        ConfigPreferences.putNumberPreference("READER_LEFT_MODE_" + document.getBookKey(), 0);
    }

    ///切换到第二个标签页并保存
    public final void onModeTwoClick(View view) {
        showModeTwo();
        ConfigPreferences.putNumberPreference("READER_LEFT_MODE_" + document.getBookKey(), 1);
    }

    ///显示书签列表
    public final void onModeThreeClick(View view) {
        showModeThree();
        ConfigPreferences.putNumberPreference("READER_LEFT_MODE_" + document.getBookKey(), 2);
    }

    ///点击了标记的列表项
    public final void onMarkItemClick(long columnIndex) {
        // Narrows the id to int and passes it to onBookmarkPageSelected, which does nothing unless
        // a subclass overrides it, then closes the drawer with animation.
        onBookmarkPageSelected((int) columnIndex);
        closeCatalogDrawer(true);
    }

    ///点击了标记或书签项，跳转到对应页
    public void onBookmarkPageSelected(int pageIndex) {
    }

    ///点击了书签列表项
    public final void onBookMarkItemClick(long pageIndex) {
        // Same path as onMarkItemClick, for the bookmark list.
        onBookmarkPageSelected((int) pageIndex);
        closeCatalogDrawer(true);
    }

    public final void onAddBookmarkClick(View view) {
        int pageIndex = getCurrentPageIndex();
        // Duplicate check by page index: a page that already has a bookmark only gets a toast.
        if (document.hasBookmark(pageIndex)) {
            showToast("已经加到书签里了！");
        } else {
            addBookmark(pageIndex);
        }
    }

    public final void onSearchClick(View view) {
        Intent intent = new Intent(this, PDFSearchActivity.class);
        intent.putExtra("PDF", document.getBookKey());
        // The book key goes under the PDF extra, and 1002 is the request code that
        // onActivityResult matches.
        startActivityForResult(intent, 1002);
        // Runs right after the search activity starts, not when it returns.
        onSearchOpened();
    }

    public final void onBackToTopClick(View view) {
        SlideAnimator.getInstance().slideOutDown(backToTopView, 300L);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1001) {
            this.bookMarkListView.refresh();
        } else if (requestCode == 1002) {
            // -1 is Activity.RESULT_OK; a missing PDF_PAGE extra defaults to -1, and the check
            // below ignores it along with any other negative page.
            if (resultCode == -1 && data != null) {
                int selectPage = data.getIntExtra("PDF_PAGE", -1);
                if (selectPage >= 0) {
                    jumpToPage(selectPage);
                }
            }
        }

    }

    public final void showModeOne() {
        // Each showMode method shows one of three panel views and one of three header views, hides
        // the other four and gives its own tab label one color while the other two get the second
        // color.
        findViewById(R.id.W).setVisibility(View.VISIBLE);
        findViewById(R.id.W1).setVisibility(View.GONE);
        findViewById(R.id.u).setVisibility(View.GONE);

        findViewById(R.id.S).setVisibility(View.VISIBLE);
        findViewById(R.id.U1).setVisibility(View.GONE);
        findViewById(R.id.r).setVisibility(View.GONE);

        secondTabView.setTextColor(getColor(R.color.i));
        firstTabView.setTextColor(getColor(R.color.h));
        thirdTabView.setTextColor(getColor(R.color.i));
    }

    public final void showModeTwo() {
        findViewById(R.id.W).setVisibility(View.GONE);
        findViewById(R.id.u).setVisibility(View.GONE);
        findViewById(R.id.W1).setVisibility(View.VISIBLE);

        findViewById(R.id.S).setVisibility(View.GONE);
        findViewById(R.id.U1).setVisibility(View.VISIBLE);
        findViewById(R.id.r).setVisibility(View.GONE);

        // Rebinds the mark list each time its tab is shown.
        markListView.setPdf(this.document);

        firstTabView.setTextColor(getColor(R.color.i));
        secondTabView.setTextColor(getColor(R.color.h));
        thirdTabView.setTextColor(getColor(R.color.i));
    }

    public final void showModeThree() {
        findViewById(R.id.W).setVisibility(View.GONE);
        findViewById(R.id.W1).setVisibility(View.GONE);
        findViewById(R.id.u).setVisibility(View.VISIBLE);

        findViewById(R.id.S).setVisibility(View.GONE);
        findViewById(R.id.U1).setVisibility(View.GONE);
        findViewById(R.id.r).setVisibility(View.VISIBLE);

        bookMarkListView.setPdf(this.document);

        firstTabView.setTextColor(getColor(R.color.i));
        secondTabView.setTextColor(getColor(R.color.i));
        thirdTabView.setTextColor(getColor(R.color.h));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the typesetting service on every pause, whether or not the activity is finishing.
        TypesetService.stop();
    }

    public final void showJumpDialog(View view) {
        ///先关闭侧边栏
        closeCatalogDrawer(false);
        // Runs after the drawer closes without animation; the EditText below is captured by both
        // button listeners and by the delayed focus call.
        final View contentView = LayoutInflater.from(this).inflate(R.layout.V, null);
        EditText editText = (EditText) contentView.findViewById(R.id.E1);
        final AlertDialog dialog = new AlertDialog.Builder(this).setTitle("快速跳转")
                .setView(contentView)
                .setPositiveButton("跳转", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Blank input does nothing, and the dialog still closes because a button
                        // click dismisses an AlertDialog.
                        if (StringUtils.isNotBlank(editText.getText().toString())) {
                            int page = Integer.parseInt(editText.getText().toString());
                            // Accepts 1 up to getColumnCount minus one and passes the typed number
                            // straight to jumpToPage: with 10 columns, 1 to 9 jump and 10 shows
                            // the over-limit toast.
                            if (page <= 0) {
                                showToast("请输入大于的数字");
                            } else if (page >= document.getColumnCount()) {
                                showToast("超出最大页数");
                            } else {
                                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                                // The keyboard is hidden first, and the jump runs 300 ms later
                                // through ThreadUtils.
                                ThreadUtils.postDelayed(() -> jumpTo(page), 300L);
                            }
                        }
                    }

                    private void jumpTo(int page) {
                        jumpToPage(page);
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                    }
                }).create();
        dialog.show();
        // Buttons are fetched after show() because AlertDialog creates them only when shown; the
        // positive one is tinted only if it is a MaterialButton, the negative one whenever
        // present.
        Button positive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        if (positive != null && positive instanceof MaterialButton) {
            positive.setBackgroundTintList(getResources().getColorStateList(R.color.e, null));
            positive.setTextColor(getColor(R.color.d));
        }
        Button negative = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        if (negative != null) {
            negative.setBackgroundTintList(getResources().getColorStateList(R.color.e, null));
            negative.setTextColor(getColor(R.color.d));
        }
        // Focus and keyboard are requested 600 ms after show(), once the dialog and its EditText
        // are on screen.
        ThreadUtils.postDelayed(() -> {
            focusAndShowKeyboard(editText);
        }, 600L);
    }

    ///获取焦点，并且显示输入键盘
    public final void focusAndShowKeyboard(EditText editText) {
        // The field is made focusable in both touch and non-touch modes so that requestFocus can
        // take effect before the keyboard is asked for.
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        editText.requestFocus();
        InputMethodManager inputManager =
                (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.showSoftInput(editText, 0);

    }


    public void addExcerptNote(String bookName, int pageNumber, String selectText, String option) {
        // The source names the book and page, and the date is the current time in year-month-day
        // form; the note is handed to the inherited setupNoteRenderer.
        Note.Builder builder = new Note.Builder();
        builder.setQuote(selectText)
                .setRemark(option)
                .setSource("引自" + bookName + "第" + pageNumber + "页")
                .setDate("摘录于" + DateFormatter.format(System.currentTimeMillis(), "yyyy年MM月dd日"));
        setupNoteRenderer(builder.build());
    }
}
