/*
 * Hosts the reading screen for one book passed in the intent. onCreate wires the ReaderView, the
 * toolbar pieces and a drawer catalog, and hands button taps to listener objects that each receive
 * this activity. The mode label and icon in the bottom bar are derived from the ReaderView and
 * refresh only when updateReadModeView runs. onActivityResult refreshes the page on return from
 * other screens. Request 11 regenerates the current page image, and requests 12 and 13 reload the
 * book settings; in each case the reader returns to the page that was open.
 */
package com.lanviza.xbreader;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import core.common.helper.util.AppUtils;
import core.reader.app.AdjustClickListener;
import core.reader.app.BorderClickListener;
import core.reader.app.CatalogChildClickListener;
import core.reader.app.CatalogClickListener;
import core.reader.app.CatalogGroupClickListener;
import core.reader.app.QuickJumpClickListener;
import core.reader.app.ReadModeClickListener;
import core.reader.app.SettingClickListener;
import core.reader.app.model.Book;
import core.reader.app.model.Page;
import core.reader.app.storage.PdfStorage;
import core.reader.app.ui.BaseActivity;

import com.lanviza.xbreader.reader.ReaderView;

import java.io.File;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 阅读器
 */
public class ReaderActivity extends BaseActivity implements ReaderView.OnReaderViewListener  {
    public Book pdf;
    public ReaderView readerView;
    public View actionBar, bottomTool;
    public TextView readModeText;
    public ImageView readModeIcon;
    public ExpandableListView catalogList;
    public DrawerLayout drawerLayout;
    /**
     * Top-level catalog entries, each of which may hold children that become the expandable list's
     * child rows; when null or empty, the list is never configured.
     */
    public List<Page> catalogs;

    /**
     * Mode 0 is treated as PDF mode, which shows the settings and adjust buttons and hides the
     * border button. Any other value is the layout mode, with the opposite visibility.
     */
    public final void updateReadModeView() {
        if (readerView.getReadMode() == 0) {
            readModeText.setText("PDF模式");
            readModeIcon.setBackgroundResource(R.drawable.ic_pdf_page);
            findViewById(R.id.border).setVisibility(View.GONE);
            findViewById(R.id.setting).setVisibility(View.VISIBLE);
            findViewById(R.id.bottom_tool_adjust).setVisibility(View.VISIBLE);
        } else {
            readModeText.setText("排版模式");
            readModeIcon.setBackgroundResource(R.drawable.ic_xb_page);
            findViewById(R.id.border).setVisibility(View.VISIBLE);
            findViewById(R.id.setting).setVisibility(View.GONE);
            findViewById(R.id.bottom_tool_adjust).setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //屏幕常亮
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_reader);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        if (getSupportActionBar() != null) {
            getSupportActionBar().f();
        }
        //状态栏透明
        AppUtils.setStatusBarColor(this, getResources().getColor(android.R.color.transparent, getTheme()), 0);

        //全屏
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

        readerView = findViewById(R.id.reader_view);
        pdf = (Book) getIntent().getSerializableExtra("PDF");
        // The ReaderView gets the book before any page commands; the result handler for requests
        // 12 and 13 later repeats setPDF with a reloaded book.
        readerView.setPDF(pdf);

        //操作栏
        actionBar = findViewById(R.id.action_bar);
        bottomTool = findViewById(R.id.bottom_tool);
        readerView.setOnReaderViewListener(this);

        //阅读模式切换
        readModeText = findViewById(R.id.read_mode_text);
        readModeIcon = findViewById(R.id.read_mode_iv);
        // Called once here so the label matches the starting mode; the read-mode listener receives
        // this activity for later switches.
        updateReadModeView();
        findViewById(R.id.read_mode).setOnClickListener(new ReadModeClickListener(this));

        //侧滑目录
        catalogs = AppUtils.getCatalogs(pdf);
        // With no catalog entries only the empty hint is shown and catalogList stays null, so in
        // that case nothing else may use it.
        if (AppUtils.isEmpty(catalogs)) {
            findViewById(R.id.catalog_empty).setVisibility(View.VISIBLE);
        } else {
            catalogList = findViewById(R.id.list_view);
            catalogList.setAdapter(catalogAdapter);
            catalogList.setOnGroupClickListener(new CatalogGroupClickListener(this));
            catalogList.setOnChildClickListener(new CatalogChildClickListener(this));
        }

        drawerLayout = findViewById(R.id.drawer_layout);

        findViewById(R.id.bottom_tool_catalog).setOnClickListener(new CatalogClickListener(this));
        findViewById(R.id.bottom_tool_adjust).setOnClickListener(new AdjustClickListener(this));
        findViewById(R.id.setting).setOnClickListener(new SettingClickListener(this));
        findViewById(R.id.border).setOnClickListener(new BorderClickListener(this));
        findViewById(R.id.quick_jump_btn).setOnClickListener(new QuickJumpClickListener(this));
    }

    /**
     * Reads the catalogs field on every call rather than copying it, so it depends on the value
     * assigned in onCreate being in place before the list is shown.
     */
    public BaseExpandableListAdapter catalogAdapter = new BaseExpandableListAdapter() {
        @Override
        public int getGroupCount() {
            return catalogs.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // A group whose children are null or empty reports 0 children, so expanding it shows
            // nothing.
            return AppUtils.isEmpty(catalogs.get(groupPosition).children) ? 0 : catalogs.get(groupPosition).children.size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return catalogs.get(groupPosition);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return catalogs.get(groupPosition).children.get(childPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Packs both positions into one id; for example, group 2, child 5 gives 2 * 10000 + 5
            // = 20005. Ids stay distinct only while childPosition is below 10000.
            return groupPosition * 10000 + childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = LayoutInflater.from(ReaderActivity.this).inflate(R.layout.item_parent_catalog, null);
            }
            TextView title = view.findViewById(R.id.parent_title);
            Page pageMenu = catalogs.get(groupPosition);

            title.setText(pageMenu.title);
            ImageView imageView = view.findViewById(R.id.parent_image);
            // The arrow reflects the expanded state, and it is hidden for groups without children
            // because there is nothing to expand.
            if (isExpanded) {
                imageView.setImageDrawable(getDrawable(R.drawable.ic_expandable_list_arrow_down));
            } else {
                imageView.setImageDrawable(getDrawable(R.drawable.ic_expandable_list_arrow));
            }
            if (AppUtils.isEmpty(pageMenu.children)) {
                imageView.setVisibility(View.GONE);
            } else {
                imageView.setVisibility(View.VISIBLE);
            }

            return view;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = LayoutInflater.from(ReaderActivity.this).inflate(R.layout.item_catalog, null);
            }
            TextView name = view.findViewById(R.id.title);
            Page pageMenu = catalogs.get(groupPosition).children.get(childPosition);
            name.setText(pageMenu.title);
            return view;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the page view's resources when the activity is destroyed.
        readerView.pageView.release();
    }


    /**
     * Static entry point that takes an activity reference and moves its page view straight to the
     * given page.
     */
    public static void jumpToPage(ReaderActivity activity, int startPage) {
        activity.readerView.pageView.gotoPage(startPage);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Status defaults to 1, so a missing result intent still triggers regeneration for request
        // 11.
        int status = 1;
        if (requestCode == 11) {
            if (data != null) {
                status = data.getIntExtra("DATA_STATUS", 1);
            }
            if (status == 1) {
                //重新生成当前页图片
                int pageNo = readerView.getPageNo();
                ConcurrentHashMap<String, Boolean> statusMap = PdfStorage.statusMap;
                AppUtils.deleteFile(AppUtils.getCachePath(pdf.name));
                File dir = new File(AppUtils.getImageDirPath(pdf.name));
                // Images are named by page number. On page 7, for example, the file 7.png strips
                // to "7", parses to 7 and is deleted, and the loop stops at that first match.
                // Non-numeric names are skipped before parsing.
                for (File image : dir.listFiles()) {
                    String imageName = image.getName().replace(".png", "");
                    if (AppUtils.isNumeric(imageName)) {
                        int pageNoInt = Integer.parseInt(imageName);
                        if (pageNoInt == pageNo) {
                            image.delete();
                            break;
                        }
                    }
                }
                // Clearing the cache before gotoPage forces the deleted page to be rebuilt rather
                // than served from memory.
                readerView.pageView.clearCache();
                readerView.pageView.gotoPage(pageNo);
            }
        } else if (requestCode == 12 || requestCode == 13) {
            //更新当前界面pdf数据
            Book newPdf = PdfStorage.parseBook(AppUtils.readFile(pdf.dirPath + "config"));
            newPdf.name = pdf.name;
            newPdf.dirPath = pdf.dirPath;
            pdf = newPdf;

            // The current page is saved before the cache is cleared and the book swapped, then
            // restored so the reader stays in place.
            int pageNo = readerView.getPageNo();
            readerView.pageView.clearCache();
            readerView.setPDF(pdf);
            readerView.pageView.gotoPage(pageNo);
        }
    }
}
