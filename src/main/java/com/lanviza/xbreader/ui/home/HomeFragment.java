/*
 * Shows the bookshelf of imported PDF and TXT books, imports files picked through the system
 * document picker, and sends taps to the matching reader screen. The books field is loaded off the
 * UI thread by BookLoader and swapped in on the UI thread. The adapter, the duplicate checks on
 * import, the cloud-typeset guards and the EventBus handlers all read that same field. A PDF
 * import runs in the background: it opens the document, copies it into a per-book directory, picks
 * a sample page range and writes the config, then posts a cloud-or-local typeset choice and a
 * reload. Import and cloud typesetting are gated on login and membership state from UserManager.
 */
package com.lanviza.xbreader.ui.home;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.lanviza.xbreader.MainActivity;
import com.lanviza.xbreader.MainActivity2;
import com.lanviza.xbreader.R;
import com.lanviza.xbreader.UpdateManager;
import com.lanviza.xbreader.ad.RewardVideoActivity;
import com.lanviza.xbreader.base.BaseFragment;
import com.lanviza.xbreader.cloud.CloudDownloadService;
import com.lanviza.xbreader.cloud.UploadActivity;
import com.lanviza.xbreader.cloud.UploadService;
import com.lanviza.xbreader.member.PayActivity;
import com.lanviza.xbreader.member.RegisterAndLoginActivity;
import com.lanviza.xbreader.pdf.ReaderActivity;
import com.lanviza.xbreader.pdf.core.AI;
import com.lanviza.xbreader.pdf.param.BorderActivity;
import com.lanviza.xbreader.pdf.param.ParamActivity;
import com.lanviza.xbreader.pdf.rlreader.RLReaderActivity;
import com.lanviza.xbreader.x.TxtReaderActivity;

import analytics.ApiClient;

import app.pdf.core.BookData;

import document.DocumentRegistry;

import model.BookRecord;
import model.RewardVideoHelper;

import app.net.PdfApi;

import app.share.ShareItem;

import app.storage.AppPaths;
import app.storage.ConfigPreferences;

import app.thread.ThreadUtils;

import app.book.BookConfig;

import account.BookFiles;

import model.NamedValue;

import app.event.PdfCreatedEvent;

import account.UserChangedEvent;
import account.UserManager;

import app.note.BookFileHelper;
import util.BookLoader;
import app.note.CatalogBuilder;
import app.util.DateFormats;
import app.note.FileUtils;
import app.util.CollectionUtil;
import com.lanviza.xbreader.utils.MD5Utils;
import app.note.PdfCounter;
import app.note.StringUtils;
import app.note.UriPathUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class HomeFragment extends BaseFragment {
    /**
     * MIME filter handed to the OpenDocument picker so it offers only PDF and plain-text files;
     * importUri still checks the path suffix after a file is picked.
     */
    private static final String[] mimeTypes =
            {"application/pdf", "text/plain"};

    final int defaultLimit = 15;

    private ListView listView;
    /**
     * Read and replaced only on the UI thread. loadBooks swaps in a new list rather than filling
     * this one, so code holding the old reference sees it emptied.
     */
    private List<ShareItem> books = new ArrayList<>();
    /* 未打开任何书籍时的图片展示点击注册登陆 */
    private View registerPrompt;
    /**
     * Hidden once UserManager reports a logged-in user, either when the view is created or when a
     * UserChangedEvent arrives.
     */
    private View memberBanner;
    /**
     * Created in setupListView. It is null-checked before notifyDataSetChanged because EventBus
     * registration in onCreate comes before onCreateView, so events can arrive before it exists.
     */
    private BaseAdapter adapter;

    /**
     * Registered as a field initializer, so registration happens while the fragment is
     * constructed, before it can start. A null Uri means the user cancelled the picker.
     */
    ActivityResultLauncher<String[]> openDocumentLauncher = registerForActivityResult(new ActivityResultContracts.OpenDocument(), new ActivityResultCallback<Uri>() {
        @Override
        public void onActivityResult(Uri uri) {
            // 处理返回结果，例如获取文件URI或用户取消操作
            if(uri == null) return;
            try {
                // Asks to keep read access to the picked document beyond this session. Providers
                // without persistable grants throw here, and that failure is ignored so the import
                // still proceeds with the current grant.
                requireActivity().getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (Exception ignore) {

            }
            importUri(uri);
        }
    });
    ActivityResultLauncher<Intent> searchLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
        @Override
        public void onActivityResult(ActivityResult result) {
            // The search screen finishes with result code 1 to signal that the shelf changed,
            // which triggers a reload; any other code leaves the list as it is.
            if(result.getResultCode() == 1) {
                reloadBooksAsync();
            }
        }
    });

    private void onMenuClick(View v) {
        // Only MainActivity2 has a drawer to open; under any other host activity the menu button
        // does nothing.
        if (getActivity() instanceof MainActivity2) {
            ((MainActivity2)getActivity()).openDrawer();
        }
    }

    private void onSearchClick(View v) {
        Intent intent = new Intent(getActivity(), HomeSearchActivity.class);
        searchLauncher.launch(intent);
    }

    private void onImportClick(View v) {
        try {
            // Launching throws when no activity can handle the open-document intent; that case
            // becomes a toast instead of a crash.
            openDocumentLauncher.launch(mimeTypes);
        } catch (Exception ex) {
            showToast("未找到可用的文件选择器");
        }
    }
    private void onRegisterClick(View v) {
        startActivity(new Intent(getActivity(), RegisterAndLoginActivity.class));
    }

    /**
     * Handles request code 10. A result with a Uri goes through importUri. A result without a Uri
     * but with a SELECT_PDF extra passes that path straight to importPdfFile, which skips the
     * suffix check done in importUri.
     */
    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == 10) {
            if(data == null) {
                showToast("未找到文件");
            } else {
                if (data.getData() == null) {
                    if(data.hasExtra("SELECT_PDF")) {
                        importPdfFile(data.getStringExtra("SELECT_PDF"));
                    }
                } else {
                    importUri(data.getData());
                }
            }
        }
    }



    /**
     * The adapter reads the books field on every call instead of capturing a list. Replacing the
     * field in loadBooks therefore takes effect on the next notifyDataSetChanged.
     */
    private BaseAdapter getBookAdapter() {

        return new BaseAdapter() {
            @Override
            public int getCount() {
                return books.size();
            }

            @Override
            public Object getItem(int i) {
                if(CollectionUtil.isEmpty(books)) {
                    return null;
                }
                return books.get(i);
            }

            @Override
            public long getItemId(int i) {
                return i;
            }

            // Type 1 items carry a BookRecord and get the PDF menu. Type 2 items carry a
            // BookConfig and get the TXT menu, which handles only pin and delete. Any other type
            // shows no menu.
            private void showBookMenu(ShareItem item, int i, View view) {
                PopupMenu menu = new PopupMenu(getActivity(), view);
                if(item.getType() == 1) {
                    final BookRecord book = item.getRecord();
                    MenuInflater inflater = menu.getMenuInflater();
                    inflater.inflate(R.menu.menu_pdf_book, menu.getMenu());
                    menu.setOnMenuItemClickListener(item1 -> {
                        // Last page the reader saved for this book, or 0 when nothing is stored
                        // under the key.
                        final int intPreference = ConfigPreferences.getIntPreference("READER_PAGE_NO" + book.getBookKey());
                        final BookData d = book;
                        if(item1.getItemId() == R.id.action_param) {
                            Intent intent = new Intent(getActivity(), ParamActivity.class);
                            intent.putExtra("PDF", d.getBookKey());
                            // Chooses the preview page. A stored 0 becomes a quarter of the page
                            // count, a value at or past the end is clamped to the last page, and
                            // any other value is used as is. For 100 pages: 0 gives 25, 150 gives
                            // 99, and 40 stays 40.
                            intent.putExtra("PDF_PAGE", intPreference == 0 && intPreference < d.getColumnCount() ? d.getColumnCount() / 4 : intPreference >= d.getColumnCount() ? d.getColumnCount() - 1 : intPreference);
                            startActivity(intent);
                        } else if(item1.getItemId() == R.id.action_border) {
                            Intent intent = new Intent(getActivity(), BorderActivity.class);
                            d.loadConfig();
                            intent.putExtra("PDF", d.getBookKey());
                            intent.putExtra("PDF_PAGE", intPreference == 0 && intPreference < d.getColumnCount() ? d.getColumnCount() / 4 : intPreference >= d.getColumnCount() ? d.getColumnCount() - 1 : intPreference);
                            startActivity(intent);
                        } else if(item1.getItemId() == R.id.action_pin_top) {
                            // Pinning only sets the last-modified time to now, saves the config
                            // and reloads; the resulting order comes from BookLoader.
                            d.setLastModified(System.currentTimeMillis());
                            BookFileHelper.saveConfig(d);
                            reloadBooksAsync();
                        } else if(item1.getItemId() == R.id.action_delete) {
                            showDeleteConfirm(d);
                        } else if(item1.getItemId() == R.id.action_clear_cache) {
                            showClearCacheConfirm(d);
                        } else if(item1.getItemId() == R.id.action_cloud_typeset) {
                            uploadForCloudTypeset(d);
                        }
                        return true;
                    });
                    menu.show();
                } else if(item.getType() == 2) {
                    final BookConfig config = item.getNote();
                    MenuInflater inflater = menu.getMenuInflater();
                    inflater.inflate(R.menu.menu_txt_book, menu.getMenu());
                    menu.setOnMenuItemClickListener(item1 -> {
                        if(item1.getItemId() == R.id.action_pin_top) {
                            config.setUpdateTime(System.currentTimeMillis());
                            BookFiles.saveBookConfig(config);
                            reloadBooksAsync();
                        } else if(item1.getItemId() == R.id.action_delete) {
                            // The TXT delete runs directly on the UI thread once confirmed. The
                            // PDF delete instead shows progress and works in the background.
                            showAlert("确定要删除" + config.getName(),(d, which) -> {
                                BookFiles.deleteBook(config);
                                showToast("删除成功");
                                reloadBooksAsync();
                            });

                        }
                        return true;
                    });
                    menu.show();
                }
            }

            @Override
            public View getView(int i, View view, ViewGroup viewGroup) {
                // Rows are recycled. Every view whose visibility depends on the item is therefore
                // set in each branch below; a view left unset would keep the state of whichever
                // book last used this row.
                if(view == null) {
                    LayoutInflater inflater = LayoutInflater.from(getActivity());
                    view = inflater.inflate(R.layout.item_book, null);
                }
                // With an empty list, the inflated row is returned without binding any data, and
                // the fragment's root view is asked to redraw.
                if(CollectionUtil.isEmpty(books)) {
                    if(HomeFragment.this != null) {
                        View view1 = HomeFragment.this.requireView();
                        if(view1 != null) {
                            view1.postInvalidate();
                        }
                    }
                    return view;
                }

                final ShareItem item = (ShareItem) adapter.getItem(i);
                view.findViewById(R.id.btn_more).setOnClickListener(view2 -> {
                    showBookMenu(item, i,view2);
                });
                // Only the first row shows the header block, and the header is hidden again when a
                // recycled first row moves to another position.
                if(i == 0) {
                    view.findViewById(R.id.first_item_header).setVisibility(View.VISIBLE);
                } else {
                    view.findViewById(R.id.first_item_header).setVisibility(View.GONE) ;
                }
                ((TextView) view.findViewById(R.id.tv_book_name)). setText(item.getTitle());
                ((TextView) view.findViewById(R.id.tv_update_time)). setText(DateFormats.formatDateTime(item.getTimestamp()));
                ImageView imgView = (ImageView) view.findViewById(R.id.iv_cover);
                TextView txtView = (TextView) view.findViewById(R.id.tv_cover_title);
                // Set to true for any PDF with a cloud id above zero, which shows the cloud flag
                // icon; TXT rows always leave it false.
                boolean tickerVisible = false;
                if(item.getType() == 1) {
                    final BookRecord book = item.getRecord();
                    imgView.setBackground(book.getCover());
                    txtView.setVisibility(View.GONE);
                    // The progress block appears for a cloud book whose progress is not negative
                    // and not yet done. For example, cloud id 12 with progress 40 shows the bar at
                    // 40 and the label "40%".
                    if(book.getCloudId() > 0 && book.getTypesetProgress() >= 0 && !book.isTypesetDone()) {
                        tickerVisible = true;
                        view.findViewById(R.id.layout_typeset_progress).setVisibility(View.VISIBLE);
                        ((ProgressBar)view.findViewById(R.id.pb_typeset_progress)).setProgress(book.getTypesetProgress());
                        ((TextView)view.findViewById(R.id.tv_typeset_progress)).setText(book.getTypesetProgress() + "%");
                    } else {
                        view.findViewById(R.id.layout_typeset_progress).setVisibility(View.GONE);
                    }
                    if(book.getCloudId() > 0) {
                        tickerVisible = true;
                    }
                } else if(item.getType() == 2) {
                    imgView.setBackgroundResource(R.drawable.bg_txt_cover);
                    txtView.setVisibility(View.VISIBLE);
                    view.findViewById(R.id.layout_typeset_progress).setVisibility(View.GONE);
                    txtView.setText(item.getTitle());
                }
                ((ImageView)view.findViewById(R.id.iv_cloud_flag)).setVisibility(tickerVisible ? View.VISIBLE : View.GONE);
                return view;
            }
        };
    }
    /**
     * PDF taps go through openPdfBook and its update and typeset checks. TXT taps pass the config
     * through BookFiles.loadBookConfig and hand the result to TxtReaderActivity as the TXT extra.
     */
    private void  setupListView() {
        adapter = getBookAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView adapterView, View view, int i, long l) {
                final ShareItem item = (ShareItem) adapter.getItem(i);
                if(item.getType() == 1) {
                    final BookRecord book = item.getRecord() ;
                    openPdfBook(book);
                } else if(item.getType() == 2) {
                    final BookConfig note = BookFiles.loadBookConfig(item.getNote());
                    Intent intent = new Intent(getActivity(), TxtReaderActivity.class);
                    intent.putExtra("TXT", note);
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * Reports only the exception message; the stack trace is not sent.
     */
    public static void logException(Exception e) {
        ApiClient.reportCrash(e.getMessage());
    }

    /**
     * Runs on a background thread started by importPdfFile. It builds the BookData, fills it
     * through processPdfImport, picks the sample range, writes the config, stores the import count
     * and posts the typeset choice. On success or failure, the finally block posts
     * reloadAfterImport, which also dismisses the progress dialog.
     */
    protected void importPdf(File sourceFile, String bookName, int bookImportCount) {
        Process.setThreadPriority(Process.THREAD_PRIORITY_MORE_FAVORABLE);
        // The key from MD5Utils.getFileMD5 on the source path names the book's directory and
        // becomes the PDF extra that every reader screen receives.
        final String bookId = MD5Utils.getFileMD5(sourceFile.getPath());
        final BookData bookData = new BookData();
        bookData.setLastModified(System.currentTimeMillis());
        bookData.setBookName(bookName);
        bookData.setBookKey(bookId);
        try {
            String imageDirPath = AppPaths.getPdfSubDir(bookId);
            bookData.setDir(imageDirPath);
            processPdfImport(sourceFile, imageDirPath, bookData);
            AI.release();

            // pickSamplePage gives the first page after a catalog run, and findPreviousPage gives
            // where that run starts. Neither value is set when pickSamplePage returns -1.
            int thumbnailPageIndex = pickSamplePage(bookData);
            if(thumbnailPageIndex != -1) {
                bookData.setSamplePage(thumbnailPageIndex);
                bookData.setSampleStartPage(findPreviousPage(bookData, thumbnailPageIndex));
            }

            // save book config
            FileUtils.writeText(AppPaths.getPdfSubDir(bookId) + "config", BookFileHelper.serializeBookInfo(bookData));
            // Stores the count computed by importPdfFile, which already includes this book. It
            // runs only after the config is written, so a failed import leaves the stored count
            // unchanged.
            PdfCounter.storeCount(bookImportCount);
            bookData.setDir(AppPaths.getPdfSubDir(bookId));
            bookData.markImported();
            // Posted before the finally block posts reloadAfterImport, so the choice dialog is
            // queued on the UI thread first.
            ThreadUtils.runOnUiThread(() -> showTypesetChoice(bookData));
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure ends here, including a non-zero open error raised by processPdfImport;
            // in that case no config file is written.
            showToast("导入失败，请检查文件是否完整以及是否有密码保护!");
        } finally {
            AI.release();
            ThreadUtils.runOnUiThread(this::reloadAfterImport);
        }
    }

    /**
     * Every list refresh goes through this method, so BookLoader never runs on the UI thread.
     */
    private void reloadBooksAsync() {
        ThreadUtils.runInBackground(() -> loadBooks());
    }

    /**
     * Walks backward from the page before pageNo while AI.isCatalogPage reports catalog pages, and
     * returns the index after the first non-catalog page, which is the start of the run. With
     * catalog pages 4 to 7 and pageNo 8, it checks 7, 6, 5 and 4, stops at 3 and returns 4. It
     * returns -1 if every page down to 0 is a catalog page.
     */
    private int findPreviousPage(BookData book, int pageNo) {
        try {
            DocumentRegistry documentRegistry = DocumentRegistry.acquire(book);
            for (int i = pageNo - 1; i >= 0; i--) {
                if(!AI.isCatalogPage(documentRegistry.getHandle(), i)) {
                    return (i+1);
                }
            }
        } finally {
            DocumentRegistry.release(book);
        }
        return -1;
    }

    /**
     * Looks for a catalog page among a preferred list that depends on page count, falling back to
     * a linear scan from page 0 up to cutIndex. It then returns the first non-catalog page after
     * that page, looking no further than fallbackPageNo. Books under 20 pages return -1 at once.
     */
    private int pickSamplePage(BookData doc) {
        if(doc.getColumnCount() < 20) {
            return -1;
        }

        int[] preferredPageNos = null;
        int cutIndex;
        int fallbackPageNo;
        if(doc.getColumnCount() < 100) {
            preferredPageNos = new int[]{4, 2, 8, 6, 10, 12};
            cutIndex = 14;
            fallbackPageNo = 20;
        } else if(doc.getColumnCount() < 200) {
            preferredPageNos = new int[]{10, 4, 2, 12, 6,14, 8, 16, 18};
            cutIndex = 20;
            fallbackPageNo = 26;
        } else if(doc.getColumnCount() < 300) {
            preferredPageNos = new int[]{10, 4, 12, 2, 14, 6, 8, 16, 18, 20};
            cutIndex = 24;
            fallbackPageNo = 28;
        } else if(doc.getColumnCount() < 400) {
            preferredPageNos = new int[]{12, 6, 16, 4, 14, 8, 18, 10, 20, 22, 24, 26};
            cutIndex = 28;
            fallbackPageNo = 34;
        } else {
            preferredPageNos = new int[]{14, 8, 18, 4, 22, 10, 26, 6, 12, 16, 20, 2, 24, 18, 28, 30, 32, 2, 34};
            cutIndex = 36;
            fallbackPageNo = 46;
        }
        // Example for a 150-page book: the candidates 10, 4, 2, 12 and so on are tried in order.
        // If 4 is the first catalog page and pages 5 and 6 are also catalog pages, the result is
        // 7. If no candidate is a catalog page, pages 0 to 20 are scanned instead.
        int destPageNo = -1;
        try {
            DocumentRegistry documentRegistry = DocumentRegistry.acquire(doc);
            for(int pageNo : preferredPageNos) {
                // A candidate at or past the second-to-last page ends the whole search with -1
                // instead of moving on to the next candidate.
                if(pageNo >= doc.getColumnCount() - 1) {
                    return -1;
                }
                if(AI.isCatalogPage(documentRegistry.getHandle(), pageNo)) {
                    destPageNo = pageNo;
                    break;
                }
            }

            if(destPageNo == -1) {
                // Bounded by both cutIndex and the page count, so short books never index past
                // their last page.
                for (int pageNo = 0; pageNo <= cutIndex && pageNo < doc.getColumnCount(); pageNo++) {
                    if (AI.isCatalogPage(documentRegistry.getHandle(), pageNo)) {
                        destPageNo = pageNo;
                        break;
                    }
                }
            }
            if(destPageNo == -1) {
                return -1;
            }
            // Bounded by fallbackPageNo. A catalog run that continues past that page gives -1, and
            // then no sample page is set.
            for(int pageNo = destPageNo + 1; pageNo <= fallbackPageNo && pageNo < doc.getColumnCount(); pageNo++) {
                if(!AI.isCatalogPage(documentRegistry.getHandle(), pageNo)) {
                    return pageNo;
                }
            }
        } finally {
            // Pairs with the acquire at the top of the try block and covers the early returns as
            // well.
            DocumentRegistry.release(doc);
        }
        return -1;
    }

    /**
     * startRegister and startPay take the dialog-listener arguments so they can be passed directly
     * as dialog button handlers.
     */
    private void startRegister(DialogInterface dialog, int which) {
        startActivity(new Intent(getActivity(), RegisterAndLoginActivity.class));
    }

    private void startPay(DialogInterface dialog, int which) {
        startActivity(new Intent(getActivity(), PayActivity.class));
    }

    private void onDeleteDone() {
        dismissProgress();
        showToast("删除成功");
    }

    /**
     * Runs in the background. It removes the local cache, asks the server to delete the cloud copy
     * only when the book has a cloud id, reloads the shelf and posts the success toast.
     */
    private void deleteBookFiles(BookData book) {
        BookFileHelper.deleteBookCache(book);
        if(book.getCloudId() > 0) {
            PdfApi.deletePdfAsync(book.getCloudId());
        }
        reloadBooksAsync();
        ThreadUtils.runOnUiThread(this::onDeleteDone);
    }

    private void onDeleteConfirmed(BookData book, DialogInterface dialog, int which) {
        // A book still queued for upload cannot be deleted. This check runs before any progress
        // dialog appears, so the refusal leaves nothing to dismiss.
        if(UploadService.isQueued(book)) {
            showToast("当前文件正在云端重排过程中，正在上传文件中，请等待上传完成后再删除");
            return;
        }
        // The progress dialog shown here is dismissed by onDeleteDone, which deleteBookFiles posts
        // back to the UI thread.
        showProgress("正在删除");
        ThreadUtils.runInBackground(() -> deleteBookFiles(book));
    }

    private void onCacheCleared() {
        dismissProgress();
        showToast("已清空缓存");
    }

    /**
     * Background part of clearing the typeset cache. The book stays on the shelf and no reload is
     * triggered, only the toast.
     */
    private void clearCacheFiles(BookData book) {
        BookFileHelper.deleteBookFiles(book);
        ThreadUtils.runOnUiThread(this::onCacheCleared);
    }

    private void onClearCacheConfirmed(BookData book, DialogInterface dialog, int which) {
        showProgress("正在删除缓存");
        ThreadUtils.runInBackground(() -> clearCacheFiles(book));
    }

    private void showClearCacheConfirm(BookData book) {
        showAlert("确定要清除" + book.getBookName() + "的排版缓存?清除后所有页面将会重新排版",
                (dialog, which) -> onClearCacheConfirmed(book, dialog, which));
    }

    private void showDeleteConfirm(BookData book) {
        showAlert("确定要删除" + book.getBookName(), (dialog, which) -> onDeleteConfirmed(book, dialog, which));
    }

    /**
     * Opens the PDF, records its page count as the book's column count, builds the catalog from
     * the table of contents when there is one, and copies the file into the book directory as the
     * book name plus ".pdf". A non-zero error code or any later failure is printed, reported
     * through logException on another thread and rethrown, so importPdf shows the failure toast.
     */
    private void processPdfImport(File sourceFile, String imageDirPath, BookData bookData)
            throws Exception {
        DocumentRegistry documentRegistry = null;
        try {
            // open pdf document
            documentRegistry = new DocumentRegistry(sourceFile);
            if(documentRegistry.getErrorCode() != 0) {
                throw new Exception("PDF打开失败");
            }
            bookData.setColumnCount(documentRegistry.getPageCount());
            // get toc list
            try {
                List tocList = documentRegistry.getTocList();
                if (CollectionUtil.isNotEmpty(tocList))
                    CatalogBuilder.buildPdfCatalog(tocList, bookData);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            FileUtils.copyFile(sourceFile, new File(imageDirPath + bookData.getBookName() + ".pdf"));
        } catch(Exception ex) {
            ex.printStackTrace();
            ThreadUtils.runInBackground(() -> logException(ex));

            throw ex;
        } finally {
            if(documentRegistry != null) {
                // Closed in every case, including when the error code check throws right after
                // opening.
                documentRegistry.close();
            }
        }

    }

    /**
     * The cloud button runs the same login, membership and one-job-at-a-time checks as the menu
     * entry. The local button opens ReaderActivity directly.
     */
    private void showTypesetChoice(BookData bookData) {
        showDialogWithButtons("提示", "是否进行云端重排版?",
                (d, which) -> this.onCloudTypesetSelected(bookData, d, which),
                (d, which) ->  this.openLocalReader(bookData, d, which),
                "云端重排",
                "本地重排");
    }

    private void onCloudTypesetSelected(BookData bookData, DialogInterface dialog, int which) {
        uploadForCloudTypeset(bookData);
    }

    private void openLocalReader(BookData bookData, DialogInterface dialog, int which) {
        Intent intent = new Intent(getActivity(), ReaderActivity.class);
        intent.putExtra("PDF", bookData.getBookKey());
        startActivity(intent);
    }

    /**
     * Clears the in-memory list before reloading, so the shelf shows empty until BookLoader's
     * result is posted back.
     */
    private void reloadAfterImport() {
        dismissProgress();
        books.clear();
        reloadBooksAsync();
    }

    /**
     * The register prompt replaces the list only when the shelf is empty and nobody is logged in.
     * A logged-in user with no books sees the empty list instead.
     */
    private void updateEmptyState() {
        if(CollectionUtil.isEmpty(books) && !UserManager.getInstance().isLoggedIn()) {
            listView.setVisibility(View.GONE);
            registerPrompt.setVisibility(View.VISIBLE);
        } else {
            listView.setVisibility(View.VISIBLE);
            registerPrompt.setVisibility(View.GONE);
        }
        if(adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Runs in the background. The new list is loaded here; emptying the old list, replacing the
     * field, visibility and the adapter refresh are posted to the UI thread.
     */
    private void loadBooks() {
        final List<ShareItem> loaded = BookLoader.loadAll();
        ThreadUtils.runOnUiThread(() -> {
            books.clear();
            // Replacing the field is enough, with no copying, because the adapter reads the field
            // on each call.
            books = loaded;
            updateEmptyState();
        });
    }

    /**
     * Runs in the background. It converts the text into the book directory under the source file's
     * name and saves the config with its catalog flag. It builds the catalog only when chapter
     * lines were found, then posts opening the reader.
     */
    protected void importTxt(String bookDir, File sourceFile, String filePath, String bookName) {
        String newFilePath = bookDir + sourceFile.getName();
        BookFiles.convertEncoding(filePath, newFilePath);
        final BookConfig bookConfig = new BookConfig();
        bookConfig.setName(bookName);
        bookConfig.setPath(newFilePath);
        bookConfig.setUpdateTime(System.currentTimeMillis());
        List lines = BookFiles.readChapterList(newFilePath);
        // The flag comes from the same chapter list that feeds buildTxtCatalog, so a book marked
        // as having a catalog always had one built.
        bookConfig.setHasCatalog(CollectionUtil.isNotEmpty(lines));
        BookFiles.saveBookConfig(bookConfig);
        if(CollectionUtil.isNotEmpty(lines)) {
            CatalogBuilder.buildTxtCatalog(lines, bookConfig);
        }
        ThreadUtils.runOnUiThread(() -> {
            openTxtBook(bookConfig);
        });
    }

    /**
     * Dismisses the import progress and refreshes the shelf while the reader opens. The reader
     * receives the config as reloaded by BookFiles.loadBookConfig.
     */
    private void openTxtBook(BookConfig bookConfig) {
        dismissProgress();
        books.clear();
        reloadBooksAsync();
        final BookConfig book = BookFiles.loadBookConfig(bookConfig);
        Intent intent = new Intent(getActivity(), TxtReaderActivity.class);
        intent.putExtra("TXT", book);
        startActivity(intent);
    }

    /**
     * Resolves the Uri to a file path. Only paths ending in .pdf, .PDF, .txt or .TXT pass, so
     * mixed casings such as ".Pdf" are rejected. Both kinds go on to importPdfFile, which hands
     * TXT files to importTxtFile.
     */
    public void importUri(Uri uri) {
        String filePath = UriPathUtils.getPath(getContext(), uri);
        if(StringUtils.isEmpty(filePath)) {
            showToast("未找到文件");
            return;
        }
        if(!filePath.endsWith(".pdf") && !filePath.endsWith(".PDF")
            &&!filePath.endsWith(".txt") && !filePath.endsWith(".TXT")) {
            showToast("非PDF或TXT文件");
            return;
        }
        importPdfFile(filePath);
    }

    public void importPdfFile(String filePath) {
        // Imports are refused while UpdateManager holds a cached update notice.
        if(UpdateManager.isUpdateAvailableCached()) {
            showToast("请升级到最新版本！");
            return;
        }
        final File sourceFile = new File(filePath) ;
        java.lang.String bookName = sourceFile.getName();
        if(bookName.endsWith(".txt") || bookName.endsWith(".TXT")) {
            importTxtFile(filePath);
            return;
        }
        // Removes the last four characters, which assumes the name ends in a four-character
        // extension such as ".pdf".
        bookName = bookName.substring(0, bookName.length() - 4);
        final String bookName1 = bookName;
        // Counts the PDF entries on the current shelf while looking for a book with the same name.
        // A match opens that book instead of importing it, in RLReaderActivity when its
        // READ_MODE_KEY_ value is 2.
        int bookImportCount = 0;
        if (books != null) {
            for (ShareItem shareItem : books) {
                if(shareItem.getType() != 1) {
                    continue;
                }
                bookImportCount++;
                BookRecord record = shareItem.getRecord();
                if (record.getBookName().equals(bookName1)) {
                    if (ConfigPreferences.getIntPreferenceOrDefault("READ_MODE_KEY_"
                            + record.getBookKey(), 0) == 2) {
                        Intent intent = new Intent(getActivity(), RLReaderActivity.class);
                        intent.putExtra("PDF", record.getBookKey());
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(getActivity(), ReaderActivity.class);
                        intent.putExtra("PDF", record.getBookKey());
                        startActivity(intent);
                    }
                    return;
                }
            }
        }

        // PdfCounter.reserveCount turns the shelf count into the count that the limits below test.
        bookImportCount = PdfCounter.reserveCount(bookImportCount);

        UserManager userManager = UserManager.getInstance();
        // Limits apply from a count of 3. Logged-out users are stopped. Logged-in users who are
        // not paid members are stopped at 9. Anyone whose membership is not valid is stopped. A
        // count of 5 with a valid free membership passes, while 9 with the same membership gets
        // the upgrade dialog.
        if(bookImportCount >= 3) {
            if(!userManager.isLoggedIn()) {
                showDialogWithButtons("提示", "该设备历史上共导入" + bookImportCount
                        + "本PDF书籍。非会员用户最多只能导入3本PDF书籍，新用户注册赠送送"
                        + "7天免费会员，赶快去注册吧！（免费会员可导入9本，付费会员无导入限制）",
                        (dialog, which) -> startRegister(dialog, which),
                        null,
                        "注册",
                        "取消");
                ApiClient.reportActionWithContent("导入限制", "提示注册，已导入" + bookImportCount + "本PDF书籍，当前正导入:" + bookName1);
                return;
            } else if(!userManager.isPaidMember() && bookImportCount >= 9) {
                showDialogWithButtons("提示", "该设备历史上共导入" + bookImportCount
                        + "本PDF书籍。免费会员可导入9本PDF，付费会员无导入限制,赶快去升级成正式会员吧！",
                        (dialog, which) -> onUpgradeConfirmed(dialog, which),
                        null,
                        "升级",
                        "取消");
                ApiClient.reportActionWithContent("导入限制", "提示升级会员，已导入" + bookImportCount + "本PDF书籍，当前正导入:" + bookName1);
                return;
            }  else if(!userManager.isMemberValid()) {
                showDialogWithButtons("提示", "您的会员已过期，并且导入PDF数量已超过3本限制，如想继续导入请先续费！",
                        (dialog, which) -> onRenewConfirmed(dialog, which),
                        null,
                        "去续费",
                        "取消");
                ApiClient.reportActionWithContent("导入限制", "会员过期提示续费，已导入" + bookImportCount + "本PDF书籍，当前正导入:" + bookName1);
                return;
            }
        }
        showProgress("正在导入，请稍候...");
        // The count passed on includes the book being imported, and importPdf stores it only after
        // success.
        final int bookImportCount1 = bookImportCount + 1;
        ThreadUtils.runInBackground(() -> importPdf(sourceFile, bookName1,  bookImportCount1));
    }

    /**
     * Uses the same name-based duplicate check as PDFs, limited to TXT entries, and reopens a
     * saved book on a match. No import limits apply to text files.
     */
    private void importTxtFile(String filePath) {
        final File sourceFile = new File(filePath) ;
        java.lang.String bookName = sourceFile.getName();
        bookName = bookName.substring(0, bookName.length() - 4);
        final String bookName1 = bookName;
        if (books != null) {
            for (ShareItem shareItem : books) {
                if(shareItem.getType() != 2) {
                    continue;
                }
                final BookConfig config = shareItem.getNote();
                if(config.getName().equals(bookName1)) {
                    final BookConfig config1 = BookFiles.loadBookConfig(config);
                    Intent intent = new Intent(getActivity(), TxtReaderActivity.class);
                    intent.putExtra("TXT", config1);
                    startActivity(intent);
                    return;
                }
            }
        }

        final String bookDir = AppPaths.getTxtDir(bookName1);

        showProgress("正在导入，请稍候...");
        ThreadUtils.runInBackground(() -> importTxt(bookDir, sourceFile, filePath, bookName1));
    }

    /**
     * Three outcomes, checked in order. A cloud book that is not typeset, with its current page
     * not cached, gets a warning with an option to continue. A book with no .json files in its
     * preview directory and no cloud id gets a choice between cloud and local typesetting.
     * Otherwise the book opens directly.
     */
    private void openPdfBook(BookRecord book) {
        if(UpdateManager.isUpdateAvailableCached()) {
            showToast("请升级到最新版本！");
            return;
        }

        if (book.getCloudId() > 0
                && !book.isTypesetDone()
                && !CloudDownloadService.isPageCached(book)) {
            showDialogWithButtons("提示", "当前页面还未在云端排版中完成，继续打开会在本地重排！预计5秒内当前页面可在在云端完成重排！",
                    (d, which) -> this.onOpenBookConfirmed(book, d, which),
                    null,
                    "继续打开",
                    "稍后打开");
            return;
        }
        final String typesetDataPath = AppPaths.getPreviewDir(book.getBookKey()) ;
        // A null result from listFiles, for example when the preview directory does not exist,
        // counts as having no typeset data.
        File[] files = new File(typesetDataPath).listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(".json");
            }
        });
        if((files == null || files.length == 0) && book.getCloudId() <= 0) {
            showDialogWithButtons("提示", "会员用户可使用云端重排功能，是否进行云端重排？",
                    (d, which) -> this.onCloudTypesetConfirmed(book, d, which),
                    (d, which) -> this.onLocalTypesetConfirmed(book, d, which),
                    "云端重排",
                    "本地重排");
        } else {
            openPdfReader(book);
        }
    }

    private void onOpenBookConfirmed(BookRecord book, DialogInterface dialog, int which) {
        openPdfReader(book);
    }

    /**
     * Opens RLReaderActivity only when the READ_MODE_KEY_ preference is 2 and the
     * TYPESET_MODE_KEY_ preference is not 2. Missing preferences count as 0, which opens
     * ReaderActivity.
     */
    private void openPdfReader(BookRecord book) {
        final int pageTypesetMode = ConfigPreferences.getIntPreferenceOrDefault("READ_MODE_KEY_" + book.getBookKey(), 0) ;
        final int readMode = ConfigPreferences.getIntPreferenceOrDefault("TYPESET_MODE_KEY_" + book.getBookKey(), 0) ;
        Intent intent = (readMode != 2 && pageTypesetMode == 2) ? new Intent(getActivity(), RLReaderActivity.class) : new Intent(getActivity(), ReaderActivity.class);
        intent.putExtra("PDF", book.getBookKey());
        startActivity(intent);
    }

    /**
     * These checks run before uploadForCloudTypeset. That method repeats the queue, uploaded and
     * one-job checks and adds the page-count and membership checks.
     */
    private void onCloudTypesetConfirmed(BookRecord book, DialogInterface dialog, int which) {
        if(UploadService.isQueued(book)) {
            showToast("当前文件正在上传中");
            return;
        }

        if(book.isTypesetDone()) {
            showToast("当前文件已经重排过了");
            return;
        }

        if(book.isUploaded()) {
            showToast("当前文件已经上传过了");
            return;
        }

        // Only one cloud job may run at a time. Any PDF on the shelf with a cloud id that is not
        // yet uploaded, or uploaded but not typeset, blocks a new job.
        for (ShareItem shareItem : books) {
            if(shareItem.getType() != 1) {
                continue;
            }
            BookRecord record = shareItem.getRecord();
            if(record.getCloudId() > 0 && !record.isUploaded()) {
                showToast("只能同时上传一个pdf文件");
                return;
            }

            if(record.getCloudId() > 0 && !record.isTypesetDone()) {
                showToast("只能同时在云端重排一个pdf文件");
                return;
            }
        }

        uploadForCloudTypeset(book);
    }

    private void onLocalTypesetConfirmed(BookRecord controller, DialogInterface dialog, int which) {
        openPdfReader(controller);
    }

    private void onUpgradeConfirmed(DialogInterface dialog, int which) {
        startActivity(new Intent(getActivity(), PayActivity.class));
    }

    private void onRenewConfirmed(DialogInterface dialog, int which) {
        startActivity(new Intent(getActivity(), PayActivity.class));
    }

    /* 检查云端重排是否有限制 */
    private void uploadForCloudTypeset(BookData book) {
        // Guards run in order: more than 5000 pages, not logged in, membership not valid, already
        // queued, already uploaded, another cloud job on the shelf. UploadActivity opens with the
        // book key only when every guard passes.
        if(book.getColumnCount() > 5000) {
            showToast("当前文件超过5000页，不支持云端重排，请使用本地重排功能");
            return;
        }

        if(!UserManager.getInstance().isLoggedIn()) {
            showDialogWithButtons("提示", "新注册用户赠送7天免费会员，会员可使用云端重排功能，赶快去注册吧！",
                    (dialog, which) -> this.startRegister(dialog, which),
                    null,
                    "注册",
                    "取消"
            );
            ApiClient.reportActionWithContent("云端重排限制", "提示注册，当前准备云端重排：" + book.getBookName());
            return;
        }

        if(!UserManager.getInstance().isMemberValid()) {
            // The message goes through htmlToSpannable, so any link markup in it would open the
            // reward video screen instead of a URL.
            showDialogWithButtons("提示", htmlToSpannable("您的会员已过期，如想继续使用云端重排功能请先续费！"),
                    (dialog, which) -> this.startPay(dialog, which),
                    null,
                    "去续费",
                    "取消"
            );
            ApiClient.reportActionWithContent("云端重排限制", "会员过期提示续费，当前准备云端重排：" + book.getBookName());
            return;
        }

        if(UploadService.isQueued(book)) {
            showToast("正在上传中");
            return;
        }

        if(book.isUploaded()) {
            showToast("已经上传过了");
            return;
        }

        for (ShareItem shareItem : books) {
            if(shareItem.getType() != 1) {
                continue;
            }
            BookRecord record = shareItem.getRecord();
            if(record.getCloudId() > 0 && !record.isUploaded()) {
                showToast("只能同时上传一个pdf文件");
                return;
            }

            if(record.getCloudId() > 0 && !record.isTypesetDone()) {
                showToast("只能同时在云端重排一个pdf文件,如重排进度长时间不自动更新，可关闭应用重新打开");
                return;
            }
        }

        Intent intent = new Intent(getActivity(), UploadActivity.class);
        intent.putExtra("PDF", book.getBookKey());
        startActivity(intent);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUploadPdfInfoEvent(PdfCreatedEvent e) {
        for (ShareItem shareItem : books) {
            if(shareItem.getType() == 2) {
                continue;
            }
            BookRecord pdf = shareItem.getRecord();
            if(pdf.getBookKey().equals(e.getBookId())) {
                pdf.setUploadInfo(e.getUploadInfo());
                break;
            }
        }
        if(adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onClientUserInfoRefreshEvent(UserChangedEvent e) {
        if(UserManager.getInstance().isLoggedIn()) {
            memberBanner.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCloudTypesetProcess(NamedValue e) {
        for (ShareItem shareItem : books) {
            if(shareItem.getType() == 2) {
                continue;
            }
            final BookRecord record = shareItem.getRecord();
            if(record.getBookKey().equals(e.getName())) {
                record.setTypesetProgress(e.getValue());
            }
            if(record.getTypesetProgress() >= 100) {
                record.setTypesetDone(true);
            }
        }
        if(adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered in onCreate and unregistered in onDestroy, so events keep arriving across
        // view recreation for the fragment's whole life.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(
                R.layout.fragment_home, container, false);
        view.findViewById(R.id.btn_import).setOnClickListener(this::onImportClick);
        view.findViewById(R.id.btn_menu).setOnClickListener((this::onMenuClick));
        view.findViewById(R.id.btn_search).setOnClickListener((this::onSearchClick));
        listView = view.findViewById(R.id.lv_books);
        registerPrompt = view.findViewById(R.id.empty_register_view);
        memberBanner = view.findViewById(R.id.member_banner);
        if(UserManager.getInstance().isLoggedIn()) {
            memberBanner.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        }
        registerPrompt.setOnClickListener(this::onRegisterClick);

        setupListView();
        listView.setAdapter(adapter);
        // Under MainActivity, the fragment registers itself with the activity and selects the home
        // tab.
        if (getActivity() instanceof MainActivity) {
            ((MainActivity)getActivity()).setHomeFragment(this);
            ((MainActivity)getActivity()).setCurrentTab(R.id.navigation_home);
        }
        // The list is loaded again every time the view is created, not only on the first creation.
        reloadBooksAsync();

        ApiClient.reportAction("书架页");

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    public void onResume() {
        super.onResume();
    }

    /**
     * Swaps one URLSpan for a ClickableSpan with the same range and flags. Tapping it prepares
     * RewardVideoHelper and opens RewardVideoActivity instead of following the URL.
     */
    private void replaceUrlSpan(SpannableStringBuilder ssb, URLSpan span) {
        int start = ssb.getSpanStart(span);
        int end = ssb.getSpanEnd(span);
        int flags = ssb.getSpanFlags(span);
        ClickableSpan myActivityLauncher = new ClickableSpan() {
            @Override public void onClick(View view) {
                RewardVideoHelper.prepare();
                Intent intent = new Intent(getActivity(), RewardVideoActivity.class);
                startActivity(intent);
            }
        };
        ssb.setSpan(myActivityLauncher, start, end, flags);
        ssb.removeSpan(span);
    }

    /**
     * Parses the HTML with Html.fromHtml and rewrites every link span through replaceUrlSpan. Text
     * without links comes back as the parsed text only.
     */
    private SpannableStringBuilder htmlToSpannable(String html) {
        CharSequence sequence = Html.fromHtml(html);
        SpannableStringBuilder ssb = new SpannableStringBuilder(sequence);
        URLSpan[] urls = ssb.getSpans(0, sequence.length(), URLSpan.class);
        for(URLSpan span : urls) {
            replaceUrlSpan(ssb, span);
        }
        return ssb;
    }


}
