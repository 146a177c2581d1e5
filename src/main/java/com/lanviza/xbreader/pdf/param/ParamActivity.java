/*
 * Hosts the parameter panels for one book. It loads the BookData and page number either from saved
 * state or from the launching intent's "PDF" and "PDF_PAGE" extras. It starts with a
 * TypesetterFragment in the pdf_param_frag container, and panels can swap each other through
 * switchFragment. Fragments reach the book, the page number and a small bitmap cache only through
 * the public methods here, so these fields are the state they share. Whenever a page is shown, the
 * images next to it are prepared on a background thread, and the book and page are saved under
 * "pdf" and "pageNo".
 */
package com.lanviza.xbreader.pdf.param;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;

import androidx.collection.LruCache;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.lanviza.xbreader.R;
import com.lanviza.xbreader.base.BaseActivity;

import app.note.BookFileHelper;

import app.pdf.core.BookData;

import app.storage.ConfigPreferences;

import app.thread.ThreadUtils;

public class ParamActivity extends BaseActivity {

    public BookData pdfDocument;
    public int pageNo;
    public TypesetterFragment typesetterFragment;
    public ParamFragment paramFragment;
    public FragmentManager fragmentManager;
    public FragmentTransaction transaction;
    /**
     * Keyed by page index. The default entry size is one, so the cache keeps at most five page
     * bitmaps and evicts the least recently used.
     */
    public LruCache<Integer, Bitmap> bitmapCache = new LruCache(5);

    /**
     * Reads the fields rather than taking a parameter, so it prepares the neighbours of whatever
     * pageNo holds when the background task actually runs.
     */
    private void prefetchAdjacentPages()
    {
        if(pdfDocument!=null)
        {
            // getColumnCount() is used as the page bound: with a count of 10 and pageNo 9, no next
            // page is prepared.
            if(pageNo<pdfDocument.getColumnCount()-1)
            {
                BookFileHelper.ensurePageImage(pdfDocument,pageNo +1);
            }
        }
        if(pdfDocument!=null)
        {
            if(pageNo>0)
            {
                BookFileHelper.ensurePageImage(pdfDocument,pageNo -1);
            }}
    }

    public void switchFragment(ParamFragment fragment) {
        // Saves the book's current parameters before the outgoing panel is replaced, so the
        // incoming panel reads them as stored.
        pdfDocument.saveParams();
        transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.pdf_param_frag, fragment);
        transaction.commit();
        // Tracked so that forwardViewClick reaches the panel currently shown.
        paramFragment = fragment;
    }

    public Bitmap getCachedBitmap(int pageNo) {
        return bitmapCache.get(pageNo);
    }

    public BookData getPdf() {
        return pdfDocument;
    }

    public int getPageNo() {
        return pageNo;
    }

    /**
     * Same bounds as prefetchAdjacentPages, but the page is passed in explicitly and there is no
     * null check on the book.
     */
    public final void prefetchPages(int pageNo) {
        if (pageNo < pdfDocument.getColumnCount() - 1) {
            BookFileHelper.ensurePageImage(pdfDocument, pageNo + 1);
        }
        if (pageNo > 0) {
            BookFileHelper.ensurePageImage(pdfDocument, pageNo - 1);
        }
    }

    /**
     * Routes the activity's test_mode button to whichever panel paramFragment points at: the base
     * ParamFragment ignores it, while TypesetterFragment opens its preview menu.
     */
    public final void forwardViewClick(View v)
    {
        paramFragment.onPreviewClick(v);
    }

    public void cacheBitmap(int key, Bitmap bitmap) {
        // Null bitmaps are skipped because LruCache rejects null values.
        if (bitmap != null) {
            bitmapCache.put(key, bitmap);
        }
    }

    public void setPdf(BookData info) {
        this.pdfDocument = info;
    }

    public void showPage(int page) {
        // The field changes at once on the calling thread, while the neighbour images for the
        // passed page are prepared in the background.
        pageNo = page;
        ThreadUtils.runOnBackground(() -> {
            prefetchPages(page);
        });
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        setContentView(R.layout.activity_pdf_param);
        applyStatusBarStyle();

        // A bundle holding "pdf" means the activity is being recreated. Otherwise the book key
        // comes from the "PDF" extra, and the page defaults to 0 when "PDF_PAGE" is absent.
        if (savedState != null && savedState.containsKey("pdf")) {
            pdfDocument = (BookData) savedState.getSerializable("pdf");
            pageNo = savedState.getInt("pageNo");
        } else {
            pdfDocument = BookFileHelper.loadBookInfo(getIntent().getStringExtra("PDF"));
            pageNo = getIntent().getIntExtra("PDF_PAGE", 0);
        }
        // Runs off the main thread, and the fragment is added right after without waiting for it,
        // in place of any panel restored from saved state.
        ThreadUtils.runOnBackground(() -> {
            prefetchAdjacentPages();
        });
        typesetterFragment = new TypesetterFragment();
        paramFragment = typesetterFragment;
        fragmentManager = getSupportFragmentManager();
        transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.pdf_param_frag, typesetterFragment);
        transaction.commit();
        ConfigPreferences.setOpenFirst(pdfDocument.getBookKey());

        findViewById(R.id.test_mode).setOnClickListener(v->forwardViewClick(v));
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Runs after onCreate and overwrites the same two fields with the saved values a second
        // time.
        if (savedInstanceState != null && savedInstanceState.containsKey("pdf")) {
            pdfDocument = (BookData) savedInstanceState.getSerializable("pdf");
            pageNo = savedInstanceState.getInt("pageNo");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // putSerializable requires BookData to be Serializable. The page is stored next to it so
        // both restore paths get the pair back.
        outState.putSerializable("pdf", pdfDocument);
        outState.putInt("pageNo", pageNo);
    }
}
