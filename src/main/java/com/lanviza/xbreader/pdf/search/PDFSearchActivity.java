/*
 * Lets the user enter a keyword, searches the current book's text on a background thread through
 * Searcher, and lists matching pages; tapping a row returns its page as PDF_PAGE with RESULT_OK
 * and closes the screen. A search runs startSearch, then runSearch in the background (status
 * check, optional convert, search), then one of showResults, showError or onSearchFailed on the UI
 * thread, and each of these clears the searching flag. The query field ties shown results to the
 * last submitted keyword. A layout listener swaps the search button for the sort button as the
 * keyboard appears and disappears.
 */
package com.lanviza.xbreader.pdf.search;

import model.SearchResult;

import config.AppConfig;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.text.style.StyleSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.lanviza.xbreader.R;
import com.lanviza.xbreader.base.BaseActivity;

import app.storage.AppPaths;

import app.note.BookFileHelper;
import app.util.CollectionUtil;
import app.note.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.thread.ThreadUtils;

import app.pdf.core.BookData;

public class PDFSearchActivity extends BaseActivity {

    private EditText searchInput;
    private ListView resultList;
    private TextView emptyView;
    private View searchButton;
    private View sortButton;


    private BookData pdf;
    private BaseAdapter adapter;

    /**
     * Backing list of the adapter; it is changed only by showResults and sortResults, both on the
     * UI thread.
     */
    private List<SearchResult> results = new ArrayList<>();
    /**
     * Keyword of the latest submitted search; showResults drops results for any other key, and
     * rows highlight this string.
     */
    private String query = "";
    /**
     * Blocks overlapping searches: set in startSearch and cleared on every completion path.
     */
    private boolean searching = false;

    // 0 = 按页码排序
    private int sortMode = 0;
    /**
     * Last known keyboard state, so the bars change only when it flips.
     */
    private boolean keyboardVisible = false;

    /* ----------------------------------------------------
     *  启动入口
     * ---------------------------------------------------- */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        AppConfig config = AppConfig.getInstance();

        // The orientation is fixed before super.onCreate unless auto-rotate is on.
        if(!config.isAutoRotate()){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.y);

        applyStatusBarStyle();

        String pdfPath = getIntent().getStringExtra("PDF");
        // The loaded book supplies the key that Searcher uses for both its status checks and its
        // cache directories.
        pdf = BookFileHelper.loadBookInfo(pdfPath);

        searchInput = findViewById(R.id.p5);
        searchInput.requestFocus();
        resultList = findViewById(R.id.M1);
        emptyView = findViewById(R.id.I0);
        searchButton = findViewById(R.id.o5);
        sortButton = findViewById(R.id.I5);

        adapter = new BaseAdapter() {

            @Override
            public int getCount() {
                return results.size();
            }

            @Override
            public Object getItem(int position) {
                return results.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                // Rows are reused when possible, so every part of the row is reset below.
                if (convertView == null) {
                    convertView = LayoutInflater.from(getBaseContext())
                            .inflate(R.layout.s0, null);
                }

                // Both branches are needed because a reused row keeps the visibility from its
                // previous position; only the first row shows this view.
                if(position == 0) {
                    convertView.findViewById(R.id.Z0).setVisibility(View.VISIBLE);
                }else {
                    convertView.findViewById(R.id.Z0).setVisibility(View.GONE);
                }

                SearchResult item = results.get(position);

                TextView pageText = convertView.findViewById(R.id.n3);
                // The page number comes from the result file name parsed in Searcher.search.
                pageText.setText("第" + item.getPageNo() + "页");

                LinearLayout textContainer = convertView.findViewById(R.id.W5);
                // Clearing first keeps snippet views from a reused row from carrying over.
                textContainer.removeAllViews();

                List<String> textList = item.getTexts();
                if (CollectionUtil.isNotEmpty(textList)) {
                    // Adds one TextView per snippet, with 5-unit scaled margins and the keyword
                    // highlighted.
                    for (String t : textList) {

                        LinearLayout.LayoutParams layoutParams =
                                new LinearLayout.LayoutParams(
                                        LinearLayout.LayoutParams.MATCH_PARENT,
                                        LinearLayout.LayoutParams.WRAP_CONTENT);

                        layoutParams.topMargin = (int) AppPaths.scaleDimension(5);
                        layoutParams.bottomMargin = (int) AppPaths.scaleDimension(5);

                        TextView textView = new TextView(PDFSearchActivity.this);
                        textView.setText(highlightMatches(t, query));
                        textView.setTextColor(getColor(R.color.h));
                        textView.setTextSize(14);
                        textView.setPadding(0, (int) AppPaths.scaleDimension(4),
                                0, (int) AppPaths.scaleDimension(4));
                        textView.setLayoutParams(layoutParams);

                        textContainer.addView(textView);
                    }
                }

                // The listener is set again on each bind, so it captures this position's item.
                convertView.setOnClickListener(v -> {
                    Intent data = new Intent();
                    data.putExtra("PDF_PAGE", item.getPageNo());
                    setResult(RESULT_OK, data);
                    finish();
                });

                return convertView;
            }
        };

        resultList.setAdapter(adapter);

        /* ------------------ 搜索按钮 ------------------ */


        searchButton.setOnClickListener(v -> {
            // Input that is blank or only whitespace is ignored.
            String key = searchInput.getText().toString().trim();
            if (StringUtils.isEmpty(key)) {
                return;
            }
            // query is set even if startSearch then returns early because a search is running;
            // that earlier search's results are then discarded by showResults when the keys
            // differ.
            this.query = key;
            hideKeyboard();
            startSearch(key);
        });

        /* ------------------ 排序按钮 ------------------ */

        sortButton.setOnClickListener(v -> showSortMenu(v));

        /* ------------------ 键盘监听 ------------------ */

        View contentView = findViewById(android.R.id.content);
        // Every layout pass re-checks the keyboard, since no direct keyboard event is used.
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(
                () -> onKeyboardVisibilityChanged(contentView));

        /* ------------------ 回车搜索 ------------------ */

        searchInput.setOnEditorActionListener((v, actionId, event) -> {

            // Handles both the IME search action and a hardware Enter key-down; blank input still
            // returns true, so the key is consumed.
            if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                (event != null &&
                    event.getKeyCode() == KeyEvent.KEYCODE_ENTER &&
                    event.getAction() == KeyEvent.ACTION_DOWN)) {

                String key = searchInput.getText().toString().trim();
                if (StringUtils.isEmpty(key)) {
                    return true;
                }
                query = key;
                hideKeyboard();
                startSearch(key);
                return true;
            }
            return false;
        });
    }


    private void showSortMenu(View v) {

        PopupMenu popup = new PopupMenu(this, sortButton);

        popup.getMenu().add(0, 0, 0, "按页码排序");
        // The item ids 0 and 1 become sortMode directly in onSortItemSelected.
        popup.getMenu().add(0, 1, 1, "按匹配数量排序");

        popup.setOnMenuItemClickListener(this::onSortItemSelected);

        popup.show();
    }


    private void onKeyboardVisibilityChanged(View root) {

        Rect rect = new Rect();
        root.getWindowVisibleDisplayFrame(rect);

        int screenHeight = root.getRootView().getHeight();
        // The height of the root view hidden below the visible frame is taken as the keyboard
        // height.
        int keypadHeight = screenHeight - rect.bottom;

        // Open when that exceeds 15% of the root height: with root 2000 and visible bottom 1100,
        // 900 is over 300, so it is open; with bottom 1900, 100 means closed.
        boolean visible = keypadHeight > screenHeight * 0.15;

        if (visible != keyboardVisible) {
            keyboardVisible = visible;

            if (visible) {
                showSearchBar();
            } else {
                showSortBar();
            }
        }
    }


    private void showSearchBar() {
        searchButton.setVisibility(View.VISIBLE);
        sortButton.setVisibility(View.GONE);
    }


    private void showSortBar() {
        searchButton.setVisibility(View.GONE);
        sortButton.setVisibility(View.VISIBLE);
    }


    private boolean onSortItemSelected(MenuItem item) {

        sortMode = item.getItemId();

        sortResults();

        return true;
    }


    private void sortResults() {

        if (CollectionUtil.isEmpty(results))
            return;

        // Mode 0 sorts by ascending page number.
        if (sortMode == 0) {
            Collections.sort(results,
                    (a, b) -> a.getPageNo() - b.getPageNo());
        } else {
            // Otherwise more snippets come first, with null or empty lists counted as 0;
            // Collections.sort is stable, so ties keep their earlier order.
            Collections.sort(results,
                    (a, b) -> {
                        int ca = CollectionUtil.isNotEmpty(a.getTexts()) ? a.getTexts().size() : 0;
                        int cb = CollectionUtil.isNotEmpty(b.getTexts()) ? b.getTexts().size() : 0;
                        return cb - ca; // 比较高的排前面
                    });
        }

        adapter.notifyDataSetChanged();
    }


    private void startSearch(String key) {

        // Both the check and the flag run on the UI thread.
        if (searching)
            return;

        searching = true;

        showProgress("正在搜索...");

        ThreadUtils.runInBackground(() -> runSearch(key));
    }

    /* ----------------------------------------------------
     *  后台搜索
     * ---------------------------------------------------- */

    private void runSearch(String key) {
        // Runs off the UI thread; each exit posts exactly one UI call that clears searching, apart
        // from the extra progress update before convert.
        try {
            int status = Searcher.checkStatus(pdf);

            // Status 4 means the search text is missing, so it is built once and the status
            // checked again; if it is still 4, the preparation error is shown.
            if (status == 4) {
                ThreadUtils.runOnUiThread(this::showPreparing);
                Searcher.convert(pdf);
                status = Searcher.checkStatus(pdf);
            }
            if (status != 0) {
                String msg = getErrorMessage(status);
                ThreadUtils.runOnUiThread(() -> showError(msg));
                return;
            }

            List<SearchResult> result = Searcher.search(pdf, key);

            // Both the key and the result are captured so showResults can tell whether the query
            // changed in the meantime.
            ThreadUtils.runOnUiThread(() -> showResults(key, result));

        } catch (Exception e) {
            e.printStackTrace();
            ThreadUtils.runOnUiThread(this::onSearchFailed);
        }
    }

    private void onSearchFailed() {
        dismissProgress();
        showToast("搜索出错，请重试");
        searching = false;
    }

    /* ----------------------------------------------------
     *  UI
     * ---------------------------------------------------- */

    private void showPreparing() {
        showProgress("正在准备搜索数据，请稍候...");
    }

    private void showError(String msg) {
        dismissProgress();
        showToast(msg);
        searching = false;
    }

    private void showResults(String key, List<SearchResult> data) {

        dismissProgress();

        // Results for a key that no longer matches query leave the current list untouched.
        if (!query.equals(key)) {
            searching = false;
            return;
        }

        results.clear();

        if (CollectionUtil.isNotEmpty(data)) {
            results.addAll(data);
        }

        // sortResults returns early on an empty list without notifying, so this call is what
        // refreshes an emptied list.
        sortResults();
        adapter.notifyDataSetChanged();

        if (results.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
            emptyView.setText("未找到匹配结果");
        } else {
            emptyView.setVisibility(View.GONE);
        }

        searching = false;
    }

    /* ----------------------------------------------------
     *  高亮
     * ---------------------------------------------------- */

    private SpannableString highlightMatches(String text, String keyword) {

        // Matching is case-insensitive on lowercase copies, and each span covers the keyword
        // length from the match index. For 'Cat cat' with 'cat' the spans are 0–3 and 4–7; the
        // search resumes at the end of each match, so spans never overlap.
        SpannableString spannable = new SpannableString(text);

        if (StringUtils.isEmpty(keyword) || StringUtils.isEmpty(text)) {
            return spannable;
        }

        String lowerText = text.toLowerCase();
        String lowerKey = keyword.toLowerCase();

        int idx = 0;

        while ((idx = lowerText.indexOf(lowerKey, idx)) >= 0) {

            int end = idx + keyword.length();

            spannable.setSpan(
                    new BackgroundColorSpan(0xFFFFEB3B),
                    idx, end,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            spannable.setSpan(
                    new StyleSpan(Typeface.BOLD),
                    idx, end,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            idx = end;
        }

        return spannable;
    }

    /* ----------------------------------------------------
     *  工具
     * ---------------------------------------------------- */

    private void hideKeyboard() {
        InputMethodManager imm =
                (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(
                    searchInput.getWindowToken(), 0);
        }
    }

    private String getErrorMessage(int status) {
        // Codes follow Searcher.checkStatus: 1 means the cached document is missing, 2 not
        // typeset, 3 typeset not ready, and 4 the search text could not be prepared.
        switch (status) {
            case 1: return "当前文档云端重排版本太低，无法搜索";
            case 2: return "该PDF未进行云端排版，暂不支持搜索";
            case 3: return "云端排版尚未完成，请稍后再试";
            case 4: return "搜索文本数据准备失败";
            default: return "暂不支持搜索";
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A background search that is still running will still post its UI callback after this.
        searching = false;
    }
}
